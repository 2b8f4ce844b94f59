/*
 * Both steps read the diff's source and target path nodes, edit the in-memory link table and
 * append commands, using the owner's static key helpers and its renderer. Inserting links adds the
 * root's system columns to the link table, fills them, then deletes rows linked through the
 * source's ancestors; deleting links writes owner rows up the target chain and then drops those
 * system columns again.
 */
package com.dravivo;

import java.util.List;

/**
 * Holds the super-entity-changed steps of AssociationSqlBuilder, for inserting and deleting links.
 */
public class ReferenceLinkBuilder
{
	private final AssociationSqlBuilder owner;
	
	public ReferenceLinkBuilder(AssociationSqlBuilder owner)
	{
		this.owner = owner;
	}

	/**
	 * The system columns are copied only when the target is not referenced by an ancestor, but the
	 * chain delete runs in both cases. Each copied column is added to the table model and its ADD
	 * command is appended before addCrossTableLinks appends the UPDATEs that fill it, so the
	 * columns exist when those updates run.
	 */
	public void addInsertLinks(DdlDialect dialect, TableDiff ref, List<SqlCommand> commands)
	{
		PathNode pathNode = ref.getSourceNode();
		if (!AssociationSqlBuilder.isReferencedByAncestor(ref)) {
			PathNode rootNode = pathNode.getRoot();
			Table linkTable = pathNode.getTable();
			Table rootTable = rootNode.getTable();
			Column systemChangedBy = rootTable.
					getSystemChangedByColumn();
			Column linkSysChangedBy = null;
			if (systemChangedBy != null) {
				linkSysChangedBy = systemChangedBy.copy();
				linkSysChangedBy.setTable(linkTable);
				linkTable.addColumn(linkSysChangedBy);
				dialect.renderAddColumn(commands, linkSysChangedBy);
			}

			Column systemOwner = rootTable.
					getSystemOwnerColumn();
			Column linkSysOwner = null;
			if (systemOwner != null) {
				linkSysOwner = systemOwner.copy();
				linkSysOwner.setTable(linkTable);
				linkTable.addColumn(linkSysOwner);
				dialect.renderAddColumn(commands, linkSysOwner);
			}

			Column changed = rootTable.
					getLastChangedColumn();
			Column linkChanged = null;
			if (changed != null) {
				linkChanged = changed.copy();
				linkChanged.setTable(linkTable);
				linkTable.addColumn(linkChanged);
				dialect.renderAddColumn(commands, linkChanged);
			}

			Column created = rootTable.
					getCreatedColumn();
			Column linkCreated = null;
			if (created != null) {
				linkCreated = created.copy();
				linkCreated.setTable(linkTable);
				linkTable.addColumn(linkCreated);
				dialect.renderAddColumn(commands, linkCreated);
			}

			this.owner.addCrossTableLinks(pathNode, commands);
		}
		addTableChain(pathNode.getTable(), pathNode.getParent(),
				ref.getTargetNode(), commands);
	}

	/**
	 * Link rows are written before the system columns are dropped, so inserts that may copy those
	 * columns from the source table come earlier in the command list than the DROP commands.
	 */
	public void addDeleteLinks(DdlDialect dialect, TableDiff ref, List<SqlCommand> commands)
	{
		if (AssociationSqlBuilder.isReferencedByAncestor(ref))
			addOwnerChain(commands, ref);
		else {
			this.owner.addAssociationLinks(ref, commands);
		}

		Table linkTable = ref.getSource();
		Column linkSysChangedBy = linkTable.
				getSystemChangedByColumn();
		if (linkSysChangedBy != null) {
			linkTable.removeColumn(linkSysChangedBy);
			dialect.renderDropColumn(commands, linkSysChangedBy);
		}
		Column linkSysOwner = linkTable.
				getSystemOwnerColumn();
		if (linkSysOwner != null) {
			linkTable.removeColumn(linkSysOwner);
			dialect.renderDropColumn(commands, linkSysOwner);
		}
		Column linkChanged = linkTable.
				getLastChangedColumn();
		if (linkChanged != null) {
			linkTable.removeColumn(linkChanged);
			dialect.renderDropColumn(commands, linkChanged);
		}
		Column linkCreated = linkTable.
				getCreatedColumn();
		if (linkCreated != null) {
			linkTable.removeColumn(linkCreated);
			dialect.renderDropColumn(commands, linkCreated);
		}
	}

	/**
	 * Recursively walks from pathNode to the root; for each table it deletes rows whose key
	 * matches a link-table key, then clears or deletes rows that reference them through that
	 * node's indexes. It stops, without deleting, at the first table also found among the target
	 * node's ancestors.
	 */
	private void addTableChain(Table linkTable, PathNode pathNode, PathNode ancestorNode, List<SqlCommand> commands) {
		if (AssociationSqlBuilder.isTableInChain(pathNode.getTable()
				.getName(), ancestorNode)) {
			return;
		}
		Column childKeyColumn = AssociationSqlBuilder.getSinglePrimaryKey(linkTable);
		Column targetKeyColumn = AssociationSqlBuilder.getSinglePrimaryKey(pathNode
				.getTable());

		commands.add(new SqlCommand(this.owner.getQueryRenderer().renderDelete(this.owner.getComponent()
			.createSystemContext(), AssociationSqlBuilder.buildPrimaryKeyMatch(childKeyColumn, pathNode.getTable().getName(), targetKeyColumn))));

		this.owner.addDeleteStatements(pathNode, childKeyColumn, commands);

		if (pathNode.getParent() != null)
			addTableChain(linkTable, pathNode.getParent(), ancestorNode, commands);
	}

	/**
	 * Inserts owner rows into each target ancestor, the root included, up to but not including the
	 * first one whose table is also an ancestor of the source node.
	 */
	private void addOwnerChain(List<SqlCommand> commands, TableDiff ref)
	{
		PathNode pathNode = ref.getSourceNode();
		Column primaryKey = 
				AssociationSqlBuilder.getSinglePrimaryKey(ref
						.getSource());

		String ownerColumn = this.owner.getNameMapper().getOwnerColumnName();
		Column associationOwner = ref
				.getTarget().getColumn(ownerColumn);

		PathNode currentNode = ref.getTargetNode();
		while (currentNode.getParent() != null) {
			currentNode = currentNode.getParent();
			if (AssociationSqlBuilder.isTableInChain(currentNode
					.getTable().getName(), pathNode)) {
				break;
			}

			String targetPrimaryKey = 
					AssociationSqlBuilder.getSinglePrimaryKey(
							currentNode.getTable()).getName();

			if (associationOwner != null) {
				this.owner.addUpdateLink(commands, ref.getSource(), primaryKey,
						new SelectColumn(ownerColumn), currentNode
								.getTable(), targetPrimaryKey);
			} else
				this.owner.addUpdateLink(commands, ref.getSource(), primaryKey,
						new StringLiteral(pathNode.getName()), currentNode
								.getTable(), targetPrimaryKey);
		}
	}
}
