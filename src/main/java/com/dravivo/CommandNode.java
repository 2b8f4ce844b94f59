/*
 * Common contract for command tree nodes that accept child nodes.
 */
package com.dravivo;

public interface CommandNode {
	public abstract void addChild(CommandNode node);
}
