package com.dravivo;

import java.util.Set;
import java.util.UUID;

/**
 * Holds a set of id groups and the target.
 */
public class AccessRule
{
	private Reference2 target;
	private Set<Set<UUID>> idGroups;
		
	/**
	 * Both values are kept as given. The id group set is not copied.
	 */
	public AccessRule(Set<Set<UUID>> idGroups, Reference2 target)
	{
		this.idGroups = idGroups;
		this.target = target;
	}

	public final Reference2 getCondition() {
		return target;
	}

	public final Set<Set<UUID>> getIdGroups() {
		return idGroups;
	}
}
