package com.dravivo;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

public class UuidGenerator {

    private static final int BYTES_LENGTH = 16;
    private static final int HEX_LENGTH = 32;
    private static final int STRING_LENGTH = 36;
    private static final int FIRST_HYPHEN = 8;
    private static final int SECOND_HYPHEN = 13;
    private static final int THIRD_HYPHEN = 18;
    private static final int FOURTH_HYPHEN = 23;
    private static final short VERSION_BYTE_INDEX = 6;
    private static final short VARIANT_BYTE_INDEX = 8;
    private static final int SPARE_INDEX = 3;

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Builds a name-based UUID from a SHA-1 hash of the namespace bytes followed by the name
     * bytes, marked with version 3 bits although the hash is SHA-1.
     */
    public static UUID nameBasedUuid(String name, UUID namespaceUuid) {

        // getBytes uses the platform default charset, so a non-ASCII name can give different UUIDs
        // on different platforms.
        final byte[] valueBytes = name.getBytes();

        // Append the name to the namespace
        final byte[] data = new byte[BYTES_LENGTH + valueBytes.length];

        final byte[] namespaceBytes = uuidToBytes(namespaceUuid);
        System.arraycopy(namespaceBytes, 0, data, 0, BYTES_LENGTH);
        System.arraycopy(valueBytes, 0, data, BYTES_LENGTH, valueBytes.length);

        // SHA-1 hash of namespace and name
        byte[] hash = null;
        hash = DigestUtils.sha(data);


        // Return UUID based on above hash value
        final byte[] uuidBytes = new byte[BYTES_LENGTH];
        // Only the first 16 of the 20 SHA-1 bytes are used.
        System.arraycopy(hash, 0, uuidBytes, 0, BYTES_LENGTH);

        // Convert into a version 3 (name based) UUID
        uuidBytes[VERSION_BYTE_INDEX] &= 0x0f;     /* clear version        */
        uuidBytes[VERSION_BYTE_INDEX] |= 0x30;     /* set to version 3     */
        uuidBytes[VARIANT_BYTE_INDEX] &= 0x3f;      /* clear variant        */
        uuidBytes[VARIANT_BYTE_INDEX] |= 0x80;      /* set to IETF variant  */

        final StringBuilder hex = new StringBuilder(new String(bytesToHex(uuidBytes)));

        // bytesToHex always returns 32 characters for 16 bytes, so this padding never runs.
        while (hex.length() != HEX_LENGTH) {
            hex.insert(0, "0");
        }

        hex.ensureCapacity(STRING_LENGTH);
        // Hyphens are inserted from left to right, and each position accounts for the hyphens
        // already inserted, which gives the 8-4-4-4-12 layout.
        hex.insert(FIRST_HYPHEN, '-');
        hex.insert(SECOND_HYPHEN, '-');
        hex.insert(THIRD_HYPHEN, '-');
        hex.insert(FOURTH_HYPHEN, '-');
        return UUID.fromString(hex.toString());
    }

    private static byte[] uuidToBytes(UUID namespaceUuid) {
        String namespaceString = namespaceUuid.toString();
        namespaceString = namespaceString.toLowerCase();

        // Removing the hyphens leaves 32 hex digits, which decode to 16 bytes.
        final StringTokenizer tokens = new StringTokenizer(namespaceString, "-");
        final StringBuilder hexBased = new StringBuilder(HEX_LENGTH);
        String tokenString = null;

        while (tokens.hasMoreTokens()) {
            tokenString = tokens.nextToken();
            hexBased.append(tokenString);
        }

        return hexToBytes(hexBased.toString().toCharArray());
    }

    private static byte[] hexToBytes(char[] chars) {
        final int length = chars.length;

        // position of next letter for consumption
        int offset = 0;

        // Position in output string we are going to produce
        int outOffset = 0;

        // Every byte needs two hex digits, so the input length must be even.
        if ((length & 1) != 0) {
            throw new DravivoRuntimeException("Odd number of characters.");
        }

        final byte[] out = new byte[length >> 1];
        int f;

        while (offset < length) {
            // get next hex digit and convert to value
            f = hexDigitValue(chars[offset], offset) << 4;
            offset++;

            // add next hex digit.
            f = f | hexDigitValue(chars[offset], offset);
            offset++;

            // crunch the two hex digits into one byte.
            out[outOffset] = (byte) (f & 0xFF);
            outOffset++;
        }
        return out;
    }

    private static int hexDigitValue(char c, int offset) {

        int r = Character.digit(c, 16);

        if (r == -1) {
            throw new DravivoRuntimeException("Illegal hexadecimal character " + c +
                    " at index " + offset);
        }
        return r;
    }

    private static char[] bytesToHex(byte[] data) {
        final int len = data.length;
        // Each byte becomes two lowercase hex digits, high nibble first. For example, 0x3c becomes
        // "3c".
        final char[] out = new char[len << 1];

        for (int i = 0, j = 0; i < len; i++) {
            out[j++] = HEX_DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = HEX_DIGITS[0x0F & data[i]];
        }
        return out;
    }
}
