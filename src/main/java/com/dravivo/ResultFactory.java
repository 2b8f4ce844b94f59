/*
 * Singleton factory in the Scala object style, whose static MODULE$ is set by the private
 * constructor. It builds an upgrade-phase UpdatePlan for a connection manager's database and marks
 * the plan as a dry run when no database exists yet.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusNoDBExistRuntimeException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

public final class ResultFactory {
    public static ResultFactory MODULE$;

    static {
        // The constructor assigns itself to MODULE$, so the new instance needs no assignment here.
        new ResultFactory();
    }

    private ResultFactory() {
        MODULE$ = this;
    }

    public UpdatePlan createResult(ConnectionManager manager) {
        ArrayList content = Lists.newArrayList();

        // Create plan
        Database database = manager.getDatabase();
        UpdatePlan plan = new UpdatePlan(content, database.getQueryRenderer());
        plan.setPhase(UpdatePlan.PHASE_UPGRADE);
        // The source description is taken from the settings' database name.
        plan.setSourceDescription(database.getSettings().getDatabaseName());

        SqlNameMapper mapper = SqlNameMapper.create(database.getSettings().getType());
        new SystemSchema(mapper);

        // Without an existing database the plan can only be a dry run
        try {
            // The connection is opened only as an existence probe and is closed at once. A missing
            // database is signalled by ConnectionBusNoDBExistRuntimeException, while SQL errors
            // are wrapped as ConnectionBusRuntimeException.
            Connection connection = manager.openConnection(mapper);
            if (connection != null)
                connection.close();
        } catch (ConnectionBusNoDBExistRuntimeException e) {
            plan.setDryRun(true);
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }

        return plan;
    }
}
