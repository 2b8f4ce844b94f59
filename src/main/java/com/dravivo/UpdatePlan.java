/*
 * Bundles the planned commands with the phase, commit-after-each flag, dry-run flag, source
 * description, target version and the QueryRenderer that formats them as SQL text. The command
 * list is the one passed in, not a copy, so addCommands and clearCommands also change the caller's
 * list. Progress is read through the executor, which must be set with setExecutor before
 * getCurrentCommand can return anything but null.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.CurrentSQLCommand;

import java.util.Collection;
import java.util.List;

public class UpdatePlan {
	private final List<SqlCommand> commands;
	private ConnectionBusExecutor executor;
	private boolean dryRun;
	private String sourceDescription;
	private final QueryRenderer sqlBuilder;
	private QualifiedName targetVersion;
	private boolean commitAfterEach;
	private int phase;
	/**
	 * SchemaUpdatePlanner uses PHASE_CREATE for model changes and PHASE_UPGRADE for schema
	 * upgrades.
	 */
	public static final int PHASE_CREATE = 1;
	public static final int PHASE_UPGRADE = 3;

	public UpdatePlan(List<SqlCommand> commands, QueryRenderer sqlBuilder) {
		this.sqlBuilder = sqlBuilder;
		this.commands = commands;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public boolean isDryRun() {
		return dryRun;
	}

	public void setSourceDescription(String sourceDescription) {
		this.sourceDescription = sourceDescription;
	}

	public String getSourceDescription() {
		return this.sourceDescription;
	}

	public List<SqlCommand> getCommands() {
		return this.commands;
	}

	public UpdatePlan addCommands(Collection<SqlCommand> commands) {
		this.commands.addAll(commands);
		return this;
	}

	public UpdatePlan clearCommands() {
		this.commands.clear();
		return this;
	}

	/**
	 * Formatting is delegated to the renderer on each call, so the result reflects the current
	 * list.
	 */
	public List<String> getSqlStatements() {
		return this.sqlBuilder.formatStatements(commands);
	}

	public QualifiedName getTargetVersion() {
		return targetVersion;
	}

	public void setTargetVersion(QualifiedName targetVersion) {
		this.targetVersion = targetVersion;
	}

	public boolean isCommitAfterEach() {
		return commitAfterEach;
	}

	public void setCommitAfterEach(boolean commitAfterEach) {
		this.commitAfterEach = commitAfterEach;
	}

	public int getPhase() {
		return phase;
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	public void setExecutor(ConnectionBusExecutor executor) {
		this.executor = executor;
	}

	public CurrentSQLCommand getCurrentCommand() {
		return executor != null ? executor.getCurrentCommand() : null;
	}
}
