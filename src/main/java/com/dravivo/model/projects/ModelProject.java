/*
 * Root element of a loaded model: it holds the modules, the project-wide documents and version
 * strings. Documents are kept in one untyped list, and getDocument picks one by class, which is
 * how the project store finds the security and settings documents.
 */
package com.dravivo.model.projects;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * The root of the model: the modules and the project-wide documents (security, settings).
 */
public class ModelProject extends ModelElement {

    @ModelProperty(name = "Modules", elementType = ModelModule.class)
    private List<ModelModule> modules = Lists.newArrayList();

    /**
     * Holds elements of mixed kinds, so callers look them up by class through getDocument rather
     * than by position.
     */
    @ModelProperty(name = "ProjectDocuments", elementType = ModelElement.class)
    private List<ModelElement> projectDocuments = Lists.newArrayList();

    @ModelProperty(name = "ModelVersion")
    private String modelVersion;

    @ModelProperty(name = "RuntimeVersion")
    private String runtimeVersion;

    @ModelProperty(name = "SprintrProjectName")
    private String sprintrProjectName;

    public ModelProject(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public List<ModelModule> getModules() {
        return modules;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    public String getSprintrProjectName() {
        return sprintrProjectName;
    }

    /**
     * Returns the first project document of the given class, or null if the project has none.
     */
    public <T> T getDocument(Class<T> documentClass) {
        // Scans in list order, so if two documents share a class the earlier one wins, and an
        // instance of a subclass also matches its superclass.
        for (ModelElement document : projectDocuments) {
            if (documentClass.isInstance(document)) {
                return documentClass.cast(document);
            }
        }
        return null;
    }
}
