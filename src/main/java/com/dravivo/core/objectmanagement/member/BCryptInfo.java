/*
 * Creates and checks bcrypt password hashes, stored as the BCRYPT algorithm tag in braces followed
 * by the bcrypt string.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.conf.HashAlgorithmType;

import org.mindrot.jbcrypt.BCrypt;

class BCryptInfo extends HashInfo {
	private static final long	serialVersionUID	= 7509620282476647854L;
	private static final int	BCRYPT_SALT_ROUNDS	= 10;

	private BCryptInfo(String hashedValue, String unhashedValue) {
		super(HashAlgorithmType.BCRYPT, hashedValue, unhashedValue);
	}

	@Override
	public boolean verify(String candidate) {
		// substring(8) drops the eight-character "{BCrypt}" prefix, so checkpw gets the bare
		// bcrypt string, which carries its own salt and cost.
		return BCrypt.checkpw(candidate, hashedValue.substring(8));
	}

	public static BCryptInfo createByHashedValue(String hashedValue){
		return new BCryptInfo(hashedValue, null);
	}

	public static BCryptInfo createByUnhashedValue(String unhashedValue){
		// hashpw returns the full hash string with the generated salt embedded; 10 log rounds
		// means 2^10 key-expansion rounds.
		String salt = BCrypt.hashpw(unhashedValue, BCrypt.gensalt(BCRYPT_SALT_ROUNDS));
		String store = String.format("{%s}%s", HashAlgorithmType.BCRYPT.stringValue(), salt);
		return new BCryptInfo(store, unhashedValue);
	}

}
