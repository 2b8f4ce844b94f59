/*
 * Forwards each table change and its command list to the wrapped builder's association-link step.
 */
package com.dravivo;

import java.util.List;

public class UpgradeDelegate {
	private AssociationSqlBuilder delegate;


	public UpgradeDelegate(AssociationSqlBuilder delegate) {
		this.delegate = delegate;
	}

	protected void applyUpgrade(TableDiff tableChange, List<SqlCommand> list) {
		delegate.addAssociationLinks(tableChange, list);
	}
}
