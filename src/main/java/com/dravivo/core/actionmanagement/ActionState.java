package com.dravivo.core.actionmanagement;

/**
 * States an action can be in.
 */
public enum ActionState {
	/**
	 * Each constant carries its own name as its string value.
	 */
	IDLE("IDLE"), RUNNING("RUNNING"), COMPLETED("COMPLETED"), ERROR("ERROR");
	
	/**
	 * The string is stored but never read.
	 */
	@SuppressWarnings("unused")
	private final String state;

	ActionState(String value) {
		this.state = value;
	}	
	
}
