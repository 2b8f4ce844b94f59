package com.dravivo.util.paths;

/**
 * Representation of a step in a {@link MetaObjectPath}. It is composed of the names of the association and meta object
 * taking the step.
 * 
 */
public class MetaObjectPathStep {

    private final String associationName;
    /**
     * The meta object this step reaches through its association.
     */
    private final String metaObjectName;

    public MetaObjectPathStep(String associationName, String metaObjectName) {
        this.associationName = associationName;
        this.metaObjectName = metaObjectName;
    }

    public String getAssociationName() {
        return associationName;
    }

    public String getMetaObjectName() {
        return metaObjectName;
    }
}
