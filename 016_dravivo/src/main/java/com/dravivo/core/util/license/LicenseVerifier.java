/*
 * Checks a license key. It base64-decodes the key, verifies the PGP clear-signed text against an
 * embedded public key, parses that text as JSON and compares its LicenseID with LicenseUtil's
 * hashed license id. Keys are tried in a fixed order: production, then test, then the call-home
 * test key. Moving to the next key happens only when an exception is thrown. verify returns only a
 * yes/no answer. verifyAndRefreshLicenseInformation also builds a LicenseConfiguration and passes
 * it to LicenseUtil, or clears LicenseUtil's license information when verification fails. Each
 * signature check first tries the clear text with trailing whitespace stripped, then the text
 * unchanged.
 */
package com.dravivo.core.util.license;

import com.google.common.collect.Sets;
import com.dravivo.core.util.license.LicenseUtil.LicenseType;
import com.dravivo.core.util.license.LicenseUtil.Mode;
import com.dravivo.core.util.license.LicenseUtil.UserAmountType;
import com.dravivo.core.util.license.LicenseUtil.UserLimitationType;
import com.dravivo.core.util.license.callhome.LicenseCallHome;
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

/**
 * This class is used to verify a Dravivo license key.
 *
 */
@SuppressWarnings("java:S2386")
public final class LicenseVerifier {

    /**
     * ASCII-armored public key block built line by line. The empty line after the header line
     * separates the armor headers from the key data, as the armor format requires.
     */
    private static final String PUBLIC_KEY = String.format("%s\n%s\n\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n"
                    + "%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n"
            , "-----BEGIN PGP PUBLIC KEY BLOCK-----"
            , "Version: GnuPG v1.4.9 (GNU/Linux)"
            , "mQINBE4LEIQBEAC6TWi+/ZMUhJhiEiqG01ye2ku+zjHSHKUiy/BJk4I8gP33sQS2"
            , "sGTzpwwBnBSbf8EYPsBu9/YkMcGdMus5wTVGZ5oXpcz0rl2sH6UcnCQlfKu7lTbK"
            , "tqTId9zgG30h8cYBPhJYGsz7B7Sz8a6YRWDg106zgRmgxVOiBJ+6VuDUTNrZnQbU"
            , "D5ym6yyUtMK5ABTwWKR4IbPwIsEo5/vAI+fOczTAyP/tcniKMxObYU80qEkkWnxj"
            , "M5EDBfs4eahKIWrytaTh6/glN+KueRXayBM8ho3p7P9FgIQWxcbBfYTcnty2s8g7"
            , "42Ok80BBE1sHxww1WIllnvsmLLiqbWUyS8rDbj45j/JAseHNFFcrSkX3X9DBVNLK"
            , "BQtHIlWkMEK3jy/w67F2kjURLd5RcTZVQR4/JvBQe4TZpD2OuQcHDuIuVBXrKX1J"
            , "itkzCZc7Cmyb005xHz+fYCd5fiFMGL0+e5hhYrEBLTt9kQvzGVfYU1IeOEPZB7BR"
            , "qNZju9b1FIkvWlddCvtBHrAwc1/zhGDRnazUAgoeMtJYnM4Jg3kPQRA9gGNiguRe"
            , "2tMrRzyjg6V4wxiZzL4n0Rtzlu/UBDJVsWM53Yea0qGQhXnz6rxW6/uYKWPrWl4d"
            , "VYPSoXWmUu8BLcP57PXcl64rBq0U2iDrq29MJeduHZ/tO+WqVQAkAr7LTQARAQAB"
            , "tDFNZW5kaXggTGljZW5zZSBTaWduaW5nIEtleSA8bGljZW5zaW5nQG1lbmRpeC5j"
            , "b20+iQI2BBMBAgAgBQJOCxCEAhsDBgsJCAcDAgQVAggDBBYCAwECHgECF4AACgkQ"
            , "mOHMw57A1GUs/w//ZpPNC/GIHHquLYwR3PG7A9mcRxfmqr6pH+D1xBwiqStTI+O7"
            , "myJJnQFdGGZ2psYGwZARNEbSRBRasRIvihgF3nM62On0d++AzZfkvQ5ZAnlLgUd+"
            , "BuXyYQgQzBqrVs3WEdf0r7Uo8CHnn/Lasetp8qovS/lT2WjupQdXH1MPsHju3LPY"
            , "gsEHXgDtumtsaAcMsUK8LSOn5pB0Ctgyy8yDAuUNItH6nZru5/GIK+Ax0eMoBaMH"
            , "3OKSo72u9Ktn1Vp4SGVxmK2mjY7Alt/O5JFGJYMzetH6KGAApXwVfZDwHcKGH/YW"
            , "sgymlGLS21twO849ilP4NSgPe5BFaYlqepCS+yFaHVqAdsAPnwV9VH8WW5lNdNCe"
            , "H52qNnxsDACUh4x3LU7NmfD1axogdJzdJq4d/7tWeh6zYhShBFXRk2tGrIycXbWj"
            , "ZunVjeBhFdRLmmMmQGwmW3PodTVNiuWFPwf4PA3yy082fKODjrerVHOUZExlfR4I"
            , "B9ShIT/G7ItPBkEh10JE79pwRuNJSJozhbUVgu9dyRKyA/M2XozhekiAMGNMI3FV"
            , "WUAK6VLLNgx6h53sxsBfUE7pA8+A4am3w5yO/oEUx7haEtkiMcJtZyYLvLudUQoL"
            , "A6sC4RHCItU39H2PVQsCFKz+NtMfRFpn1TXgKJZ71TSVWpLFFPhX7dsk7eM="
            , "=zGjD"
            , "-----END PGP PUBLIC KEY BLOCK-----");

