package com.dravivo;

import java.util.List;

/**
 * Wraps the target object and submits all data migration scripts to it when generated.
 */
public class ForwardingStep {

    /** target */
    private ListTarget _output;
    
    /**
     * Wrap the specified output as a target
     * @param output output to wrap
     */
    public ForwardingStep(ListTarget output) {
        // The output is kept as given and is used for every later call.
        _output = output;
    }
    
    /**
     * Passes the change and its statements to the wrapped target.
     * @param change change object with table differences and metadata source
     * @param preExisting statements to pass along
     */
    protected void addToTarget(EntityChange change, List<SqlStatement> preExisting) {
        // Statements are forwarded as they are, with no copying or filtering.
        _output.record(change, preExisting);
    }
}
