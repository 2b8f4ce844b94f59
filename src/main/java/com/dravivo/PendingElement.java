/*
 * Pairs a parsed model element with the member names collected for it, stored in
 * BsonModelCallback's pending map.
 */
package com.dravivo;

import com.dravivo.modelstorage.ModelElement;

import java.util.Set;

class PendingElement {
	
	private final ModelElement element;
	private final Set<String> members;
	
	public PendingElement(ModelElement element, Set<String> members) {
		this.element = element;
		this.members = members;
	}
	
	public ModelElement getElement() {
		return element;
	}
	
	public Set<String> getMembers() {
		return members;
	}
}
