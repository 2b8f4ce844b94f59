/*
 * Builds the lookup from the type names of microflow and Java action elements, as the model file
 * writes them, to the model classes that stand for them. The one static method fills a new HashMap
 * with 61 fixed entries and returns it wrapped as unmodifiable: 2 entries are under the
 * JavaActions unit and 59 under Microflows. No state is kept between calls, so each call allocates
 * and fills a fresh map. ModelClassMap.classes() calls it once per call of its own and copies the
 * entries into its wider map.
 */
package com.dravivo.model;

import com.dravivo.model.javaactions.ModelJavaAction;
import com.dravivo.model.javaactions.ModelJavaActionParameter;
import com.dravivo.model.microflows.ModelActionActivity;
import com.dravivo.model.microflows.ModelAggregateAction;
import com.dravivo.model.microflows.ModelAssociationRetrieveSource;
import com.dravivo.model.microflows.ModelBreakEvent;
import com.dravivo.model.microflows.ModelCastAction;
import com.dravivo.model.microflows.ModelChangeAction;
import com.dravivo.model.microflows.ModelChangeActionItem;
import com.dravivo.model.microflows.ModelChangeListAction;
import com.dravivo.model.microflows.ModelChangeVariableAction;
import com.dravivo.model.microflows.ModelCommitAction;
import com.dravivo.model.microflows.ModelConstantRange;
import com.dravivo.model.microflows.ModelContains;
import com.dravivo.model.microflows.ModelContinueEvent;
import com.dravivo.model.microflows.ModelCreateAction;
import com.dravivo.model.microflows.ModelCreateChangeAction;
import com.dravivo.model.microflows.ModelCreateListAction;
import com.dravivo.model.microflows.ModelCreateVariableAction;
import com.dravivo.model.microflows.ModelCustomRange;
import com.dravivo.model.microflows.ModelDatabaseRetrieveSource;
import com.dravivo.model.microflows.ModelDeleteAction;
import com.dravivo.model.microflows.ModelEndEvent;
import com.dravivo.model.microflows.ModelEnumerationCase;
import com.dravivo.model.microflows.ModelEquals;
import com.dravivo.model.microflows.ModelErrorEvent;
import com.dravivo.model.microflows.ModelExclusiveMerge;
import com.dravivo.model.microflows.ModelExclusiveSplit;
import com.dravivo.model.microflows.ModelExpressionSplitCondition;
import com.dravivo.model.microflows.ModelFilter;
import com.dravivo.model.microflows.ModelFind;
import com.dravivo.model.microflows.ModelInheritanceSplit;
import com.dravivo.model.microflows.ModelIntersect;
import com.dravivo.model.microflows.ModelJavaActionCallAction;
import com.dravivo.model.microflows.ModelJavaActionParameterMapping;
import com.dravivo.model.microflows.ModelListOperationsAction;
import com.dravivo.model.microflows.ModelLogMessageAction;
import com.dravivo.model.microflows.ModelLoopedActivity;
import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.model.microflows.ModelMicroflowCall;
import com.dravivo.model.microflows.ModelMicroflowCallAction;
import com.dravivo.model.microflows.ModelMicroflowCallParameterMapping;
import com.dravivo.model.microflows.ModelMicroflowObjectCollection;
import com.dravivo.model.microflows.ModelMicroflowParameter;
import com.dravivo.model.microflows.ModelNoCase;
import com.dravivo.model.microflows.ModelRetrieveAction;
import com.dravivo.model.microflows.ModelRetrieveSorting;
import com.dravivo.model.microflows.ModelRollbackAction;
import com.dravivo.model.microflows.ModelRule;
import com.dravivo.model.microflows.ModelRuleCall;
import com.dravivo.model.microflows.ModelRuleCallParameterMapping;
import com.dravivo.model.microflows.ModelRuleSplitCondition;
import com.dravivo.model.microflows.ModelSequenceFlow;
import com.dravivo.model.microflows.ModelSort;
import com.dravivo.model.microflows.ModelSortings;
import com.dravivo.model.microflows.ModelStartEvent;
import com.dravivo.model.microflows.ModelStringTemplate;
import com.dravivo.model.microflows.ModelSubtract;
import com.dravivo.model.microflows.ModelTemplateArgument;
import com.dravivo.model.microflows.ModelTextTemplate;
import com.dravivo.model.microflows.ModelUnion;
import com.dravivo.modelstorage.ModelElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The microflow and Java action model classes by the type name they have in the model file
 * ("Microflows$ActionActivity"), for the model class registry.
 */
public final class MicroflowsModelClassMap {

    /**
     * Private and empty, so the class is never instantiated and serves only its static method.
     */
    private MicroflowsModelClassMap() {
    }

