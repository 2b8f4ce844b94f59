/*
 * Describes a stored credential hash: the algorithm, the hashed text and, when known, the plain
 * text. The two factories pick a concrete kind either from the prefix of a stored hash or from the
 * configured default algorithm. createMessageDigest is the shared digest step for salted or
 * unsalted hashing.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.BcryptHashInfo;
import com.dravivo.LegacyDigestHashInfo;
import com.dravivo.SaltedSha256HashInfo;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.conf.HashAlgorithmType;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashInfo implements Serializable {
	private static final long serialVersionUID = 2409768651193687851L;

	public final HashAlgorithmType hashAlgorithm;
	public final String unhashedValue;
	public final String hashedValue;

	public HashInfo(HashAlgorithmType hashAlgorithm, String hashedValue, String unhashedValue) {
		this.hashAlgorithm = hashAlgorithm;
		this.hashedValue = hashedValue;
		this.unhashedValue = unhashedValue;
	}

	public static HashInfo getInstanceByHashedValue(final String hashedValue) {
		// Null or empty input yields a NONE entry that keeps the given value and has no plain
		// text; any value without a recognised prefix is read as a legacy digest.
		if (hashedValue == null ||  hashedValue.isEmpty()) {
			return new HashInfo(HashAlgorithmType.NONE, hashedValue, null);
		} else if (hashedValue.startsWith("{BCrypt}")) {
			return BcryptHashInfo.fromHashedValue(hashedValue);
		} else if (hashedValue.startsWith("{SSHA256}")) {
			return SaltedSha256HashInfo.fromHashedValue(hashedValue);
		} else {
			return LegacyDigestHashInfo.fromHashedValue(hashedValue);
		}
	}

	public static HashInfo getInstanceByUnhashedValue(final Configuration configuration, final String unhashedValue) {
		// Null plain text is hashed as the empty string rather than rejected.
		String plainText = unhashedValue == null ? "" : unhashedValue;
		HashAlgorithmType defaultHashAlgorithm = configuration.getDefaultHashAlgorithm();
		
		// NONE and any other algorithm not listed fall out of the switch to the exception below; a
		// null default would instead throw NullPointerException at the switch.
		switch (defaultHashAlgorithm) {
		case BCRYPT:
			return BcryptHashInfo.fromPlainText(plainText);
		case SSHA256:
			return SaltedSha256HashInfo.fromPlainText(plainText);
		case MD5:
		case SHA:
		case SHA256:
			return LegacyDigestHashInfo.fromPlainText(plainText, defaultHashAlgorithm);
		}
		
		throw new DravivoRuntimeException("Unsupported hash algorithm '" + defaultHashAlgorithm + "'.");
	}

	protected static byte[] createMessageDigest(final String digestName, final byte[] salt, final byte[] rawValue) {
		try {
			MessageDigest digest = MessageDigest.getInstance(digestName);
			// Salt must be non-null. An empty array skips the update, so the result is a plain
			// digest of rawValue; otherwise it is the digest of salt followed by rawValue.
			if (salt.length > 0) {
				digest.update(salt);
			}
			return digest.digest(rawValue);
		}
		catch (NoSuchAlgorithmException e) {
			throw new DravivoRuntimeException("Password Hashing error: " + e.getMessage());
		}
	}

	public boolean verify(String unhashedValue) {
		return false;
	}
}
