/*
 * Emits delete commands that remove rows tied to an object at each level of its association path,
 * walking from a node's parent up to the root. migrateObject adds the cross-table links first.
 * migrateAssociation then recurses over the parents, deleting primary key matches at each level.
 */
package com.dravivo;

import com.dravivo.core.component.LocalComponent;

import java.util.List;

/**
 * Builds the commands that migrate objects along the nodes of an
 * association path.
 * 
 */
public class ObjectMigrator
{
	private final AssociationSqlBuilder builder;
	private final LocalComponent component;

	public ObjectMigrator(LocalComponent component,
			AssociationSqlBuilder builder)
	{
		this.component = component;
		this.builder = builder;
	}

	protected void migrateObject(TableDiff tableChange, List<SqlCommand> result)
	{
		// Expects the source node to have a parent, since migrateAssociation reads the table of
		// the node it is given.
		PathNode tree = tableChange.getSourceNode();
		builder.addCrossTableLinks(tree, result);
		this.migrateAssociation(tree.getTable(), tree.getParent(), result);
	}

	protected void migrateAssociation(Table source, PathNode tree,
			List<SqlCommand> result)
	{
		Column primary = AssociationSqlBuilder.getSinglePrimaryKey(source);
		Column secondary = AssociationSqlBuilder
				.getSinglePrimaryKey(tree.getTable());

		result.add(new SqlCommand(builder.getQueryRenderer().renderDelete(
				component.core().createSystemContext(),
				AssociationSqlBuilder.buildPrimaryKeyMatch(primary,
						tree.getTable().getName(), secondary))));

		this.builder.addDeleteStatements(tree, primary, result);

		// Recursion stops at the root, so each ancestor is visited once, nearest first.
		if (tree.getParent() != null)
		{
			this.migrateAssociation(source, tree.getParent(), result);
		}
	}

}
