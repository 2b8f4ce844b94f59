/*
 * Appends SQL for an association link and for every link chained after it to a caller's list: the
 * first link goes through ListTarget.addLink, and each further link goes through
 * createAssociationChain.
 */
package com.dravivo;

import com.dravivo.core.component.LocalComponent;

import java.util.List;

public class AssociationMigrator {
	private final ListTarget helper;
	private final LocalComponent component;

	public AssociationMigrator(LocalComponent component, ListTarget helper) {
		this.component = component;
		this.helper = helper;
	}

	protected void createAssociation(EntityChange ce,
			List<SqlStatement> list) {
		AssociationLink link = ce.getAssociationLink();
		helper.addLink(link, list);
		if (link.getNext() != null) {
			createAssociationChain(link.getTable(), link.getNext(), list);
		}
	}

	/**
	 * Recurses along getNext with the owner fixed. Each chained link gets an insert query built
	 * from the owner's id column, the link table's name and that table's id column, rendered with
	 * a system context, followed by its link column.
	 */
	protected void createAssociationChain(Table owner, AssociationLink link,
			List<SqlStatement> list) {
		Column idColumn = ListTarget.idColumnOf(owner);
		Column columnToInsert = ListTarget.idColumnOf(link.getTable());
		list.add(new SqlStatement(helper.getRenderer().render(component.core().createSystemContext(),
				ListTarget.buildInsertQuery(idColumn, link.getTable().getName(), columnToInsert))));
		helper.addLinkColumn(link, idColumn, list);
		if (link.getNext() != null) {
			createAssociationChain(owner, link.getNext(), list);
		}
	}
}
