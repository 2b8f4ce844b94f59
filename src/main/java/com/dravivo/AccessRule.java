/*
 * Pairs a set of id groups with a condition expression; both are kept exactly as passed to the
 * constructor and the getters return those same references.
 */
package com.dravivo;

import java.util.Set;
import java.util.UUID;

/**
 * Holds a set of id groups and the condition.
 */
public class AccessRule
{
	private ConditionExpression condition;
	private Set<Set<UUID>> idGroups;
		
	public AccessRule(Set<Set<UUID>> idGroups, ConditionExpression condition)
	{
		this.idGroups = idGroups;
		this.condition = condition;
	}

	public final ConditionExpression getCondition() {
		return condition;
	}

	public final Set<Set<UUID>> getIdGroups() {
		return idGroups;
	}
}
