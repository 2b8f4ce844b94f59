package com.dravivo.util.uuid;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Name-based UUIDs within a namespace (RFC 4122, version 3): the same name in the same namespace
 * always gives the same UUID, so ids derived from a model GUID stay the same across restarts.
 */
public final class NameSpaceUUID {

	private NameSpaceUUID() {
	}

	public static UUID nameUUIDFromString(String name, UUID namespace) {
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buffer = ByteBuffer.allocate(16 + nameBytes.length);
		buffer.putLong(namespace.getMostSignificantBits());
		buffer.putLong(namespace.getLeastSignificantBits());
		buffer.put(nameBytes);
		return UUID.nameUUIDFromBytes(buffer.array());
	}
}
