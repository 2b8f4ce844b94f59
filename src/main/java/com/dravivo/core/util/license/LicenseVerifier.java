/*
 * Checks a license key that is an OpenPGP clear-signed message and, when the signature holds,
 * copies its JSON fields into a LicenseUtil. Each public entry point tries the production public
 * key first and falls back to the test key only when that attempt throws.
 * getLicenseInformationByString decodes the key and checks the signature, verify(JSONObject)
 * matches the license ID, and readLicenseInformation turns string fields into enums. The static
 * methods only read, while verifyAndRefreshLicenseInformation clears and then refills the shared
 * LicenseUtil state, marking it either verified or in test mode.
 */
package com.dravivo.core.util.license;

import com.google.common.collect.Sets;
import com.dravivo.core.util.license.LicenseUtil.LicenseType;
import com.dravivo.core.util.license.LicenseUtil.Mode;
import com.dravivo.core.util.license.LicenseUtil.UserAmountType;
import com.dravivo.core.util.license.LicenseUtil.UserLimitationType;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public final class LicenseVerifier {

	static {
		// Registers the Bouncy Castle provider once per class load so that initVerify(key, "BC")
		// can find it; without it, verification throws NoSuchProviderException and fails with code
		// 10070.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * The blank line after the Version header ends the armor headers, as the ASCII armor format
	 * requires before the key body begins.
	 */
	private static final String PUBLIC_KEY = String.format("%s\n%s\n\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n", 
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
	
	/**
	 * This uses the same layout as PUBLIC_KEY. A license signed by this key has a key ID that is
	 * missing from the production ring, so the production attempt fails with 10020 and the caller
	 * falls back to this key.
	 */
	private static final String TEST_PUBLIC_KEY = String.format("%s\n%s\n\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n", 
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
	 * This holds the stored verified flag, the test mode flag and the license info entries; only
	 * the instance methods read or change it.
	 */
	private final LicenseUtil licenseUtil;
	
	public LicenseVerifier(final LicenseUtil licenseUtil) {
		this.licenseUtil = licenseUtil;
	}

	/**
	 * Returns null rather than throwing when no license key is set. A JSONObject is returned only
	 * if one of the two keys verifies the signature; no license ID check is done here.
	 */
	public static JSONObject getLicenseInformation() throws LicenseVerificationException {
		String licenseKey = LicenseUtil.getLicenseKey();
		if(StringUtils.isBlank(licenseKey)) {
			return null;
		}
		try {
			return getLicenseInformationByString(licenseKey, PUBLIC_KEY);
		} catch (Exception e) {
			try {
				return getLicenseInformationByString(licenseKey, TEST_PUBLIC_KEY);
			} catch (final Exception testKeyException) {
				throw new LicenseVerificationException("Couldn't get license information");
			}
		}
	}

	/**
	 * Returns false for a blank key. The test key is tried only on an exception, so a license that
	 * verifies under the production key but has the wrong LicenseID returns false at once. The
	 * logged and thrown message carries the production attempt's error, not the test key's.
	 */
	public static boolean verify(final ILogNode logNode, final String signedLicense) throws LicenseVerificationException {
		if (StringUtils.isBlank(signedLicense)) {
			return false;
		}

		try {
			return verify(signedLicense, PUBLIC_KEY);
		} catch (Exception e) {
			try {
				return verify(signedLicense, TEST_PUBLIC_KEY);
			} catch (Exception testKeyException) {
				logNode.warn("Error processing license key. Please check if you have submitted the full Dravivo license key. " + e.getMessage());
				throw new LicenseVerificationException("Error processing license key. Please check if you have submitted the full Dravivo license key. " + e.getMessage());
			}
		}
	}
	
	/**
	 * Throws if the signature check fails and returns false only when the signature is good but
	 * the LicenseID does not match.
	 */
	private static boolean verify(final String signedLicense, final String publicKey) throws LicenseVerificationException {
		final JSONObject jsonObject = getLicenseInformationByString(signedLicense, publicKey);
		if(!verify(jsonObject)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * The signed license is Base64 text wrapping an ASCII-armored clear-signed message, meaning
	 * cleartext JSON followed by a signature block. The cleartext must be read from aIn before
	 * PGPObjectFactory reads the same stream, so that the factory starts at the signature. Each
	 * numeric code marks a separate failure point.
	 */
	private static JSONObject getLicenseInformationByString(final String signedLicense, final String publicKey) throws LicenseVerificationException {
		try {
			byte[] base64DecodedKey = Base64.decodeBase64(signedLicense.getBytes("UTF-8"));
			String licenseString = new String(base64DecodedKey);
			
			InputStream licenseStream = new ByteArrayInputStream(licenseString.getBytes("UTF-8"));

			// Read ascii armored
			ArmoredInputStream aIn = new ArmoredInputStream(licenseStream);
			
			// For signature verification, cleartext should be read as-is
			byte[] cleartextBytes = getClearTextBytes(aIn);
			
			// For JSON parsing, cleartext is converted to a string
			String cleartextString = new String(cleartextBytes);
			
			// Closing a ByteArrayInputStream has no effect, so aIn can still be read below.
			licenseStream.close();

			// Read the public key
			InputStream in = new ByteArrayInputStream(publicKey.getBytes("UTF-8"));
			
			// getDecoderStream accepts the armored key text and yields the raw key ring for the
			// collection.
			PGPPublicKeyRingCollection pgpPubRingCollection = 
			    new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in));

			in.close();

			// Factory to retrieve the signature
			PGPObjectFactory pgpFact = new PGPObjectFactory(aIn);

			// If the stream holds no further object, this returns null and the key is reported as
			// badly formatted with code 10010.
			PGPSignatureList p3 = (PGPSignatureList) pgpFact.nextObject();
			if (p3 == null) {
				throw new LicenseVerificationException("Key verification failed (10010). The key is not in a valid format.");
			}
			
			// Only the first signature in the list is checked, and the key it names must be in
			// this ring.
			PGPSignature sig = p3.get(0);
			PGPPublicKey key = pgpPubRingCollection.getPublicKey(sig.getKeyID());
			if (key == null) {
				throw new LicenseVerificationException("Key verification failed (10020)");
			}

			// Verify signature
			sig.initVerify(key, "BC");

			// The signature covers the raw cleartext bytes, so the JSON string is parsed only
			// after the signature passes.
			sig.update(cleartextBytes);

			if (sig.verify()) {
				return new JSONObject(cleartextString);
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
	 * Falls back to the test key only when the production attempt throws. Test mode is set only
	 * when the test key path returns true, and in that case setVerified is never called. Any
	 * failure on the fallback path is logged with the production error message and returns false,
	 * so this method never throws.
	 */
	public boolean verifyAndRefreshLicenseInformation(final ILogNode node) {
		try {
			return verifyAndRefreshLicenseInformation(node, PUBLIC_KEY, false);
		} catch (final Exception e) {
			try {
				boolean licenseOkForTest = verifyAndRefreshLicenseInformation(node, TEST_PUBLIC_KEY, true);
				if(!licenseOkForTest) {
					return false;
				}
				licenseUtil.setInLicenseTestMode(true);
				return true;
			} catch(Throwable t) {
				node.warn("Error processing license key. Please check if you have submitted the full Dravivo license key. " + e.getMessage());
				return false;
			}
		}
	}

	/**
	 * Clearing first means that a throw anywhere below leaves no earlier license data in place. It
	 * also means that the fallback attempt starts from cleared data, not from whatever the
	 * production attempt managed to write.
	 */
	private boolean verifyAndRefreshLicenseInformation(final ILogNode node, final String signingKey, boolean testMode) throws LicenseVerificationException {
		// first clear the stored license data in case something goes wrong
		licenseUtil.clearLicenseInformation();

		String licenseKey = LicenseUtil.getLicenseKey();

		if(StringUtils.isBlank(licenseKey)) {
			return false;
		}

		// A bad signature or a missing key throws here before any state is set.
		final JSONObject jsonObject = getLicenseInformationByString(licenseKey, signingKey);
		if(!verify(jsonObject)) {
			return false;
		} else {
			if(!testMode) {
				licenseUtil.setVerified(true);
			}
			// This runs after setVerified, so an unknown enum value in readLicenseInformation
			// throws with the verified flag already set; the caller then clears the data and tries
			// the test key.
			readLicenseInformation(node, jsonObject);
			return true;
		}
	}

	/**
	 * Compares the hashed license ID kept by LicenseUtil with the signed LicenseID. A missing
	 * LicenseID field makes getString throw JSONException, which is unchecked and so reaches the
	 * callers' catch blocks.
	 */
	private static boolean verify(final JSONObject jsonObject) throws LicenseVerificationException {
		if (!LicenseUtil.getHashedLicenseID().equals(jsonObject.getString("LicenseID")))
			return false;
		return true;
	}
	
	/**
	 * Reads while the armored stream reports that it is in the cleartext part, which leaves aIn
	 * positioned for the signature block that follows.
	 */
	private static byte[] getClearTextBytes(ArmoredInputStream aIn) throws IOException {
		// Read the clear text bytes
		int ch = 0;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        
        while ((ch = aIn.read()) >= 0 && aIn.isClearText()) 
        {
            bOut.write((byte)ch);
        }
        return bOut.toByteArray();
	}

	/**
	 * Most fields are read with getString, getBoolean or getLong, which throw JSONException if a
	 * key is missing; Components is the only field that may be absent. ExpirationDate is epoch
	 * milliseconds, so a value of 0 gives the first instant of 1970 UTC.
	 */
	private void readLicenseInformation(final ILogNode node, final JSONObject data) throws JSONException {
		final JSONArray userLimitationsArray = data.getJSONArray("UserLimitations");
		for (int i = 0; i < userLimitationsArray.length(); i++) {
			processUserLimitation(userLimitationsArray, i);
		}
		
		final String company = data.getString("Company");
		final String licenseTypeStr = data.getString("LicenseType");	
		final boolean separateAnonymousUsers = data.getBoolean("SeparateAnonymousUsers");
		final LicenseType licenseType = getLicenseType(licenseTypeStr);
		Date expirationDate = null;
		// A perpetual license needs no ExpirationDate field. The date then stays null and is
		// logged as 'null'.
		if(!LicenseType.PERPETUAL.equals(licenseType)) {
			expirationDate = new Date(data.getLong("ExpirationDate"));
		}
		final String mode = data.getString("RuntimeMode");
		
		licenseUtil.addLicenseInfoEntry("Company", company);
		licenseUtil.addLicenseInfoEntry("LicenseType", licenseType);
		licenseUtil.addLicenseInfoEntry("SeparateAnonymousUsers", separateAnonymousUsers);
		if(!LicenseType.PERPETUAL.equals(licenseType)) {
			licenseUtil.addLicenseInfoEntry("ExpirationDate", expirationDate);
		}
		licenseUtil.addLicenseInfoEntry("RuntimeMode", getMode(mode));
		
		if(data.has("Components")) {
			final JSONArray componentsArr = data.getJSONArray("Components");
			// Values are added as raw JSON values, so a component listed twice is stored once.
			final HashSet componentSet = new HashSet();
			for (int i = 0; i < componentsArr.length(); i++) componentSet.add(componentsArr.get(i));
			
			licenseUtil.addLicenseInfoEntry("Components", componentSet);
		}
		
		node.log(LogLevel.INFO, "Project company name is '" + company + "'");
		node.log(LogLevel.INFO, "License expiration date is '" + expirationDate + "'");
		node.log(LogLevel.INFO, "License type is: '" + licenseTypeStr + "'");
	}
	
	/**
	 * Appends to the list returned by getUserLimitations and stores it again on every call, so
	 * after the loop the entry holds one UserLimitation per array element in array order.
	 * NumberOfAllowedUsers is read only for Specified amounts, so it may be absent when the amount
	 * is Unlimited.
	 */
	private void processUserLimitation(final JSONArray userLimitationsArray, final int i) throws JSONException {
		final JSONObject object = userLimitationsArray.getJSONObject(i);
		final String userLimitationTypeStr = object.getString("LimitationType");
		final String amountTypeStr = object.getString("AmountType");
		final UserLimitationType limitationType = getUserLimitationType(userLimitationTypeStr);
		final UserAmountType amountType = getAmountType(amountTypeStr);
		
		UserLimitation limit = null;
		
		if(amountType == UserAmountType.SPECIFIED) {
			final int numberOfAllowedUsers = object.getInt("NumberOfAllowedUsers");
			limit = new UserLimitation(limitationType, amountType, numberOfAllowedUsers);
		} else {
			limit = new UserLimitation(limitationType, amountType);
		}
		final List existingList = licenseUtil.getUserLimitations();
		existingList.add(limit);
		
		licenseUtil.addLicenseInfoEntry("UserLimitations", existingList);
	}

	/**
	 * Matching is exact and case-sensitive. Any other value throws DravivoRuntimeException and
	 * stops reading the license.
	 */
	private static UserLimitationType getUserLimitationType(final String typeString) {
		if (typeString.equals("Named")) {
			return UserLimitationType.NAMED;
		} else if (typeString.equals("Concurrent")) {
			return UserLimitationType.CONCURRENT;
		} else if (typeString.equals("ConcurrentAnonymous")) {
			return UserLimitationType.CONCURRENT_ANONYMOUS;
		} else {
			throw new DravivoRuntimeException("Unknown user limitation type '" + typeString + "'");
		}
	}

	/**
	 * This parses the AmountType field of each limitation. The match is exact and case-sensitive,
	 * so, for example, "unlimited" throws DravivoRuntimeException.
	 */
	private static UserAmountType getAmountType(final String amountTypeString) {
		if (amountTypeString.equals("Specified")) {
			return UserAmountType.SPECIFIED;
		} else if (amountTypeString.equals("Unlimited")) {
			return UserAmountType.UNLIMITED;
		} else {
			throw new DravivoRuntimeException("Unknown amount type '" + amountTypeString + "'");
		}
	}

	/**
	 * This parses LicenseType. The result decides whether ExpirationDate is read at all, because
	 * only Perpetual skips it.
	 */
	private static LicenseType getLicenseType(final String licenseType) {
		if (licenseType.equals("Subscription")) {
			return LicenseType.SUBSCRIPTION;
		} else if (licenseType.equals("Perpetual")) {
			return LicenseType.PERPETUAL;
		} else {
			throw new DravivoRuntimeException("Unknown license type '" + licenseType + "'");
		}
	}
	
	/**
	 * This maps RuntimeMode to a Mode. Any value other than the three exact strings throws and
	 * stops readLicenseInformation before the Components entry is stored.
	 */
	private static Mode getMode(final String modeStr) {
		if(modeStr.equals("Testing")) {
			return Mode.TESTING;
		} else if(modeStr.equals("Acceptance")) {
			return Mode.ACCEPTANCE;
		} else if(modeStr.equals("Production")) {
			return Mode.PRODUCTION;
		} else {
			throw new DravivoRuntimeException("Unknown mode '" + modeStr + "'");
		}
	}
}
