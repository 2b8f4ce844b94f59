/*
 * Holds one microflow's definition: its name, start object, flow objects, event pairs, concurrency
 * and security flags and descriptive texts. MicroflowExecution takes its start object and name
 * from here. Every field is fixed at construction except visited. The constructor keeps the given
 * lists as passed rather than copying them.
 */
package com.dravivo;

import java.util.List;
import java.util.UUID;

public class MicroflowDefinition {

	private final String name;
	private final FlowObject startObject;
	private final List<FlowObject> objects;
	private final List<StringPair> events;
	/**
	 * The only mutable field; equals and hashCode leave it out, so setting it does not change the
	 * hash of a definition stored in a hash set.
	 */
	private boolean visited;
	private final boolean concurrent;
	private final String documentation;
	private final String caption;
	private final String description;
	/**
	 * MicroflowExecution uses this to set the sudo flag on a context that is not already sudo.
	 */
	private final boolean secured;
	private final UUID id;


	public MicroflowDefinition(String name, FlowObject startObject,
			List<FlowObject> objects, List<StringPair> events, boolean concurrent, String documentation, String caption, String description, boolean secured, UUID id) {
		this.name = name;
		this.objects = objects;
		this.startObject = startObject;
		this.events = events;
		this.concurrent = concurrent;
		this.documentation = documentation;
		this.caption = caption;
		this.description = description;
		this.secured = secured;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public FlowObject getStartObject() {
		return startObject;
	}

	public List<FlowObject> getObjects() {
		return objects;
	}

	public List<StringPair> getEvents() {
		return events;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean bl) {
		this.visited = bl;
	}

	public boolean isConcurrent() {
		return this.concurrent;
	}

	public String getDocumentation() {
		return documentation;
	}

	public String getCaption() {
		return caption;
	}
	
	public String getDescription() {
		return description;
	}
	
	public boolean isSecured() {
		return this.secured;
	}

	/**
	 * Combines concurrent, documentation, events, objects, name, description, startObject and
	 * caption with the usual 31 multiplier. concurrent contributes 1231 or 1237, as
	 * Boolean.hashCode does. secured, visited and id are not included, which matches equals.
	 */
	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + (concurrent ? 1231 : 1237);
		result = prime * result
				+ ((documentation == null) ? 0 : documentation.hashCode());
		result = prime * result + ((events == null) ? 0 : events.hashCode());
		result = prime * result + ((objects == null) ? 0 : objects.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result
				+ ((startObject == null) ? 0 : startObject.hashCode());
		result = prime * result + ((caption == null) ? 0 : caption.hashCode());
		return result;
	}

	/**
	 * Two definitions are equal when they have the same class and the same values in the fields
	 * hashed above, with null matching only null. startObject and the objects list rely on
	 * FlowObject.equals, which the shown flow object classes do not override, so those compare by
	 * identity.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MicroflowDefinition other = (MicroflowDefinition) obj;
		if (concurrent != other.concurrent)
			return false;
		if (documentation == null) {
			if (other.documentation != null)
				return false;
		} else if (!documentation.equals(other.documentation))
			return false;
		if (events == null) {
			if (other.events != null)
				return false;
		} else if (!events.equals(other.events))
			return false;
		if (objects == null) {
			if (other.objects != null)
				return false;
		} else if (!objects.equals(other.objects))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (startObject == null) {
			if (other.startObject != null)
				return false;
		} else if (!startObject.equals(other.startObject))
			return false;
		if (caption == null) {
			if (other.caption != null)
				return false;
		} else if (!caption.equals(other.caption))
			return false;
		return true;
	}

	public UUID getId() {
		return id;
	}
	
}
