package com.dravivo.core.util.license;

import com.google.common.collect.Sets;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies PGP-signed license keys against two embedded public keys and loads the signed JSON
 * fields into the wrapped LicenseUtil. Every check tries the primary key first and the fallback
 * key only if that throws.
 */
public final class LicenseVerifier {
	static
	{
		// Registers Bouncy Castle once per class load, so the "BC" provider named in initVerify
		// can be found; without it initVerify throws NoSuchProviderException.
		Security.addProvider(new BouncyCastleProvider());
	}

	// Primary signing key; licenses are checked against this one first.
	private static final String publicKeyBlock =
		String.format(
			  "%s\n%s\n\n" // Start
			+ "%s\n" // Line 1
			+ "%s\n" // Line 2
			+ "%s\n" // Line 3
			+ "%s\n" // Line 4
			+ "%s\n" // Line 5
			+ "%s\n" // Line 6
			+ "%s\n" // Line 7
			+ "%s\n" // Line 8
			+ "%s\n" // Line 9
			+ "%s\n" // Line 10
			+ "%s\n" // Line 11
			+ "%s\n" // Line 12
			+ "%s\n" // Line 13
			+ "%s\n" // Line 14
			+ "%s\n" // Line 15
			+ "%s\n" // Line 16
			+ "%s\n" // Line 17
			+ "%s\n" // Line 18
			+ "%s\n" // Line 19
			+ "%s\n" // Line 20
			+ "%s\n" // Line 21
			+ "%s\n" // Line 22
			+ "%s\n" // Line 23
			+ "%s\n" // Line 24
			+ "%s\n" // Line 25
			+ "%s\n",  // End
			"-----BEGIN PGP PUBLIC KEY BLOCK-----",
			"Version: GnuPG v1.4.9 (GNU/Linux)",
			"mQINBE4LEIQBEAC6TWi+/ZMUhJhiEiqG01ye2ku+zjHSHKUiy/BJk4I8gP33sQS2",
			"sGTzpwwBnBSbf8EYPsBu9/YkMcGdMus5wTVGZ5oXpcz0rl2sH6UcnCQlfKu7lTbK",
			"tqTId9zgG30h8cYBPhJYGsz7B7Sz8a6YRWDg106zgRmgxVOiBJ+6VuDUTNrZnQbU",
			"D5ym6yyUtMK5ABTwWKR4IbPwIsEo5/vAI+fOczTAyP/tcniKMxObYU80qEkkWnxj",
			"M5EDBfs4eahKIWrytaTh6/glN+KueRXayBM8ho3p7P9FgIQWxcbBfYTcnty2s8g7",
			"42Ok80BBE1sHxww1WIllnvsmLLiqbWUyS8rDbj45j/JAseHNFFcrSkX3X9DBVNLK",
			"BQtHIlWkMEK3jy/w67F2kjURLd5RcTZVQR4/JvBQe4TZpD2OuQcHDuIuVBXrKX1J",
			"itkzCZc7Cmyb005xHz+fYCd5fiFMGL0+e5hhYrEBLTt9kQvzGVfYU1IeOEPZB7BR",
			"qNZju9b1FIkvWlddCvtBHrAwc1/zhGDRnazUAgoeMtJYnM4Jg3kPQRA9gGNiguRe",
			"2tMrRzyjg6V4wxiZzL4n0Rtzlu/UBDJVsWM53Yea0qGQhXnz6rxW6/uYKWPrWl4d",
			"VYPSoXWmUu8BLcP57PXcl64rBq0U2iDrq29MJeduHZ/tO+WqVQAkAr7LTQARAQAB",
			"tDFNZW5kaXggTGljZW5zZSBTaWduaW5nIEtleSA8bGljZW5zaW5nQG1lbmRpeC5j",
			"b20+iQI2BBMBAgAgBQJOCxCEAhsDBgsJCAcDAgQVAggDBBYCAwECHgECF4AACgkQ",
			"mOHMw57A1GUs/w//ZpPNC/GIHHquLYwR3PG7A9mcRxfmqr6pH+D1xBwiqStTI+O7",
			"myJJnQFdGGZ2psYGwZARNEbSRBRasRIvihgF3nM62On0d++AzZfkvQ5ZAnlLgUd+",
			"BuXyYQgQzBqrVs3WEdf0r7Uo8CHnn/Lasetp8qovS/lT2WjupQdXH1MPsHju3LPY",
			"gsEHXgDtumtsaAcMsUK8LSOn5pB0Ctgyy8yDAuUNItH6nZru5/GIK+Ax0eMoBaMH",
			"3OKSo72u9Ktn1Vp4SGVxmK2mjY7Alt/O5JFGJYMzetH6KGAApXwVfZDwHcKGH/YW",
			"sgymlGLS21twO849ilP4NSgPe5BFaYlqepCS+yFaHVqAdsAPnwV9VH8WW5lNdNCe",
			"H52qNnxsDACUh4x3LU7NmfD1axogdJzdJq4d/7tWeh6zYhShBFXRk2tGrIycXbWj",
			"ZunVjeBhFdRLmmMmQGwmW3PodTVNiuWFPwf4PA3yy082fKODjrerVHOUZExlfR4I",
			"B9ShIT/G7ItPBkEh10JE79pwRuNJSJozhbUVgu9dyRKyA/M2XozhekiAMGNMI3FV",
			"WUAK6VLLNgx6h53sxsBfUE7pA8+A4am3w5yO/oEUx7haEtkiMcJtZyYLvLudUQoL",
			"A6sC4RHCItU39H2PVQsCFKz+NtMfRFpn1TXgKJZ71TSVWpLFFPhX7dsk7eM=",
			"=zGjD",
			"-----END PGP PUBLIC KEY BLOCK-----");
	