    /**
     * Second armored key. When this key verifies a license, the configuration records it as a test
     * key.
     */
    private static final String TEST_PUBLIC_KEY = String.format("%s\n%s\n\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n"
                    + "%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n"
            , "-----BEGIN PGP PUBLIC KEY BLOCK-----"
            , "Version: GnuPG v1.4.9 (GNU/Linux)"
            , "mQINBE5XjFkBEADi3LiB4VMRjXPXnB3mSkCEbvHt4szxwzx/SA+G/oqxTlypPz8j"
            , "/oad0sAJ9bksS9f2Z3L+NHeC/EahmA9YOoD4kQzEwaUbkwErx8F2SuKk0mSIO2Vi"
            , "Lik/7JD+QF673tyVr6mXONnt1enALLeGih5lbkd2TRuvXkQHRsQNpZqYk6CxPnan"
            , "gipqZUoqlgI7+wmPVLEICxOIalxURp1sN6gLjAbhEC/4nviZMdbfo1aRjoMYjuzp"
            , "HzK7N07UVhLu53nB5BseutwTtbP3Hfaw7HpccPBD3d9QcVj1djxcITJAxPSxgXLF"
            , "zl767m8UrdoAOI+6Sctl9q5p61N43YfeexJYj0eKFl5+nkL5Z/LaBhGsWnF5ppi7"
            , "ZCZtjzxK/SM5MkkFk0BGpQR5ZOBBPyckZLVjD8wIpw3zHYkc8Lk5bcDMU9VqmdPc"
            , "fveYbGtlbSpFXUGGsAvW9xJrzpgtYgdpQyLf9kJ71sTX7k0BanMxyeX3BNh7szI6"
            , "JUkbWs7xvPfrVjNx3PZ5/IlWdfqL/Me7wxpH3qaqjnXgYARkZ7v2b8MKvPnKwTs5"
            , "ya8UQ5JWOwUSJocFKKf30dx/7VP+ThDkl9xJqOpndcTaO2sW5KnUvyaVsXNf69qU"
            , "jIgL9/UoU3T0ADVv6qGf+m1AAH49sW6KfwRijrgKikoOLWD6AVNx27/BpwARAQAB"
            , "tDZNZW5kaXggVEVTVCBMaWNlbnNlIFNpZ25pbmcgS2V5IDxsaWNlbnNpbmdAbWVu"
            , "ZGl4LmNvbT6JAjYEEwECACAFAk5XjFkCGwMGCwkIBwMCBBUCCAMEFgIDAQIeAQIX"
            , "gAAKCRC5jXJtkuJ/uTn5D/90KLHrHGmZu+mbvmoIl5R6Z5paZcv/03zLyJ9QvCYh"
            , "+Ijtheew5gV2HwwnlCyLl5JphsgUvyItqK9n+i+La8IwlmxmKV7PBryRitOF2QwL"
            , "0uPc5qA63hAhLtQ0/+ID38ElaEHWijorNCOY56bkoESmTfXplBjOKtotRUuOdFUy"
            , "/BsfqZo0WlTpuGrYrA0OdAjzFDKjIAfYDCVrePUPGnE8q9wsY6RmxFBEX1LP15x0"
            , "gkpl6l1K9vpLpypDy/Nf/JDFfqTY31snwnjsX6nF8d5McG/pZaC09J44uh3DIhkz"
            , "PM+nZNC6oFyBo9OrfoKh6Ol2RNspUi7SfFBThuvHV76rUYEhpB4D3d5A7yKMqQqm"
            , "3Cc4QE91di8nnaNyrexLjTGA7uNZbAMq70pK5VuDtyxnEV3GeiwrPp5L/nlVgvBA"
            , "P3T5on5xNm1Bl84xZ0xXm+0iFMyZADEegkOevIpPQtW6f8O179f1/HSQEacYtoIW"
            , "xvUqN3wdSxkmQOJyG2duaOjVQ1636WRyxeY3qpUJ5JM1MG0M14488jPlGo/NUfdN"
            , "oOWtcDoDisJF8sUsSUNyzGSI1J7ZlCh7r3oIkc7Lib9MTsKq99ZRp/j5a2cKM9Yn"
            , "w8KijutoN4m7DIk7MVFscHG46iKRwgolP2xxXM6IlPNUZBTBxWveOGKXPXksnJQ3"
            , "ag=="
            , "=YrVw"
            , "-----END PGP PUBLIC KEY BLOCK-----");

