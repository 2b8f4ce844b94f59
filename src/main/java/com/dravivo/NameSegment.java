/*
 * Mutable working record for one separator-delimited piece of a name being abbreviated.
 */
package com.dravivo;

class NameSegment {

	public String text;
	public int index;
	public float idealLength;
	public int allowedLength;
	public int originalLength;

}