	// Tried when the primary key fails; a license verified with it puts the runtime in license test mode.
	private static final String fallbackPublicKeyBlock =
			String.format(
				  "%s\n%s\n\n" // Start
				+ "%s\n" // Line 1
				+ "%s\n" // Line 2
				+ "%s\n" // Line 3
				+ "%s\n" // Line 4
				+ "%s\n" // Line 5
				+ "%s\n" // Line 6
				+ "%s\n" // Line 7
				+ "%s\n" // Line 8
				+ "%s\n" // Line 9
				+ "%s\n" // Line 10
				+ "%s\n" // Line 11
				+ "%s\n" // Line 12
				+ "%s\n" // Line 13
				+ "%s\n" // Line 14
				+ "%s\n" // Line 15
				+ "%s\n" // Line 16
				+ "%s\n" // Line 17
				+ "%s\n" // Line 18
				+ "%s\n" // Line 19
				+ "%s\n" // Line 20
				+ "%s\n" // Line 21
				+ "%s\n" // Line 22
				+ "%s\n" // Line 23
				+ "%s\n" // Line 24
				+ "%s\n" // Line 25
				+ "%s\n",  // End
				"-----BEGIN PGP PUBLIC KEY BLOCK-----",
				"Version: GnuPG v1.4.9 (GNU/Linux)",
				"mQINBE5XjFkBEADi3LiB4VMRjXPXnB3mSkCEbvHt4szxwzx/SA+G/oqxTlypPz8j",
				"/oad0sAJ9bksS9f2Z3L+NHeC/EahmA9YOoD4kQzEwaUbkwErx8F2SuKk0mSIO2Vi",
				"Lik/7JD+QF673tyVr6mXONnt1enALLeGih5lbkd2TRuvXkQHRsQNpZqYk6CxPnan",
				"gipqZUoqlgI7+wmPVLEICxOIalxURp1sN6gLjAbhEC/4nviZMdbfo1aRjoMYjuzp",
				"HzK7N07UVhLu53nB5BseutwTtbP3Hfaw7HpccPBD3d9QcVj1djxcITJAxPSxgXLF",
				"zl767m8UrdoAOI+6Sctl9q5p61N43YfeexJYj0eKFl5+nkL5Z/LaBhGsWnF5ppi7",
				"ZCZtjzxK/SM5MkkFk0BGpQR5ZOBBPyckZLVjD8wIpw3zHYkc8Lk5bcDMU9VqmdPc",
				"fveYbGtlbSpFXUGGsAvW9xJrzpgtYgdpQyLf9kJ71sTX7k0BanMxyeX3BNh7szI6",
				"JUkbWs7xvPfrVjNx3PZ5/IlWdfqL/Me7wxpH3qaqjnXgYARkZ7v2b8MKvPnKwTs5",
				"ya8UQ5JWOwUSJocFKKf30dx/7VP+ThDkl9xJqOpndcTaO2sW5KnUvyaVsXNf69qU",
				"jIgL9/UoU3T0ADVv6qGf+m1AAH49sW6KfwRijrgKikoOLWD6AVNx27/BpwARAQAB",
				"tDZNZW5kaXggVEVTVCBMaWNlbnNlIFNpZ25pbmcgS2V5IDxsaWNlbnNpbmdAbWVu",
				"ZGl4LmNvbT6JAjYEEwECACAFAk5XjFkCGwMGCwkIBwMCBBUCCAMEFgIDAQIeAQIX",
				"gAAKCRC5jXJtkuJ/uTn5D/90KLHrHGmZu+mbvmoIl5R6Z5paZcv/03zLyJ9QvCYh",
				"+Ijtheew5gV2HwwnlCyLl5JphsgUvyItqK9n+i+La8IwlmxmKV7PBryRitOF2QwL",
				"0uPc5qA63hAhLtQ0/+ID38ElaEHWijorNCOY56bkoESmTfXplBjOKtotRUuOdFUy",
				"/BsfqZo0WlTpuGrYrA0OdAjzFDKjIAfYDCVrePUPGnE8q9wsY6RmxFBEX1LP15x0",
				"gkpl6l1K9vpLpypDy/Nf/JDFfqTY31snwnjsX6nF8d5McG/pZaC09J44uh3DIhkz",
				"PM+nZNC6oFyBo9OrfoKh6Ol2RNspUi7SfFBThuvHV76rUYEhpB4D3d5A7yKMqQqm",
				"3Cc4QE91di8nnaNyrexLjTGA7uNZbAMq70pK5VuDtyxnEV3GeiwrPp5L/nlVgvBA",
				"P3T5on5xNm1Bl84xZ0xXm+0iFMyZADEegkOevIpPQtW6f8O179f1/HSQEacYtoIW",
				"xvUqN3wdSxkmQOJyG2duaOjVQ1636WRyxeY3qpUJ5JM1MG0M14488jPlGo/NUfdN",
				"oOWtcDoDisJF8sUsSUNyzGSI1J7ZlCh7r3oIkc7Lib9MTsKq99ZRp/j5a2cKM9Yn",
				"w8KijutoN4m7DIk7MVFscHG46iKRwgolP2xxXM6IlPNUZBTBxWveOGKXPXksnJQ3",
				"ag==",
				"=YrVw",
				"-----END PGP PUBLIC KEY BLOCK-----");