    /**
     * Returns a read-only map keyed by the exact "Unit$Type" string. The wildcard bound makes the
     * compiler reject any value that is not a ModelElement subclass, so a wrong class can't be put
     * here. A key with no entry yields null from get, not an exception.
     */
    public static Map<String, Class<? extends ModelElement>> classes() {
        // Entry order does not matter for HashMap lookups. No other reference to this local map
        // leaves the method, so once it is wrapped below, no one can change the result.
        Map<String, Class<? extends ModelElement>> classes = new HashMap<>();
        // Keys are compared by exact string equality, case included. "JavaActions$JavaAction"
        // finds ModelJavaAction.class, while "javaactions$JavaAction" or a key without the dollar
        // sign finds nothing.
        classes.put("JavaActions$JavaAction", ModelJavaAction.class);
        classes.put("JavaActions$JavaActionParameter", ModelJavaActionParameter.class);
        // The Microflows entries are kept in alphabetical order of key only for reading.
        // HashMap.put replaces an earlier value under the same key without warning, so a key added
        // twice keeps only its last class.
        classes.put("Microflows$ActionActivity", ModelActionActivity.class);
        classes.put("Microflows$AggregateAction", ModelAggregateAction.class);
        classes.put("Microflows$AssociationRetrieveSource", ModelAssociationRetrieveSource.class);
        classes.put("Microflows$BreakEvent", ModelBreakEvent.class);
        classes.put("Microflows$CastAction", ModelCastAction.class);
        classes.put("Microflows$ChangeAction", ModelChangeAction.class);
        classes.put("Microflows$ChangeActionItem", ModelChangeActionItem.class);
        classes.put("Microflows$ChangeListAction", ModelChangeListAction.class);
        classes.put("Microflows$ChangeVariableAction", ModelChangeVariableAction.class);
        classes.put("Microflows$CommitAction", ModelCommitAction.class);
        classes.put("Microflows$ConstantRange", ModelConstantRange.class);
        classes.put("Microflows$Contains", ModelContains.class);
        classes.put("Microflows$ContinueEvent", ModelContinueEvent.class);
        classes.put("Microflows$CreateAction", ModelCreateAction.class);
        classes.put("Microflows$CreateChangeAction", ModelCreateChangeAction.class);
        classes.put("Microflows$CreateListAction", ModelCreateListAction.class);
        classes.put("Microflows$CreateVariableAction", ModelCreateVariableAction.class);
        classes.put("Microflows$CustomRange", ModelCustomRange.class);
        classes.put("Microflows$DatabaseRetrieveSource", ModelDatabaseRetrieveSource.class);
        classes.put("Microflows$DeleteAction", ModelDeleteAction.class);
        classes.put("Microflows$EndEvent", ModelEndEvent.class);
        classes.put("Microflows$EnumerationCase", ModelEnumerationCase.class);
        classes.put("Microflows$Equals", ModelEquals.class);
        classes.put("Microflows$ErrorEvent", ModelErrorEvent.class);
        classes.put("Microflows$ExclusiveMerge", ModelExclusiveMerge.class);
        classes.put("Microflows$ExclusiveSplit", ModelExclusiveSplit.class);
        classes.put("Microflows$ExpressionSplitCondition", ModelExpressionSplitCondition.class);
        classes.put("Microflows$Filter", ModelFilter.class);
        classes.put("Microflows$Find", ModelFind.class);
        classes.put("Microflows$InheritanceSplit", ModelInheritanceSplit.class);
        classes.put("Microflows$Intersect", ModelIntersect.class);
        // Here and on the next line the key's unit is Microflows, though the class names mention
        // Java actions. The key follows the unit the model file gives the type, so these two
        // entries are distinct from the two JavaActions entries above.
        classes.put("Microflows$JavaActionCallAction", ModelJavaActionCallAction.class);
        classes.put("Microflows$JavaActionParameterMapping", ModelJavaActionParameterMapping.class);
        classes.put("Microflows$ListOperationsAction", ModelListOperationsAction.class);
        classes.put("Microflows$LogMessageAction", ModelLogMessageAction.class);
        classes.put("Microflows$LoopedActivity", ModelLoopedActivity.class);
        // Microflows$Microflow and Microflows$MicroflowCall differ only in their suffix and are
        // separate keys, because a lookup never matches on a prefix.
        classes.put("Microflows$Microflow", ModelMicroflow.class);
        classes.put("Microflows$MicroflowCall", ModelMicroflowCall.class);
        classes.put("Microflows$MicroflowCallAction", ModelMicroflowCallAction.class);
        classes.put("Microflows$MicroflowCallParameterMapping", ModelMicroflowCallParameterMapping.class);
        classes.put("Microflows$MicroflowObjectCollection", ModelMicroflowObjectCollection.class);
        classes.put("Microflows$MicroflowParameter", ModelMicroflowParameter.class);
        classes.put("Microflows$NoCase", ModelNoCase.class);
        classes.put("Microflows$RetrieveAction", ModelRetrieveAction.class);
        classes.put("Microflows$RetrieveSorting", ModelRetrieveSorting.class);
        classes.put("Microflows$RollbackAction", ModelRollbackAction.class);
        classes.put("Microflows$Rule", ModelRule.class);
        classes.put("Microflows$RuleCall", ModelRuleCall.class);
        classes.put("Microflows$RuleCallParameterMapping", ModelRuleCallParameterMapping.class);
        classes.put("Microflows$RuleSplitCondition", ModelRuleSplitCondition.class);
        // Example: get("Microflows$SequenceFlow") returns ModelSequenceFlow.class, while
        // get("Microflows$Sequenceflow") returns null, so a typo in a key silently leaves that
        // type without a class.
        classes.put("Microflows$SequenceFlow", ModelSequenceFlow.class);
        classes.put("Microflows$Sort", ModelSort.class);
        classes.put("Microflows$Sortings", ModelSortings.class);
        classes.put("Microflows$StartEvent", ModelStartEvent.class);
        classes.put("Microflows$StringTemplate", ModelStringTemplate.class);
        classes.put("Microflows$Subtract", ModelSubtract.class);
        classes.put("Microflows$TemplateArgument", ModelTemplateArgument.class);
        classes.put("Microflows$TextTemplate", ModelTextTemplate.class);
        // This is the last entry, which brings the map to 61 keys; the count would drop if two
        // puts ever shared a key.
        classes.put("Microflows$Union", ModelUnion.class);
        // The wrapper throws UnsupportedOperationException on put, remove or clear. A caller that
        // needs to extend the map must copy it first, as ModelClassMap does by calling putAll into
        // its own HashMap.
        return Collections.unmodifiableMap(classes);
    }
}
