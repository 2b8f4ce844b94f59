/*
 * Represents a stored password hash together with its algorithm and, when freshly created, the
 * plain text. getInstanceByHashedValue picks the subclass from the brace prefix of a stored value
 * and falls back to non-salted hashing. getInstanceByUnhashedValue hashes new text with the
 * configured default algorithm. Subclasses override verify to compare a candidate against
 * hashedValue, and they can use createMessageDigest to compute digests.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.conf.ConfigurationImpl;
import com.dravivo.core.conf.HashAlgorithmType;
import com.dravivo.core.conf.Configuration;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashInfo implements Serializable {
	private static final long	serialVersionUID	= 2409768651193687851L;

	public final HashAlgorithmType hashAlgorithm;

	public final String unhashedValue;

	public final String hashedValue;

	protected HashInfo(HashAlgorithmType hashAlgorithm, String hashedValue, String unhashedValue) {
		this.hashAlgorithm = hashAlgorithm;
		this.hashedValue = hashedValue;
		this.unhashedValue = unhashedValue;
	}

	public static HashInfo getInstanceByHashedValue(String hashedValue){
		if (hashedValue == null || hashedValue.isEmpty()){
			// Empty or null stored values map to NONE, which uses this class's verify and so
			// returns false for every candidate.
			return new HashInfo(HashAlgorithmType.NONE, hashedValue, null);
		}

		if (hashedValue.startsWith("{BCrypt}")) {
			return BCryptInfo.createByHashedValue(hashedValue);
		}

		if (hashedValue.startsWith("{SSHA256}")) {
			return SSHA256Info.createByHashedValue(hashedValue);
		}

		// Any value without a known brace prefix goes to the non-salted path.
		return NonSaltedHashInfo.createByHashedValue(hashedValue);
	}

	/**
	 * Generates hashed value from given plain text using hash algorithm
	 * specified in configuration file.
	 *
	 * @param configuration
	 * @param unhashedValue
	 * @return hashed value
	 */
	public static HashInfo getInstanceByUnhashedValue(Configuration configuration, String unhashedValue) {
		// Null is hashed as the empty string rather than rejected.
		if (unhashedValue == null)
			unhashedValue = "";

		// The cast requires the configuration to be a ConfigurationImpl; any other implementation
		// throws ClassCastException.
		HashAlgorithmType algorithm = ((ConfigurationImpl) configuration).getDefaultHashAlgorithm();
		switch (algorithm) {

		case MD5:
		case SHA:
		case SHA256:
			return NonSaltedHashInfo.createByUnhashedValue(unhashedValue, algorithm);
		case SSHA256:
			return SSHA256Info.createByUnhashedValue(unhashedValue);
		case BCRYPT:
			return BCryptInfo.createByUnhashedValue(unhashedValue);
		default:
			throw new DravivoRuntimeException("Unsupported hash algorithm '" + algorithm + "'.");
		}
	}

	protected static byte[] createMessageDigest(String algorithm, byte[] salt, byte[] data) {
		byte[] hash = null;

		try {
			MessageDigest algo = MessageDigest.getInstance(algorithm);
			// salt must be non-null; an empty array is skipped, so the digest covers the data
			// alone, while a non-empty salt is fed in before the data.
			if (salt.length > 0)
				algo.update(salt);
			hash = algo.digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new DravivoRuntimeException("Password Hashing error: " + e.getMessage());
		}

		return hash;
	}


	/**
	 * Used for NONE and for any subclass that does not override it, so no candidate matches.
	 */
	public boolean verify(String candidate) {
		return false;
	}


}