    /**
     * One provider instance, shared by every signature verification.
     */
    private static final BouncyCastleProvider bcprovider = new BouncyCastleProvider();

    /**
     * Supplies the stored license key and the hashed license id, and receives the configured
     * license mode or the request to clear it.
     */
    private final LicenseUtil licenseUtil;

    public LicenseVerifier(LicenseUtil licenseUtil) {
        this.licenseUtil = licenseUtil;
    }


    /**
     * Verifies if the submitted key is a valid Dravivo license key.
     * Returns true if this is a valid Dravivo key, according to the included public key for
     * license keys.
     * <p>
     * A valid Dravivo key is defined as a key that contains a license id that
     * matches the hashed license id.
     *
     * @param node       logs
     * @param licenseKey The license key for the app
     * @throws LicenseVerificationException when verification fails
     */
    public boolean verify(final ILogNode node, final String licenseKey) throws LicenseVerificationException {
        // Any failure is logged as a warning and rethrown as a new LicenseVerificationException
        // with the cause's message. This includes the end of the key chain, malformed JSON and a
        // missing LicenseID.
        try {
            JSONObject license = getLicenseInformation(licenseKey);
            // A blank key yields null, so the result is false and no exception is thrown.
            return (license != null) && verify(license);
        } catch (Exception e) {
            String msg = "Error processing license key. Please check if you have submitted the full Dravivo license key. " +
                    e.getMessage();
            node.warn(msg);

            throw new LicenseVerificationException(msg);
        }
    }

    public JSONObject getLicenseInformation() throws LicenseVerificationException {
        // Reads the key stored in LicenseUtil and verifies nothing beyond the signature.
        return getLicenseInformation(licenseUtil.getLicenseKey());
    }

    private static JSONObject getLicenseInformation(String licenseKey) throws LicenseVerificationException {

        // A null, empty or whitespace-only key returns null rather than failing.
        if (StringUtils.isBlank(licenseKey))
            return null;

        // The exception from each failed attempt is discarded, so the caller sees only the final
        // generic message.
        try {
            return getLicenseInformationByString(licenseKey, PUBLIC_KEY);
        } catch (Exception e) {
            try {
                return getLicenseInformationByString(licenseKey, TEST_PUBLIC_KEY);
            } catch (Exception e1) {
                try {
                    return getLicenseInformationByString(licenseKey, LicenseCallHome.CALL_HOME_TEST_PUBLIC_KEY());
                } catch (Exception e2) {
                    throw new LicenseVerificationException("Couldn't get license information");
                }
            }
        }

    }

