/*
 * Represents a salted SHA-256 password hash that keeps its salt next to the digest. Creating from
 * a plain value draws a fresh random salt, so hashing the same password twice gives different
 * stored strings. Parsing a stored string splits the decoded bytes back into digest and salt, and
 * verification rehashes the candidate with that salt and compares digests.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.conf.HashAlgorithmType;

import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Original hashed values are:
 * SSHA256 {SSHA256}%s
 */
class SSHA256Info extends HashInfo
{
	private static final long serialVersionUID = -6659721060909031952L;
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Eight salt bytes; with the 32-byte digest, a freshly created value decodes to 40 bytes.
	 */
	private static final int DEFAULT_SALT_LENGTH = 8;

	public final byte[] hash;
	public final byte[] salt;

	private SSHA256Info(String hashedValue, String unhashedValue, byte[] hash, byte[] salt)
	{
		super(HashAlgorithmType.SSHA256, hashedValue, unhashedValue);

		this.hash = hash;
		this.salt = salt;
	}

	/**
	 * The hashed value is the "{SSHA256}" prefix followed by the Base64 of the
	 * 32 byte hash and the salt.
	 */
	public static SSHA256Info createByHashedValue(String hashedValue)
	{
		// substring(9) skips the nine characters of the {SSHA256} prefix.
		byte[] hashAndHash = Base64.decodeBase64(hashedValue.substring(9).getBytes());
		byte[] hash = Arrays.copyOf(hashAndHash, 32);
		// Everything after the first 32 bytes is taken as salt, so salts of other lengths still
		// parse.
		byte[] salt = Arrays.copyOfRange(hashAndHash, 32, hashAndHash.length);

		return new SSHA256Info(hashedValue, null, hash, salt);
	}

	public static SSHA256Info createByUnhashedValue(String unhashedValue)
	{
		byte[] salt = generateSalt();
		byte[] hash = createMessageDigest("SHA-256", salt, unhashedValue.getBytes());

		// Digest comes first and salt second, the order createByHashedValue splits on.
		byte[] hashAndHash = ArrayUtils.addAll(hash, salt);

		String hashedValue = String.format("{%s}%s", HashAlgorithmType.SSHA256.stringValue(),
				new String(Base64.encodeBase64(hashAndHash)));

		return new SSHA256Info(hashedValue, unhashedValue, hash, salt);
	}

	private static byte[] generateSalt()
	{
		byte[] saltBytes = new byte[DEFAULT_SALT_LENGTH];
		random.nextBytes(saltBytes);
		return saltBytes;
	}

	@Override
	public boolean verify(String unhashedValue)
	{
		// The stored salt, not a new one, is used so that the correct password reproduces the
		// stored digest.
		byte[] hashedPassword = createMessageDigest("SHA-256", salt, unhashedValue.getBytes());

		return Arrays.equals(hash, hashedPassword);
	}
}
