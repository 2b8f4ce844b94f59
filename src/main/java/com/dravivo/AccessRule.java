package com.dravivo;

import java.util.Set;
import java.util.UUID;

/**
 * Holds a set of id groups and the target.
 */
public class AccessRule
{
	private ConditionExpression target;
	private Set<Set<UUID>> idGroups;
		
	/**
	 * Both values are kept as given. The id group set is not copied.
	 */
	public AccessRule(Set<Set<UUID>> idGroups, ConditionExpression target)
	{
		this.idGroups = idGroups;
		this.target = target;
	}

	public final ConditionExpression getCondition() {
		return target;
	}

	public final Set<Set<UUID>> getIdGroups() {
		return idGroups;
	}
}
