package com.dravivo;

/**
 * Supplies the further rows of a paged table: each call appends at most the given number of rows
 * to the table it serves.
 */
public interface ChunkSource {

	void fetchChunk(int size);

	/**
	 * Called once no further rows are wanted or available.
	 */
	void finish();
}
