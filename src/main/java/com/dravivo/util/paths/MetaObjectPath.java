/*
 * Parses the part of a path that comes before the attribute. The segment before the first slash is
 * the start meta object; the rest is the steps path, read in pairs of association name and meta
 * object name. The getters derive association and end names from the last slash of the steps path.
 * Equality and hashing use only the start name and the steps path.
 */
package com.dravivo.util.paths;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the path in terms of meta objects associated with an attribute. eg. Identifiable in
 * Identifiable/Module.OtherIdentifiable/MyFirstModule.thisAttribute
 * 
 */
public class MetaObjectPath {

    private final String startMetaObjectName;
    private final List<MetaObjectPathStep> steps;
    private final String stepsPath;

    public MetaObjectPath(String metaObjectPath) {
        // Example: "Start/Assoc/Target" gives start "Start" and steps path "Assoc/Target". "Start"
        // alone gives an empty steps path and no steps.
        this.startMetaObjectName = StringUtils.substringBefore(metaObjectPath, "/");
        this.stepsPath = StringUtils.substringAfter(metaObjectPath, "/");
        List<String> pathParts = !"".equals(stepsPath) ? Lists.newArrayList(stepsPath.split("/"))
                : new ArrayList<String>();
        steps = !"".equals(stepsPath) ? getMetaObjectPathSteps(pathParts) : new ArrayList<MetaObjectPathStep>();
    }

    private List<MetaObjectPathStep> getMetaObjectPathSteps(List<String> pathParts) {
        // pairs of (association name, meta object name)
        return Lists.transform(Lists.partition(pathParts, 2), new Function<List<String>, MetaObjectPathStep>() {
            @Override
            public MetaObjectPathStep apply(List<String> pathPartsList) {
                return new MetaObjectPathStep(pathPartsList.get(0), pathPartsList.get(1));
            }
        });
    }

    public String getStartMetaObjectName() {
        return startMetaObjectName;
    }


    public List<MetaObjectPathStep> getSteps() {
        return steps;
    }

    public String getStepsPath() {
        return stepsPath;
    }

    public String getAssociationPath() {
        // This is the text before the last slash, e.g. "Assoc" for "Assoc/Target". A steps path
        // with no slash is returned whole.
        return StringUtils.substringBeforeLast(stepsPath, "/");
    }

    public boolean isReferencePath() {
        return steps.size() > 0;
    }

    public String getAllButEndMetaObjectName() {
        return startMetaObjectName + "/" + StringUtils.substringBeforeLast(stepsPath, "/");
    }

    public String getEndMetaObjectName() {
        // For example "Target". The result is empty when the steps path has no slash.
        return StringUtils.substringAfterLast(stepsPath, "/");
    }

    public String getPathWithoutStartMetaObject() {
        // Falls back to the start name when there are no steps.
        return !"".equals(stepsPath) ? stepsPath : startMetaObjectName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((startMetaObjectName == null) ? 0 : startMetaObjectName.hashCode());
        result = prime * result + ((stepsPath == null) ? 0 : stepsPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MetaObjectPath other = (MetaObjectPath) obj;
        if (startMetaObjectName == null) {
            if (other.startMetaObjectName != null) {
                return false;
            }
        } else if (!startMetaObjectName.equals(other.startMetaObjectName)) {
            return false;
        }
        if (stepsPath == null) {
            if (other.stepsPath != null) {
                return false;
            }
        } else if (!stepsPath.equals(other.stepsPath)) {
            return false;
        }
        return true;
    }


    @Override
    public String toString() {
        // Leaves out the slash when there are no steps.
        return "".equals(stepsPath) ? startMetaObjectName : startMetaObjectName + "/" + stepsPath;
    }

}