	/**
	 * Receives the verified flag, the test-mode flag and every license info entry; all state
	 * changes from this class go through this object.
	 */
	private final LicenseUtil licenseVerifier;

	public LicenseVerifier(LicenseUtil licenseUtil)
	{
		this.licenseVerifier = licenseUtil;
	}

	/**
	 * This method will not return the license contents if the signature check fails.
	 * @return A JSONObject containing the plaintext, or null if no license key is present
	 * @throws LicenseVerificationException The license could not be verified with any of the known keys
	 */
	public static JSONObject getLicenseInformation() throws LicenseVerificationException {
		// Reads the key from the environment on every call, so nothing is cached here.
		String licenseKey = LicenseUtil.getLicenseKey();
		// Blank includes null, empty and whitespace-only keys; these count as "no license" rather
		// than a verification failure.
		if (StringUtils.isBlank(licenseKey))
		{
			return null;
		}

		// Any exception from the primary key, including a valid signature by an unknown key ID,
		// triggers a second attempt with the fallback key.
		try {
			return decodeAndVerifyLicense(licenseKey, publicKeyBlock);
		} catch(Exception e) {
			try {
				return decodeAndVerifyLicense(licenseKey, fallbackPublicKeyBlock);
			} catch(Exception f) {
				// The causes of both attempts are dropped here; callers only learn that neither
				// key worked.
				throw new LicenseVerificationException("Couldn't get license information");
			}			
		}
	}

