package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * An event handler of an entity: the microflow that runs before or after a create, commit, delete
 * or rollback.
 */
public class ModelEntityEvent extends ModelElement {

    @ModelProperty(name = "Moment")
    private ModelActionMoment moment;

    @ModelProperty(name = "Event")
    private ModelEventType type;

    @ModelProperty(name = "Microflow")
    private String microflow;

    @ModelProperty(name = "RaiseErrorOnFalse")
    private boolean raiseErrorOnFalse;

    public ModelEntityEvent(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public ModelActionMoment getMoment() {
        return moment;
    }

    public ModelEventType getType() {
        return type;
    }

    public String getMicroflow() {
        return microflow;
    }

    public boolean getRaiseErrorOnFalse() {
        return raiseErrorOnFalse;
    }
}
