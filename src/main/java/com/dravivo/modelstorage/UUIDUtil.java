/*
 * Builds a UUID from 16 bytes whose first three groups are stored low byte first. Bytes 01 to 08
 * in order give msb 0x0403020106050807, while bytes 8 to 15 form lsb unchanged.
 */
package com.dravivo.modelstorage;

import java.util.UUID;

public class UUIDUtil {
    @SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
    public static UUID createUUIDFromByteArray(byte[] b) {
        long msb = 0;
        long lsb = 0;
        assert b.length == 16;
        // The first three groups are stored with their bytes in reversed order
        for (int i = 3; i >= 0; i--) {
            msb = (msb << 8) | (b[i] & 0xff);
        }
        for (int i = 5; i >= 4; i--) {
            msb = (msb << 8) | (b[i] & 0xff);
        }
        for (int i = 7; i >= 6; i--) {
            msb = (msb << 8) | (b[i] & 0xff);
        }
        for (int i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (b[i] & 0xff);
        }
        return new UUID(msb, lsb);

    }
}
