/*
 * Collects the outcome of checking one object's rights. The outcome is a plain grant flag,
 * conditions that are ORed when turned into a single condition, the ids of the rights behind them,
 * and per-object XPath results. joinCount counts per-type joined constraints so that callers can
 * detect a full hierarchy grant. Any ordinary constraint sets it to -1, which blocks that
 * shortcut.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.CompoundCondition.BooleanOperator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AccessResult {
	/**
	 * Set only by the constructor. An unrestricted result starts granted and records no
	 * constraints.
	 */
	private boolean unrestricted;
	private boolean granted;
	private List<ConditionExpression> constraints;
	private int joinCount;
	
	private final List<ObjectAccessResult> objectResults;

	private Set<UUID> memberIds;
	
	public AccessResult(boolean unrestricted) {
		memberIds = new HashSet<UUID>();
		
		if (unrestricted) {
			this.unrestricted = true;
			this.granted = true;
		}
		objectResults = new ArrayList<ObjectAccessResult>();
	}
	
	/**
	 * True when granted, or when at least one constraint was recorded.
	 */
	public final boolean hasAccess() {
		return granted || constraints != null; 
	}
	
	public final void setGranted(boolean granted) {
		this.granted = granted;
	}

	public final boolean hasConstraints()
	{
		return constraints != null;
	}

	/**
	 * Returns null with no constraints, AND(c) with one, and AND(OR(c1, ..., cn)) with several.
	 */
	public final CompoundCondition toCondition() {
		if (constraints == null)
			return null;
		
		CompoundCondition result = new CompoundCondition(BooleanOperator.AND);
		if (constraints != null && constraints.size() > 0) {
			if (constraints.size() == 1)
				result.add(constraints.get(0));
			else {
				CompoundCondition orCondition = new CompoundCondition(BooleanOperator.OR);
				for (ConditionExpression condition : constraints) {
					orCondition.add(condition);
				}
				result.add(orCondition);
			}
		}
		
		return result;
	}
	
	public final void addMembers(List<MetaObjectAccess> rights) {
		if (rights != null) {
			for (MetaObjectAccess right : rights) {
				memberIds.add(right.getId());
			}
		}
	}
	
	public final void addConstraint(List<MetaObjectAccess> rights, ConditionExpression condition) {
		// Sets -1 before the unrestricted check, so the count changes even for unrestricted
		// results.
		joinCount = -1;
		
		if (unrestricted)
			return;
		
		if (constraints == null)
			constraints = new ArrayList<ConditionExpression>();
		constraints.add(condition);
		if (rights != null) {
			for (MetaObjectAccess right : rights) {
				memberIds.add(right.getId());
			}
		}
	}
	
	public final void addJoinedConstraint(List<MetaObjectAccess> rights, ConditionExpression condition) {
		// Once -1 is set, the count stays at -1.
		if (joinCount != -1)
			joinCount++;
		
		if (unrestricted)
			return;
		
		if (constraints == null)
			constraints = new ArrayList<ConditionExpression>();
		constraints.add(condition);
		if (rights != null) {
			for (MetaObjectAccess right : rights) {
				memberIds.add(right.getId());
			}
		}
	}
	
	
	public final void clearConstraints() {
		constraints = null;
	}

	public int getJoinCount() {
		return joinCount;
	}

	public void addObjectResult( ObjectAccessResult result ) {
		this.objectResults.add( result );
	}

	public List<ObjectAccessResult> getObjectResults() {
		return this.objectResults;
	}

	public final Set<UUID> getMemberIds()
	{
		return memberIds;
	}
}
