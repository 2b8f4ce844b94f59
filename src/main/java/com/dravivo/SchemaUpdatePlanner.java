/*
 * Builds an UpdatePlan in one of two phases. SchemaDiffer first adds any schema upgrade commands.
 * If it added some, the plan is an upgrade that commits after each command, and model changes are
 * not planned in that pass. Otherwise stored versions below 3.0 are rejected and ModelSyncer
 * supplies the model changes. If any exist, a version insert is appended when no version is
 * stored, or a version and sync-date update when one is.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.Date;
import java.util.List;

/**
 * Plans the commands that bring the database schema up to date.
 */
public class SchemaUpdatePlanner {

    private final ModelSyncer modelSyncer;
    private final SchemaDiffer schemaDiffer;
    private final QueryRenderer queryRenderer;
    private final JdbcDataStore dataStore;

    public SchemaUpdatePlanner(JdbcDataStore dataStore) {
        this.modelSyncer = new ModelSyncer(dataStore);
        this.schemaDiffer = new SchemaDiffer(dataStore);
        this.queryRenderer = dataStore.getQueryRenderer();
        this.dataStore = dataStore;
    }

    public UpdatePlan plan() {
        List<SqlCommand> commands = Lists.newArrayList();
        boolean commitAfter = false;
        SchemaSnapshot schema = schemaDiffer.synchronize(commands);
        int phase;
        // An empty list after synchronize means no upgrade is pending, so model changes can be
        // planned.
        if (commands.size() == 0) {
            if (schema.getSchemaFrom() != null && schema.getSchemaFrom().compareWith(QualifiedName.parse("3.0")) < 0) {
                throw new DravivoRuntimeException("Unsupported database version '" + schema.getSchemaFrom() + "'");
            }
            commands.addAll(modelSyncer.buildChanges(schema));
            phase = UpdatePlan.PHASE_CREATE;
            if (commands.size() > 0) {
                ModelSqlWriter writer = new ModelSqlWriter(dataStore);
                if (schema.getSchemaFrom() == null) {
                    writer.insertVersion(commands, ConnectionBus.VERSION, new Date(), ConnectionBusMigration.VERSION);
                } else {
                    writer.updateVersionAndSyncDate(commands, ConnectionBus.VERSION, new Date());
                }
            }
        } else {
            phase = UpdatePlan.PHASE_UPGRADE;
            commitAfter = true;
        }
        UpdatePlan plan = new UpdatePlan(commands, queryRenderer);
        plan.setPhase(phase);
        plan.setCommitAfterEach(commitAfter);
        plan.setSourceDescription(schema.getName());
        // The target version is the stored schema version read before any change, or null when
        // none was stored.
        plan.setTargetVersion(schema.getSchemaFrom());
        return plan;
    }
}