    @SuppressWarnings("squid:S3776")
    private static Optional<String> getVerifiedText(String publicKey, byte[] license, Function<byte[], byte[]> verificationStringTransformation) throws IOException, LicenseVerificationException, PGPException {
        // getDecoderStream detects the armor and strips it before the key rings are parsed.
        PGPPublicKeyRingCollection pgpPublicKeyRings = new BcPGPPublicKeyRingCollection(PGPUtil
                .getDecoderStream(new ByteArrayInputStream(publicKey.getBytes(StandardCharsets.UTF_8))));
        ArmoredInputStream armored = new ArmoredInputStream(
                new ByteArrayInputStream(license));

        // Reading the clear text first moves the armored stream past the signed section, so the
        // object factory below starts at the signature.
        byte[] clearText = getClearTextBytes(armored);
        // Decoded with the platform default charset. The signature, however, is checked over the
        // raw bytes.
        String clearTextString = new String(clearText);

        // If the next object is not a signature list, the cast throws ClassCastException. That
        // exception is not one of the checked types caught by the caller, so it escapes to the
        // outer catch-all handlers.
        PGPSignatureList signatureList = (PGPSignatureList) new BcPGPObjectFactory(armored).nextObject();
        if (signatureList == null) {
            throw new LicenseVerificationException("Key verification failed (10010)."
                    + " The key is not in a valid format.");
        }
        // Only the first signature in the list is checked.
        PGPSignature signature = signatureList.get(0);
        // The signing key id must be present in this key ring. Otherwise 10020 is thrown, which
        // makes the caller try the next public key.
        PGPPublicKey publicKeyRing = pgpPublicKeyRings.getPublicKey(signature.getKeyID());
        if (publicKeyRing == null) {
            throw new LicenseVerificationException("Key verification failed (10020)");
        }
        signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(bcprovider), publicKeyRing);
        // The transformation only decides which bytes are verified. The returned string is always
        // the untransformed clear text.
        signature.update(verificationStringTransformation.apply(clearText));
        // An empty result means the signature did not match, which lets the caller retry with a
        // different transformation.
        return (signature.verify()) ?
                Optional.of(clearTextString)
                : Optional.empty();
    }

    // Verification is done by verifying the received signature.
    // This signature is on a plain-text string of a JSON with the license information.
    // The signature is first checked against the clear text with trailing whitespace
    // stripped, and then against the clear text as it was received.

    private static JSONObject getLicenseInformationByString(String licenseKey, String publicKey) throws LicenseVerificationException {
        byte[] license = Base64.decodeBase64(licenseKey.getBytes(StandardCharsets.UTF_8));
        try {
            // First attempt, over the whitespace-stripped bytes.
            Optional<String> maybeTextString = getVerifiedText(publicKey, license, LicenseVerifier::stripTrailingWhitespace);
            if (maybeTextString.isPresent()) {
                return new JSONObject(maybeTextString.get());
            } else {
                // Try again, now verifying the non-stripped version
                String licenseInformationString = getVerifiedText(publicKey, license, Function.identity()).orElseThrow(
                        () -> new LicenseVerificationException("Key verification failed (10030)"));
                // Text that is not valid JSON throws a JSONException, which only the callers'
                // catch-all handlers absorb.
                return new JSONObject(licenseInformationString);
            }
        } catch (IOException e) {
            throw new LicenseVerificationException("Key verification failed (10050)", e);
        } catch (PGPException e) {
            throw new LicenseVerificationException("Key verification failed (10060 | 10070 | 10080)", e);
        }
    }

    /**
     * Scans back from the end to index 1 and keeps everything up to the last non-whitespace byte.
     * For "{}\n\r" (length 4), it skips indices 3 and 2, stops at '}' and returns "{}". Index 0 is
     * never examined: " \n" comes back unchanged, as do arrays of length 0 or 1.
     */
    private static byte[] stripTrailingWhitespace(byte[] bytes) {
        for (int lastNonwhiteIndex = bytes.length - 1; lastNonwhiteIndex > 0 ; lastNonwhiteIndex--) {
            byte byteAtIndex = bytes[lastNonwhiteIndex];
            if (!(byteAtIndex == ' ' || byteAtIndex == '\r' || byteAtIndex == '\n' || byteAtIndex == '\t')) {
                return Arrays.copyOf(bytes, lastNonwhiteIndex + 1);
            }
        }
        return bytes;
    }

    /**
     * The Dravivo Runtime will first use the publicKey to check if the key is a
     * valid combination for an app. If this is not the case, it checks the key
     * against the test key and then against the call home test key. A key
     * verified with a test key is configured as a test key. If the key isn't a
     * valid Dravivo key, the license information is cleared.
     *
     * @param logNode    logging
     * @param licenseKey The license key
     */
    public boolean verifyAndRefreshLicenseInformation(final ILogNode logNode, final String licenseKey) {
        // The production key is tried first and is not marked as a test key.
        try {
            // An exception moves on to the next key. A plain false, from a blank key or a
            // LicenseID mismatch, is returned at once without trying another key.
            return verifyAndRefreshLicenseInformation(logNode, PUBLIC_KEY, licenseKey, false);
        } catch (Exception e) {
            try {
                return verifyAndRefreshLicenseInformation(logNode, TEST_PUBLIC_KEY, licenseKey, true);
            } catch (Exception e1) {
                try {
                    return verifyAndRefreshLicenseInformation(logNode, LicenseCallHome.CALL_HOME_TEST_PUBLIC_KEY(), licenseKey, true);
                } catch (Exception e2) {
                    // Reached only when all three keys throw. The warning carries only the last
                    // attempt's message.
                    licenseUtil.clearLicenseInformation();

                    String msg = "Error processing license key. Please check if you have submitted the full Dravivo license key. " +
                            e2.getMessage();
                    logNode.warn(msg);
                    return false;
                }
            }
        }
    }

    /**
     * Configures LicenseUtil when the signature and LicenseID both match. A blank key or a
     * mismatch clears LicenseUtil's license information and returns false. Signature and format
     * failures propagate as exceptions to the caller's key chain.
     */
    private boolean verifyAndRefreshLicenseInformation(final ILogNode logNode, String publicKey, String licenseKey, boolean isTestKey) throws LicenseVerificationException {
        if (!StringUtils.isBlank(licenseKey)) {
            JSONObject licenseInformation = getLicenseInformationByString(licenseKey, publicKey);
            if (verify(licenseInformation)) {
                // The configuration is built before anything is stored, so a missing or unknown
                // field throws before LicenseUtil changes.
                LicenseConfiguration licenseConfig = readLicenseInformation(logNode, licenseInformation, isTestKey);
                licenseUtil.configureLicenseMode(licenseConfig);

                return true;
            }
        }

        licenseUtil.clearLicenseInformation();
        return false;
    }

    /**
     * Checks whether the license id in the license information matches the
     * hashed license id of this application.
     *
     * @param licenseInformation Plain text of license file
     * @return True if verified, false if not
     */
    private boolean verify(final JSONObject licenseInformation)
            throws LicenseVerificationException {
        // The comparison is exact and case-sensitive. A missing LicenseID throws JSONException.
        return licenseUtil.getHashedLicenseID().equals(licenseInformation.getString("LicenseID"));
    }


    /**
     * Copies bytes for as long as the armored stream reports clear text. The byte read when
     * isClearText() turns false is dropped. End of stream also stops the loop.
     */
    private static byte[] getClearTextBytes(ArmoredInputStream armored) throws IOException {
        int ch;
        ByteArrayOutputStream clearText = new ByteArrayOutputStream();
        while ((ch = armored.read()) >= 0 && armored.isClearText()) {
            clearText.write((byte) ch);
        }
        return clearText.toByteArray();
    }

    private LicenseConfiguration readLicenseInformation(ILogNode logNode, JSONObject licenseInformation, boolean isTestKey) throws JSONException {
        // UserLimitations is required, and the order of its entries is kept in the list.
        final org.json.JSONArray userLimitationArray = licenseInformation.getJSONArray("UserLimitations");
        final List<UserLimitation> userLimitations = java.util.stream.IntStream.range(0, userLimitationArray.length())
                .mapToObj(userLimitationArray::getJSONObject).map(this::readUserLimitation).collect(Collectors.toList());
        final String company = licenseInformation.getString("Company");
        final String licenseTypeValue = licenseInformation.getString("LicenseType");
        final boolean separateAnonymousUsers = licenseInformation.getBoolean("SeparateAnonymousUsers");
        final LicenseType licenseType = getLicenseType(licenseTypeValue);
        final Date expirationDate;

        // Perpetual licenses have no expiry. Other types require ExpirationDate, which is read as
        // milliseconds since the epoch.
        if (!LicenseType.PERPETUAL.equals(licenseType)) {
            expirationDate = new Date(licenseInformation.getLong("ExpirationDate"));
        } else {
            expirationDate = null;
        }

        final Mode mode = getMode(licenseInformation.getString("RuntimeMode"));

        // Components is optional. When it is absent the set is empty, and duplicate names collapse
        // into one entry.
        Set<String> components = Collections.emptySet();
        if (licenseInformation.has("Components")) {
            final org.json.JSONArray componentArray = licenseInformation.getJSONArray("Components");
            components = java.util.stream.IntStream.range(0, componentArray.length()).mapToObj(componentArray::getString).collect(Collectors.toSet());
        }

        LogLevel logLevel = LogLevel.INFO;
        logNode.log(logLevel, "Project company name is '" + company + "'");
        // For perpetual licenses this logs the text 'null'.
        logNode.log(logLevel, "License expiration date is '" + expirationDate + "'");
        logNode.log(logLevel, "License type is: '" + licenseTypeValue + "'");

        // The flag passed after the expiry date is the negation of isTestKey, so a key verified by
        // a test key gets false there.
        return LicenseConfiguration.apply(company, licenseType, mode, expirationDate, !isTestKey, separateAnonymousUsers, components, userLimitations);
    }

    private UserLimitation readUserLimitation(JSONObject jsonLicenseInformation) {
        final String limitationType = jsonLicenseInformation.getString("LimitationType");
        final String amountType = jsonLicenseInformation.getString("AmountType");
        final UserLimitationType userLimitationType = getUserLimitationType(limitationType);
        final UserAmountType userAmountType = getAmountType(amountType);

        // NumberOfAllowedUsers is required only for "Specified". "Unlimited" uses the constructor
        // without a count.
        if (userAmountType == UserAmountType.SPECIFIED) {
            final int allowedNumberOfUsers = jsonLicenseInformation.getInt("NumberOfAllowedUsers");
            return new UserLimitation(userLimitationType, userAmountType, allowedNumberOfUsers);
        } else {
            return new UserLimitation(userLimitationType, userAmountType);
        }
    }

    /**
     * Matching is exact and case-sensitive. Any other value throws DravivoRuntimeException, and a
     * null value throws NullPointerException.
     */
    private static UserLimitationType getUserLimitationType(String value) {
        if (value.equals("Named"))
            return UserLimitationType.NAMED;
        if (value.equals("Concurrent"))
            return UserLimitationType.CONCURRENT;
        if (value.equals("ConcurrentAnonymous"))
            return UserLimitationType.CONCURRENT_ANONYMOUS;

        throw new DravivoRuntimeException("Unknown user limitation type '" + value + "'");
    }

    /**
     * Like getUserLimitationType, this mapper and the two below match exactly and
     * case-sensitively, and throw DravivoRuntimeException on any other value.
     */
    private static UserAmountType getAmountType(String value) {
        if (value.equals("Specified"))
            return UserAmountType.SPECIFIED;
        if (value.equals("Unlimited"))
            return UserAmountType.UNLIMITED;

        throw new DravivoRuntimeException("Unknown amount type '" + value + "'");
    }

    private static LicenseType getLicenseType(String value) {
        if (value.equals("Subscription"))
            return LicenseType.SUBSCRIPTION;
        if (value.equals("Perpetual"))
            return LicenseType.PERPETUAL;

        throw new DravivoRuntimeException("Unknown license type '" + value + "'");
    }

    private static Mode getMode(String value) {
        if (value.equals("Testing"))
            return Mode.TESTING;
        if (value.equals("Acceptance"))
            return Mode.ACCEPTANCE;
        if (value.equals("Production"))
            return Mode.PRODUCTION;

        throw new DravivoRuntimeException("Unknown mode '" + value + "'");
    }

}