	/**
	 * Verifies the given (Base64-encoded) license key. A warning is logged when the key
	 * cannot be processed with any of the known keys.
	 * @param logNode An ILogNode to log warnings to (if needed)
	 * @param licenseKey The license key to verify
	 * @return A boolean indicating whether the given license was valid
	 * @throws LicenseVerificationException The license key could not be processed
	 */
	public static boolean verify(ILogNode logNode, String licenseKey) throws LicenseVerificationException {
		// A missing key is reported as simply invalid and is never logged.
		if (StringUtils.isBlank(licenseKey))
		{
			return false;
		}

		try {
			// Returns false without trying the fallback key when the signature holds but the
			// license ID does not match; only exceptions lead to the fallback.
			return verifyLicenseWithKey(licenseKey, publicKeyBlock);
		} catch(Exception e) {
			try {
				return verifyLicenseWithKey(licenseKey, fallbackPublicKeyBlock);
			} catch(Exception f) {
				// The message text carries the primary attempt's exception message.
				logNode.warn("Error processing license key. Please check if you have submitted the full Acmesoft license key. " + e.getMessage());
				throw new LicenseVerificationException("Error processing license key. Please check if you have submitted the full Acmesoft license key. " + e.getMessage());
			}
		}
	}
	
	/**
	 * The signature must verify first; the license ID comparison is only reached for a license
	 * whose signature checked out.
	 */
	private static boolean verifyLicenseWithKey(String licenseKey, String key) throws LicenseVerificationException {
		JSONObject licenseObject = decodeAndVerifyLicense(licenseKey, key);
		if (matchesHashedLicenseId(licenseObject)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the parsed cleartext only when the first signature verifies against a key in the
	 * given block; every failure surfaces as LicenseVerificationException.
	 */
	private static JSONObject decodeAndVerifyLicense(String licenseKey, String publicKeyBlock) throws LicenseVerificationException
	{
		try {
			// The license key is an ASCII-armored PGP message wrapped in Base64; remove the Base64 layer first.
			String armored = new String(Base64.decodeBase64(licenseKey.getBytes("UTF-8")));

			// Read the input as ASCII-armored data
			ArmoredInputStream armoredLicenseKeyStream = new ArmoredInputStream(
				new ByteArrayInputStream(armored.getBytes("UTF-8")));
			// Must run before the object factory is built on the same stream, because the
			// cleartext is consumed first and the signature packets follow it.
			byte[] clearTextBytes = LicenseVerifier.readClearText(armoredLicenseKeyStream);
			// Decodes with the platform default charset, while the signature is checked over the
			// raw bytes, so the JSON text can differ from what was signed only in how it is
			// decoded.
			String clearText = new String(clearTextBytes);
			
			// Built anew from the key block on each call.
			PGPPublicKeyRingCollection pgpRings = new PGPPublicKeyRingCollection(
					PGPUtil.getDecoderStream(new ByteArrayInputStream(publicKeyBlock.getBytes("UTF-8"))));

			// The rest of the armored stream holds the signature, which refers to the signing key.
			PGPObjectFactory pgpObjectFactory = new PGPObjectFactory(armoredLicenseKeyStream);

			// The object factory should have one object which will be a PGP signature list
			PGPSignatureList signatureList = (PGPSignatureList)pgpObjectFactory.nextObject();
			// A null here means the armored stream held no further PGP object after the cleartext.
			if (signatureList == null) {
				throw new LicenseVerificationException("Key verification failed (10010). The key is not in a valid format.");
			}
			// Only the first signature of the list is checked.
			PGPSignature pgpSignature = signatureList.get(0);
			// Looks the signing key up by ID, so a license signed by the other embedded key yields
			// null and fails here rather than at verify().
			PGPPublicKey pgpPublicKey = pgpRings.getPublicKey(pgpSignature.getKeyID());
			if (pgpPublicKey == null) {
				throw new LicenseVerificationException("Key verification failed (10020)");
			}
			pgpSignature.initVerify(pgpPublicKey, "BC");
			pgpSignature.update(clearTextBytes);
			// JSONException from malformed signed text is not caught below and escapes as an
			// unchecked exception, which the callers' catch-all blocks still treat as failure.
			if (pgpSignature.verify()) {
				return new JSONObject(clearText);
			} else {
				throw new LicenseVerificationException("Key verification failed (10030)");
			}
		} catch (UnsupportedEncodingException e) {
			throw new LicenseVerificationException("Key verification failed (10040)", e);
		} catch (IOException e) {
			throw new LicenseVerificationException("Key verification failed (10050)", e);
		} catch (PGPException e) {
			throw new LicenseVerificationException("Key verification failed (10060)", e);
		} catch (NoSuchProviderException e) {
			throw new LicenseVerificationException("Key verification failed (10070)", e);
		} catch (SignatureException e) {
			throw new LicenseVerificationException("Key verification failed (10080)", e);
		}
	}
	
	/**
	 * Verifies the license for this application and extracts the licensing information
	 * from it, if there was any present in the JSON of the license.
	 * @param node The node to log information to
	 * @return true if the license was verified properly, false if it was not.
	 */
	public boolean verifyAndRefreshLicenseInformation(ILogNode node)
	{
		try {
			// A returned false, meaning no key or a mismatched ID, is final; only an exception
			// moves on to the fallback key.
			return refreshLicenseInformation(node, publicKeyBlock, false);
		} catch(Exception e) {
			try { 
				// The fallback path passes testKey=true, so the verified flag stays unset while
				// the license details are still applied.
				if (refreshLicenseInformation(node, fallbackPublicKeyBlock, true)) {
					// Set only after refreshLicenseInformation returned true, meaning the
					// signature verified and the license ID matched.
					this.licenseVerifier.setInLicenseTestMode(true);
					return true;
				}
				return false;
			} catch (Throwable throwable) {
				node.warn("Error processing license key. Please check if you have submitted the full Acmesoft license key. " + e.getMessage());
				return false;
			}
		}
	}
	
	/**
	 * Clears existing information before anything else, so any failed attempt leaves LicenseUtil
	 * with no license entries from this call.
	 */
	private boolean refreshLicenseInformation(ILogNode node, String publicKeyBlock, boolean testKey) throws LicenseVerificationException {
		// Clear any previously loaded license information
		this.licenseVerifier.clearLicenseInformation();

		String licenseKey = LicenseUtil.getLicenseKey();
		// No license key present; return false as no verification was performed.
		if (StringUtils.isBlank(licenseKey))
		{
			return false;
		}

		JSONObject licenseObject = decodeAndVerifyLicense(licenseKey, publicKeyBlock);
		// A matching ID is the gate for both setting verified and applying details; a mismatch
		// returns false with the state already cleared.
		if (matchesHashedLicenseId(licenseObject)) {
			if (!testKey) {
				this.licenseVerifier.setVerified(true);
			}
			// May throw JSONException or DravivoRuntimeException part way, leaving only the entries
			// added so far.
			applyLicenseInformation(node, licenseObject);
			return true;
		}
		return false;
	}
	
	/**
	 * Compares case-sensitively; a missing "LicenseID" field throws JSONException instead of
	 * returning false.
	 */
	private static boolean matchesHashedLicenseId(JSONObject licenseObject) throws LicenseVerificationException {
		String hashedLicenseID = LicenseUtil.getHashedLicenseID();
		String entryLicenseID = licenseObject.getString("LicenseID");
		// Ensure the hashed ID in the environment matches the LicenseID entry of the parsed license key.
		if (!hashedLicenseID.equals(entryLicenseID)) {
			return false;
		}
		return true;
	}

	/**
	 * Collects the signed cleartext byte by byte.
	 */
	private static byte[] readClearText(ArmoredInputStream armoredInputStream) throws IOException
	{
		ByteArrayOutputStream clearTextOutputStream = new ByteArrayOutputStream();
		int read;
		// Only read while the armored stream is in its cleartext part.
		while (	(read = armoredInputStream.read()) >= 0 &&
				armoredInputStream.isClearText())
		{
			clearTextOutputStream.write((byte)read);
		}
		return clearTextOutputStream.toByteArray();
	}

	/**
	 * "UserLimitations", "Company", "LicenseType", "SeparateAnonymousUsers" and "RuntimeMode" are
	 * required and throw if absent; "Components" is optional and "ExpirationDate" is needed only
	 * for non-perpetual licenses.
	 */
	private void applyLicenseInformation(ILogNode node, JSONObject licenseObject) throws JSONException {
		JSONArray userLimitations = licenseObject.getJSONArray("UserLimitations");

		// Each element is appended to the list LicenseUtil already holds, in array order.
		for (int i = 0; i < userLimitations.length(); ++i)
		{
			addUserLimitation(userLimitations, i);
		}
		String company = licenseObject.getString("Company");
		String sLicenseType = licenseObject.getString("LicenseType");
		boolean separateAnon = licenseObject.getBoolean("SeparateAnonymousUsers");
		LicenseUtil.LicenseType licenseType = parseLicenseType(sLicenseType);
		Date expirationDate = null;
		if (!LicenseUtil.LicenseType.PERPETUAL.equals(licenseType)) {
			// The value is epoch milliseconds, so 86400000 becomes one day after 1970-01-01 UTC.
			expirationDate = new Date(licenseObject.getLong("ExpirationDate"));			
		}
		String sMode = licenseObject.getString("RuntimeMode");
		
		this.licenseVerifier.addLicenseInfoEntry("Company", company);
		this.licenseVerifier.addLicenseInfoEntry("LicenseType", licenseType);
		this.licenseVerifier.addLicenseInfoEntry("SeparateAnonymousUsers", separateAnon);
		if (!LicenseUtil.LicenseType.PERPETUAL.equals(licenseType)) {
			this.licenseVerifier.addLicenseInfoEntry("ExpirationDate", expirationDate);			
		}
		this.licenseVerifier.addLicenseInfoEntry("RuntimeMode", parseMode(sMode));
		
		if (licenseObject.has("Components")) {
			// Duplicate component entries collapse into one set element.
			JSONArray componentArray = licenseObject.getJSONArray("Components");
			HashSet<Object> components = new HashSet<Object>();
			for (int i = 0; i < componentArray.length(); i++) components.add(componentArray.get(i));
			this.licenseVerifier.addLicenseInfoEntry("Components", components);
		}
		
		LogLevel level = LogLevel.INFO;
		node.log(level, "Project company name is '" + company + "'");
		// For perpetual licenses this logs the literal 'null'.
		node.log(level, "License expiration date is '" + expirationDate + "'");
		node.log(level, "License type is: '" + sLicenseType + "'");
	}
	
	private void addUserLimitation(JSONArray userLimitations, int index) throws JSONException {
		JSONObject userLimitation = userLimitations.getJSONObject(index);
		String sLimitationType = userLimitation.getString("LimitationType");
		String sAmountType = userLimitation.getString("AmountType");

		LicenseUtil.UserLimitationType limitationType = parseUserLimitationType(sLimitationType);
		LicenseUtil.UserAmountType amountType = parseUserAmountType(sAmountType);

		UserLimitation newLimitation;
		if (amountType == LicenseUtil.UserAmountType.SPECIFIED)
		{
			// Required only for the Specified amount type; other types leave the count at 0.
			int nAllowedUsers = userLimitation.getInt("NumberOfAllowedUsers");
			newLimitation = new UserLimitation(limitationType, amountType, nAllowedUsers);
		} else {
			newLimitation = new UserLimitation(limitationType, amountType);
		}

		// The list returned by LicenseUtil is modified in place and then stored again under the
		// same entry name.
		List<UserLimitation> currentUserLimitations = this.licenseVerifier.getUserLimitations();
		currentUserLimitations.add(newLimitation);
		this.licenseVerifier.addLicenseInfoEntry("UserLimitations", currentUserLimitations);
		
	}

	/**
	 * Matching is exact and case-sensitive; any other value aborts loading with a runtime
	 * exception, and null input throws NullPointerException.
	 */
	private static LicenseUtil.UserLimitationType parseUserLimitationType(String sUserLimitationType)
	{
		if (sUserLimitationType.equals("Named")) {
			return LicenseUtil.UserLimitationType.NAMED;
		} else if (sUserLimitationType.equals("Concurrent")) {
			return LicenseUtil.UserLimitationType.CONCURRENT;
		} else if (sUserLimitationType.equals("ConcurrentAnonymous")) {
			return LicenseUtil.UserLimitationType.CONCURRENT_ANONYMOUS;
		}
		throw new DravivoRuntimeException("Unknown user limitation type '" + sUserLimitationType + "'");
	}

	/**
	 * Only "Specified" and "Unlimited" are accepted, compared exactly.
	 */
	private static LicenseUtil.UserAmountType parseUserAmountType(String sUserAmountType)
	{
		if (sUserAmountType.equals("Specified")) {
			return LicenseUtil.UserAmountType.SPECIFIED;
		} else if (sUserAmountType.equals("Unlimited")) {
			return LicenseUtil.UserAmountType.UNLIMITED;
		}
		throw new DravivoRuntimeException("Unknown amount type '" + sUserAmountType + "'");
	}
	
	/**
	 * Only "Perpetual" licenses skip the expiration date; any other unknown value aborts.
	 */
	private static LicenseUtil.LicenseType parseLicenseType(String sLicenseType) {
		if (sLicenseType.equals("Subscription")) {
			return LicenseUtil.LicenseType.SUBSCRIPTION;
		} else if (sLicenseType.equals("Perpetual")) {
			return LicenseUtil.LicenseType.PERPETUAL;
		}
		throw new DravivoRuntimeException("Unknown license type '" + sLicenseType + "'");
	}

	/**
	 * Accepts exactly "Testing", "Acceptance" or "Production".
	 */
	private static LicenseUtil.Mode parseMode(String sInRuntimeMode) {
		if (sInRuntimeMode.equals("Testing")) {
			return LicenseUtil.Mode.TESTING;
		} else if (sInRuntimeMode.equals("Acceptance")) {
			return LicenseUtil.Mode.ACCEPTANCE;
		} else if (sInRuntimeMode.equals("Production")) {
			return LicenseUtil.Mode.PRODUCTION;
		}
		throw new DravivoRuntimeException("Unknown mode '" + sInRuntimeMode + "'");
	}
}
