package com.dravivo;

import com.dravivo.model.projects.ModelProject;
import com.dravivo.modelstorage.ModelElement;

/**
 * Bottom of the state stack; it receives the fully parsed root element.
 */
class RootState extends ParseState {

    private ModelProject project;

    public RootState(ModelBsonCallback reader) {
        super(reader);
    }

    @Override
    public void startRootObject() {
        // parse the root document as an element under a placeholder key without a parent
        getReader().enterInitState("Dummy", null);
    }

    @Override
    public void putElement(String key, ModelElement element) {
        // cache the child of the root element, which is expected to be a model project
        if (element instanceof ModelProject) {
            project = (ModelProject) element;
        }
    }

    public ModelProject getProject() {
        return project;
    }

}
