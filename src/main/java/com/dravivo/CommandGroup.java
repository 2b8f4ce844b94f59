/*
 * A named, mutable container of CommandNode children; nodes keep insertion order and getChildren
 * returns the live list, not a copy.
 */
package com.dravivo;

import com.google.common.collect.Lists;

import java.util.List;

public class CommandGroup implements CommandNode {

	private List<CommandNode> children = Lists.newArrayList();
	private String name;

	public CommandGroup(String name) {
		this.name = name;
	}

	@Override
	public void addChild(CommandNode node) {
		children.add(node);
	}

	public List<CommandNode> getChildren() {
		return children;
	}

	public String getName() {
		return name;
	}

}
