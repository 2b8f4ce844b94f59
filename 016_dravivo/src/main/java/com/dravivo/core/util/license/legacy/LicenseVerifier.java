/*
 * Verifies license keys in the same way as the main verifier, but with only two keys: the
 * production key from Keys.PublicKey() and the embedded test key. The next key is tried only when
 * an exception is thrown. JSON field names come from LegacyLicenseUtil constants. The
 * configuration built here also carries the license id, and an unlimited user limitation is stored
 * with a count of 0. verifyAndRefreshLicenseInformation either configures legacyLicenseUtil or
 * clears its license information.
 */
package com.dravivo.core.util.license.legacy;

import com.google.common.collect.Sets;
import com.dravivo.core.util.license.Keys;
import com.dravivo.core.util.license.LicenseConfiguration;
import com.dravivo.core.util.license.LicenseEnums.LicenseType;
import com.dravivo.core.util.license.LicenseEnums.Mode;
import com.dravivo.core.util.license.LicenseEnums.UserAmountType;
import com.dravivo.core.util.license.LicenseEnums.UserLimitationType;
import com.dravivo.core.util.license.LicenseVerificationException;
import com.dravivo.core.util.license.UserLimitation;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

public final class LicenseVerifier {

	/**
	 * Read once, when the class is initialized.
	 */
	private static final String PUBLIC_KEY = Keys.PublicKey();

	/**
	 * Armored test key. The empty line after the header separates armor headers from data. When
	 * this key verifies a license, the configuration is marked as a test key.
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

	private static final BouncyCastleProvider bcprovider = new BouncyCastleProvider();
	/**
	 * Source of the stored key and hashed id, and target of the configure and clear calls.
	 */
	private final LegacyLicenseUtil legacyLicenseUtil;


    public LicenseVerifier(LegacyLicenseUtil legacyLicenseUtil) {
		this.legacyLicenseUtil = legacyLicenseUtil;
	}

	public boolean verify(final ILogNode logger, final String licenseKey) throws LicenseVerificationException {
		try {
			JSONObject licenseInfo = getLicenseInformation(licenseKey);
			// A blank key gives null and therefore false. Any failure is logged and rethrown as a
			// new LicenseVerificationException carrying the cause's message.
			return licenseInfo != null && verify(licenseInfo);
		} catch (Exception e) {
			final String msg = "Error processing license key. Please check if you have submitted the full Dravivo license key. "
					+ e.getMessage();
			logger.warn(msg);
			throw new LicenseVerificationException(msg);
		}
	}

	private boolean verify(JSONObject license) throws LicenseVerificationException {
		// Exact, case-sensitive match. A missing id field throws JSONException, which
		// verify(ILogNode, String) wraps.
		return legacyLicenseUtil.getHashedLicenseID().equals(license.getString(LegacyLicenseUtil.LICENSE_ID));
	}

    public JSONObject getLicenseInformation() throws LicenseVerificationException {
        return getLicenseInformation(legacyLicenseUtil.getLicenseKey());
    }

    private static JSONObject getLicenseInformation(final String licenseKey)
			throws LicenseVerificationException {
		// A null, empty or whitespace-only key yields null instead of an error.
		if (StringUtils.isBlank(licenseKey)) {
			return null;
		}
		try {
			return getLicenseInformationByString(licenseKey, PUBLIC_KEY);
		} catch (Exception exception) {
			// if the above call fails, test with other public key
			try {
				return getLicenseInformationByString(licenseKey, TEST_PUBLIC_KEY);
			} catch (Exception exception2) {
				// Both attempts' exceptions are discarded in favour of one generic message.
				throw new LicenseVerificationException("Couldn't get license information");
			}
		}
	}

	private static Optional<String> getVerifiedText(String publicKeyString, byte[] signedBytes,
			Function<byte[], byte[]> transform) throws IOException, LicenseVerificationException,
			PGPException {
		PGPPublicKeyRingCollection keyRingCollection = new BcPGPPublicKeyRingCollection(
				PGPUtil.getDecoderStream(new ByteArrayInputStream(publicKeyString.getBytes(StandardCharsets.UTF_8))));

		ArmoredInputStream armoredInputStream = new ArmoredInputStream(new ByteArrayInputStream(signedBytes));

		// Must run before the object factory is created, so the stream is already positioned at
		// the signature.
		byte[] textBytes = getClearTextBytes(armoredInputStream);

		BcPGPObjectFactory pgpObjFactory = new BcPGPObjectFactory(armoredInputStream);

		// If the next object is not a signature list, this throws ClassCastException, which only
		// the callers' catch-all handlers absorb.
		PGPSignatureList signatureList = (PGPSignatureList) pgpObjFactory.nextObject();

		if (signatureList == null) {
			throw new LicenseVerificationException("Key verification failed (10010). The key is not in a valid format.");
		}

		// Only the first signature is checked. Its key id must be present in this key ring.
		PGPSignature signature = signatureList.get(0);

		PGPPublicKey publicKey = keyRingCollection.getPublicKey(signature.getKeyID());
		if (publicKey == null) {
			throw new LicenseVerificationException("Key verification failed (10020)");
		}

		signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(bcprovider), publicKey);
		// The transform only affects the bytes that are verified. The returned text is always the
		// raw clear text, decoded with the platform charset.
		signature.update(transform.apply(textBytes));

