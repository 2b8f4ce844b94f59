/*
 * Represents an unsalted MD5, SHA-1 or SHA-256 password hash, either parsed from a stored string
 * or computed from a plain value. Parsing reads the algorithm from a brace prefix or, when there
 * is none, from the decoded byte count, and keeps the raw digest bytes. Verification recomputes
 * the digest of a candidate with the same algorithm and an empty salt, then compares the byte
 * arrays.
 */
package com.dravivo.core.objectmanagement.member;

import com.google.common.collect.ImmutableMap;
import com.dravivo.core.conf.HashAlgorithmType;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Original hashed values are:
 * MD5:    {MD5}%s
 * SHA1:   {SHA}%s
 * SHA256: {SHA256}%s
 */
class NonSaltedHashInfo extends HashInfo
{
	/**
	 * Maps each supported algorithm type to the MessageDigest algorithm name passed to
	 * createMessageDigest.
	 */
	private static Map<HashAlgorithmType, String> typeToMD = ImmutableMap.of(
			HashAlgorithmType.MD5, "MD5",
			HashAlgorithmType.SHA, "SHA-1",
			HashAlgorithmType.SHA256, "SHA-256");
	
	private static final long serialVersionUID = 5653820585237485422L;
	public final byte[] hash;
	
	private NonSaltedHashInfo(HashAlgorithmType hashAlgorithmType, String hashedValue, String unhashedValue, byte[] hash)
	{
		super(hashAlgorithmType, hashedValue, unhashedValue);
		this.hash = hash;
	}
	
	public static NonSaltedHashInfo createByHashedValue(String hashedValue)
	{
		// The {SHA} check cannot match a {SHA256} value, because the character after SHA there is
		// 2, not a closing brace.
		if (hashedValue.startsWith("{MD5}"))
		{
			// substring(5) skips the five-character prefix; only the raw digest bytes are kept,
			// and the plain value stays null on every parse path.
			byte[] hash = Base64.decodeBase64(hashedValue.substring(5).getBytes());
			return new NonSaltedHashInfo(HashAlgorithmType.MD5, hashedValue, null, hash);
		}
		else if (hashedValue.startsWith("{SHA}"))
		{
			byte[] hash = Base64.decodeBase64(hashedValue.substring(5).getBytes());
			return new NonSaltedHashInfo(HashAlgorithmType.SHA, hashedValue, null, hash);
		}
		else if (hashedValue.startsWith("{SHA256}"))
		{
			byte[] hash = Base64.decodeBase64(hashedValue.substring(8).getBytes());
			return new NonSaltedHashInfo(HashAlgorithmType.SHA256, hashedValue, null, hash);
		}
		else
		{
			// Without a prefix the digest length decides: 16 bytes means MD5, 20 means SHA-1 and
			// 32 means SHA-256; any other length throws.
			byte[] hash = Base64.decodeBase64(hashedValue.getBytes());
			if (hash.length == 16)
			{
				return new NonSaltedHashInfo(HashAlgorithmType.MD5, hashedValue, null, hash);
			}
			if (hash.length == 20)
			{
				return new NonSaltedHashInfo(HashAlgorithmType.SHA, hashedValue, null, hash);
			}
			// Indeed the same value as with explicit hash prefix {SHA256}.
			if (hash.length == 32)
			{
				return new NonSaltedHashInfo(HashAlgorithmType.SHA256, hashedValue, null, hash);
			}
			else
			{
				throw new IllegalArgumentException("Hash Algorithm could not be determined from hashed value.");
			}
		}
	}
	
	public static NonSaltedHashInfo createByUnhashedValue(String unhashedValue, HashAlgorithmType hashAlgorithmType)
	{
		String digest = typeToMD.get(hashAlgorithmType);
		byte[] hash = createMessageDigest(digest, new byte[0],  unhashedValue.getBytes());
		// The stored form is the type's string value in braces followed by the Base64 of the
		// digest.
		String hashedValue = String.format("{%s}%s", hashAlgorithmType.stringValue(), new String(Base64.encodeBase64(hash)));
		return new NonSaltedHashInfo(hashAlgorithmType, hashedValue, unhashedValue, hash);
	}
	
	@Override
	public boolean verify(String unhashedValue)
	{
		String digest = typeToMD.get(hashAlgorithm);
		byte[] hash = createMessageDigest(digest, new byte[0], unhashedValue.getBytes());
		// Arrays.equals compares the whole recomputed digest with the stored one.
		return Arrays.equals(this.hash, hash);
	}
}
