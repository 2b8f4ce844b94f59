package com.dravivo;

/**
 * Holds a microflow parameter name and its type as a string. Both can be changed after
 * construction.
 */
public class ParameterInfo {
	String name;
	String type;
	
	public ParameterInfo(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the type
	 */
	public final String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public final void setType(String type) {
		this.type = type;
	}
	
	

}
