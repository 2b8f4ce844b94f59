/*
 * Builds the full lookup from model-file type names to model classes. It fills a new HashMap with
 * 37 entries of its own, merges in the entries from MicroflowsModelClassMap and
 * DataStorageModelClassMap, and returns the result as unmodifiable. Each call rebuilds everything,
 * including a fresh call to each of the other two maps, so a caller can fetch the result once and
 * keep it. The merge uses putAll into the same map, so the order of merging decides which class
 * wins if two sources share a key.
 */
package com.dravivo.model;

import com.dravivo.model.constants.ModelConstant;
import com.dravivo.model.domainmodels.ModelAccessRule;
import com.dravivo.model.domainmodels.ModelAssociation;
import com.dravivo.model.domainmodels.ModelAttribute;
import com.dravivo.model.domainmodels.ModelCalculatedValue;
import com.dravivo.model.domainmodels.ModelCrossAssociation;
import com.dravivo.model.domainmodels.ModelDeleteBehavior;
import com.dravivo.model.domainmodels.ModelDomainModel;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelEntityEvent;
import com.dravivo.model.domainmodels.ModelEntityIndex;
import com.dravivo.model.domainmodels.ModelEqualsToRuleInfo;
import com.dravivo.model.domainmodels.ModelGeneralization;
import com.dravivo.model.domainmodels.ModelMaxLengthRuleInfo;
import com.dravivo.model.domainmodels.ModelMemberAccess;
import com.dravivo.model.domainmodels.ModelNoGeneralization;
import com.dravivo.model.domainmodels.ModelRangeRuleInfo;
import com.dravivo.model.domainmodels.ModelRegExRuleInfo;
import com.dravivo.model.domainmodels.ModelRequiredRuleInfo;
import com.dravivo.model.domainmodels.ModelStoredValue;
import com.dravivo.model.domainmodels.ModelUniqueRuleInfo;
import com.dravivo.model.domainmodels.ModelValidationRule;
import com.dravivo.model.enumerations.ModelEnumeration;
import com.dravivo.model.enumerations.ModelEnumerationValue;
import com.dravivo.model.images.ModelImage;
import com.dravivo.model.images.ModelImageCollection;
import com.dravivo.model.projects.ModelModule;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.regularexpressions.ModelRegularExpression;
import com.dravivo.model.scheduledevents.ModelScheduledEvent;
import com.dravivo.model.security.ModelPasswordPolicySettings;
import com.dravivo.model.security.ModelProjectSecurity;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.model.settings.ModelModelSettings;
import com.dravivo.model.settings.ModelProjectSettings;
import com.dravivo.model.texts.ModelLanguage;
import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The model classes by the type name they have in the model file ("Unit$Type"), for the model
 * class registry. The microflow and Java action classes come from MicroflowsModelClassMap, the data
 * set classes from DataStorageModelClassMap.
 */
public final class ModelClassMap {

    /**
     * Private and empty: the class only offers its static method and is never instantiated.
     */
    private ModelClassMap() {
    }

    /**
     * Returns the combined read-only map; a type name that neither this class nor the two merged
     * maps lists yields null from get.
     */
    public static Map<String, Class<? extends ModelElement>> classes() {
        // This must be a mutable map of its own, not one of the unmodifiable results of the other
        // two classes, because it receives their entries below.
        Map<String, Class<? extends ModelElement>> classes = new HashMap<>();
        // Keys take the form "Unit$Type": for example, "Constants$Constant" maps to
        // ModelConstant.class, whose Type property holds the constant's data type.
        classes.put("Constants$Constant", ModelConstant.class);
        classes.put("DomainModels$AccessRule", ModelAccessRule.class);
        classes.put("DomainModels$Association", ModelAssociation.class);
        classes.put("DomainModels$Attribute", ModelAttribute.class);
        classes.put("DomainModels$CalculatedValue", ModelCalculatedValue.class);
        classes.put("DomainModels$CrossAssociation", ModelCrossAssociation.class);
        classes.put("DomainModels$DeleteBehavior", ModelDeleteBehavior.class);
        classes.put("DomainModels$DomainModel", ModelDomainModel.class);
        // ModelAttribute.getQualifiedName casts an attribute's container to ModelEntity, the class
        // registered here, so attributes are expected to sit inside entities.
        classes.put("DomainModels$Entity", ModelEntity.class);
        classes.put("DomainModels$EntityEvent", ModelEntityEvent.class);
        classes.put("DomainModels$EntityIndex", ModelEntityIndex.class);
        classes.put("DomainModels$EqualsToRuleInfo", ModelEqualsToRuleInfo.class);
        classes.put("DomainModels$Generalization", ModelGeneralization.class);
        classes.put("DomainModels$MaxLengthRuleInfo", ModelMaxLengthRuleInfo.class);
        classes.put("DomainModels$MemberAccess", ModelMemberAccess.class);
        classes.put("DomainModels$NoGeneralization", ModelNoGeneralization.class);
        classes.put("DomainModels$RangeRuleInfo", ModelRangeRuleInfo.class);
        classes.put("DomainModels$RegExRuleInfo", ModelRegExRuleInfo.class);
        classes.put("DomainModels$RequiredRuleInfo", ModelRequiredRuleInfo.class);
        classes.put("DomainModels$StoredValue", ModelStoredValue.class);
        classes.put("DomainModels$UniqueRuleInfo", ModelUniqueRuleInfo.class);
        classes.put("DomainModels$ValidationRule", ModelValidationRule.class);
        classes.put("Enumerations$Enumeration", ModelEnumeration.class);
        classes.put("Enumerations$EnumerationValue", ModelEnumerationValue.class);
        classes.put("Images$Image", ModelImage.class);
        classes.put("Images$ImageCollection", ModelImageCollection.class);
        classes.put("Projects$Module", ModelModule.class);
        classes.put("Projects$Project", ModelProject.class);
        classes.put("RegularExpressions$RegularExpression", ModelRegularExpression.class);
        classes.put("ScheduledEvents$ScheduledEvent", ModelScheduledEvent.class);
        classes.put("Security$PasswordPolicySettings", ModelPasswordPolicySettings.class);
        classes.put("Security$ProjectSecurity", ModelProjectSecurity.class);
        classes.put("Security$UserRole", ModelUserRole.class);
        classes.put("Settings$ModelSettings", ModelModelSettings.class);
        classes.put("Settings$ProjectSettings", ModelProjectSettings.class);
        classes.put("Texts$Language", ModelLanguage.class);
        classes.put("Texts$Text", ModelText.class);
        // These entries are added after the 37 own entries, so if a microflow key matched one
        // above, the microflow class would replace it. Among the shown keys, neither the
        // Microflows nor the JavaActions prefix occurs in the own entries.
        classes.putAll(MicroflowsModelClassMap.classes());
        // This map is merged last, so for any key it shares with the entries above, its class is
        // the one kept.
        classes.putAll(DataStorageModelClassMap.classes());
        // Only the wrapper leaves this method, not the merged map itself, so no caller can add or
        // remove entries. Any change to the set of model types has to go through this method or
        // the two maps it merges.
        return Collections.unmodifiableMap(classes);
    }
}
