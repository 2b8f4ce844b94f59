/*
 * Bottom of the builder's state stack: a top-level document opens an init state with no container,
 * and when that root element is finished it is kept, if it is a ModelProject, for getProject to
 * return.
 */
package com.dravivo.modelstorage;

import com.dravivo.model.projects.ModelProject;

class InitialState extends ModelBuilderState {
    private ModelProject project;

    @java.lang.SuppressWarnings("all")
    public InitialState(final ModelBuilder builder) {
        super(builder);
    }

    @java.lang.Override
    public void objectStart() {
        getBuilder().enterInitObjectState("Dummy", null);
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void processElement(final String name, final ModelElement value) {
        if ((value instanceof ModelProject)) {
            project = ((ModelProject) value);
        }
    }

    @java.lang.SuppressWarnings("all")
    public ModelProject getProject() {
        return this.project;
    }
}
