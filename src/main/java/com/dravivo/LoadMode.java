/*
 * Selects whether the parse loads structure or contents.
 */
package com.dravivo;

/**
 * In STRUCTURE mode, BsonModelCallback.leaveObject records a PendingElement for each finished
 * object.
 */
public enum LoadMode {
	STRUCTURE,
	CONTENTS
}