		String s = new String(textBytes);

		if (signature.verify()) {
			return Optional.of(s);
		}

		return Optional.empty();
	}

	private static JSONObject getLicenseInformationByString(final String encodedLicenseString, String publicKeyString)
			throws LicenseVerificationException {
		try {

			byte[] signedBytes = Base64.decodeBase64(encodedLicenseString.getBytes(StandardCharsets.UTF_8));

			// First try verifying the clear text without its trailing whitespace
			java.util.Optional<String> verifiedText = getVerifiedText(publicKeyString, signedBytes,
					bytes -> {
						// Same scan as the main verifier. It trims back to the last non-whitespace
						// byte at index 1 or above. For "ab \n" it returns "ab". Index 0 is never
						// examined, so " \n" is returned unchanged.
						int i = bytes.length - 1;
						while (i > 0) {
							byte b = bytes[i];
							if (b != ((byte) ' ') && b != ((byte) '\r') && b != ((byte) '\n') && b != ((byte) '\t')) {
								return Arrays.copyOf(bytes, i + 1);
							}
							i--;
						}
						return bytes;
					});

			// Otherwise verify the clear text unchanged
			if (verifiedText.isPresent()) {
				return new JSONObject(verifiedText.get());
			} else {
				// Second full pass over the unchanged text. If this also fails, 10030 is thrown.
				verifiedText = getVerifiedText(publicKeyString, signedBytes, Function.identity());
				return new JSONObject(verifiedText
						.orElseThrow(() -> new LicenseVerificationException("Key verification failed (10030)")));
			}

		} catch (IOException ioe) {
			throw new LicenseVerificationException("Key verification failed (10050)", ioe);
		} catch (PGPException pe) {
			throw new LicenseVerificationException("Key verification failed (10060 | 10070 | 10080)", pe);
		}

	}
	
	public boolean verifyAndRefreshLicenseInformation(ILogNode logger, final String licenseKey) {
		try {
			// Falls back only on exceptions. A blank key or a LicenseID mismatch returns false
			// straight away.
			return verifyAndRefreshLicenseInformation(logger, PUBLIC_KEY, licenseKey, false);
		} catch (Exception exception) {
			// if the above call fails, test with other public key
			try {
				return verifyAndRefreshLicenseInformation(logger, TEST_PUBLIC_KEY, licenseKey, true);
			} catch (Exception exception2) {
				// Both keys threw. The information is cleared and only the test-key attempt's
				// message is logged.
				legacyLicenseUtil.clearLicenseInformation();
				logger.warn("Error processing license key. Please check if you have submitted the full Dravivo license key. "
						+ exception2.getMessage());
			}
		}
		return false;
	}

	private boolean verifyAndRefreshLicenseInformation(ILogNode logger, String publicKey, final String licenseKey, boolean test)
			throws LicenseVerificationException {
		if (!StringUtils.isBlank(licenseKey)) {
			// Signature and format failures throw here, which sends the caller on to the next key.
			JSONObject keyloc = getLicenseInformationByString(licenseKey, publicKey);
			if (verify(keyloc)) {
				// The configuration is built in full before legacyLicenseUtil is touched, so a bad
				// field leaves it unchanged until the caller clears it.
				LicenseConfiguration licenseConfiguration = readLicenseInformation(logger, keyloc, test);
				legacyLicenseUtil.configureLicenseMode(licenseConfiguration);
				return true;
			}
		}
		// Reached for a blank key or a LicenseID mismatch.
		legacyLicenseUtil.clearLicenseInformation();
		return false;
	}

	private static byte[] getClearTextBytes(ArmoredInputStream armoredInputStream) throws IOException {
		ByteArrayOutputStream textStream = new ByteArrayOutputStream();

		int ch = 0;
		// The byte read when isClearText() turns false is not written. The loop also stops at end
		// of stream.
		while ((ch = armoredInputStream.read()) >= 0 && armoredInputStream.isClearText()) {
			textStream.write((byte) ch);
		}

		byte[] textBytes = textStream.toByteArray();
		return textBytes;
	}

	private LicenseConfiguration readLicenseInformation(ILogNode logger, JSONObject keyInfo, boolean test)
			throws JSONException {

		// Required array. The order of its entries is kept.
		org.json.JSONArray userLimitationArray = keyInfo.getJSONArray(LegacyLicenseUtil.USER_LIMITATIONS);
		List<UserLimitation> userLimitations = java.util.stream.IntStream.range(0, userLimitationArray.length())
				.mapToObj(userLimitationArray::getJSONObject)
				.map(this::readUserLimitation)
				.collect(Collectors.toList());
		// Also required, and passed into the configuration as its first argument.
		String id = keyInfo.getString(LegacyLicenseUtil.LICENSE_ID);
		String company = keyInfo.getString(LegacyLicenseUtil.COMPANY);
		String licenseTypeString = keyInfo.getString(LegacyLicenseUtil.LICENSE_TYPE);
		boolean separateAnonymousUsers = keyInfo.getBoolean(LegacyLicenseUtil.SEPARATE_ANONYMOUS_USERS);

		LicenseType licenseType = getLicenseType(licenseTypeString);

		// Only if it's not a perpetual license we read out the expiration date
		Date jodaDateTime;
		if (!LicenseType.PERPETUAL.equals(licenseType)) {
			// Interpreted as milliseconds since the epoch. It is required for every type other
			// than Perpetual.
			jodaDateTime = new Date(keyInfo.getLong(LegacyLicenseUtil.EXPIRATION_DATE));
		} else {
			jodaDateTime = null;
		}

		Mode mode = getMode(keyInfo.getString(LegacyLicenseUtil.LICENSE_MODE));
		Set<String> components = Collections.emptySet();
		// Optional. Duplicate component names collapse into one set entry.
		if (keyInfo.has(LegacyLicenseUtil.COMPONENTS)) {
			final org.json.JSONArray componentArray = keyInfo.getJSONArray(LegacyLicenseUtil.COMPONENTS);
			components = java.util.stream.IntStream.range(0, componentArray.length()).mapToObj(componentArray::getString).collect(Collectors.toSet());
		}

		logger.log(LogLevel.INFO, "Project company name is '" + company + "'");
		logger.log(LogLevel.INFO, "License expiration date is '" + jodaDateTime + "'");
		logger.log(LogLevel.INFO, "License type is: '" + licenseTypeString + "'");

		// The flag after the date is the negation of test, so licenses verified by the test key
		// get false there.
		return LicenseConfiguration.apply(id, company, licenseType, mode, jodaDateTime,
				!test, separateAnonymousUsers, components, userLimitations);
	}

	private UserLimitation readUserLimitation(JSONObject element) {
		String limitationTypeString = element.getString(LegacyLicenseUtil.LIMITATION_TYPE);
		String userAmountTypeString = element.getString(LegacyLicenseUtil.AMOUNT_TYPE);

		UserLimitationType limitationType = getUserLimitationType(limitationTypeString);
		UserAmountType amountType = getAmountType(userAmountTypeString);

		if (amountType == UserAmountType.SPECIFIED) {
			// Required only for "Specified" limitations.
			int allowedUsers = element.getInt(LegacyLicenseUtil.NUMBER_OF_ALLOWED_USERS);
			return new UserLimitation(limitationType, amountType, allowedUsers);
		} else {
			// A count of 0 stands for an unlimited amount. The amount type, not the number,
			// carries the meaning.
			return new UserLimitation(limitationType, amountType, 0);
		}
	}

	/**
	 * The match is exact and case-sensitive. An unrecognized value throws DravivoRuntimeException,
	 * which is not a JSONException, so callers see it only through their generic catches. The same
	 * holds for the three mappers below.
	 */
	private static UserLimitationType getUserLimitationType(String limitationType) {
		if (limitationType.equals("Named")) {
			return UserLimitationType.NAMED;
		} else if (limitationType.equals("Concurrent")) {
			return UserLimitationType.CONCURRENT;
		} else if (limitationType.equals("ConcurrentAnonymous")) {
			return UserLimitationType.CONCURRENT_ANONYMOUS;
		}
		throw new DravivoRuntimeException("Unknown user limitation type '" + limitationType + "'");
	}

	private static UserAmountType getAmountType(String amountType) {
		if (amountType.equals("Specified")) {
			return UserAmountType.SPECIFIED;
		} else if (amountType.equals("Unlimited")) {
			return UserAmountType.UNLIMITED;
		}
		throw new DravivoRuntimeException("Unknown amount type '" + amountType + "'");
	}

	private static LicenseType getLicenseType(String type) {
		if (type.equals("Subscription")) {
			return LicenseType.SUBSCRIPTION;
		} else if (type.equals("Perpetual")) {
			return LicenseType.PERPETUAL;
		}
		throw new DravivoRuntimeException("Unknown license type '" + type + "'");
	}

	private static Mode getMode(String mode) {
		if (mode.equals("Testing")) {
			return Mode.TESTING;
		} else if (mode.equals("Acceptance")) {
			return Mode.ACCEPTANCE;
		} else if (mode.equals("Production")) {
			return Mode.PRODUCTION;
		}
		throw new DravivoRuntimeException("Unknown mode '" + mode + "'");
	}
}
