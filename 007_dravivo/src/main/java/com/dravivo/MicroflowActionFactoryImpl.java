/*
 * Turns one model microflow action into the runtime action that executes it, choosing a builder by
 * the model action's concrete type. Each builder reads the model action's settings, parses
 * expression strings through LanguageParser against the given component, and hands names, parsed
 * expressions and data types to the runtime action's constructor. Several builders turn an empty
 * expression string into null instead of parsing it. Change and create-and-change actions share
 * one routine that converts their change items. The static set of supported classes names the same
 * seventeen types the dispatcher handles.
 */
package com.dravivo;

import com.google.common.collect.Sets;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.util.DataType;
import com.dravivo.languages.LanguageParser;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.logging.LogLevel;
import com.dravivo.model.javaactions.ModelJavaAction;
import com.dravivo.model.javaactions.ModelJavaActionParameter;
import com.dravivo.model.microflows.ModelActionActivity;
import com.dravivo.model.microflows.ModelAggregateAction;
import com.dravivo.model.microflows.ModelAssociationRetrieveSource;
import com.dravivo.model.microflows.ModelCastAction;
import com.dravivo.model.microflows.ModelChangeAction;
import com.dravivo.model.microflows.ModelChangeActionItem;
import com.dravivo.model.microflows.ModelChangeItemsAction;
import com.dravivo.model.microflows.ModelChangeListAction;
import com.dravivo.model.microflows.ModelChangeVariableAction;
import com.dravivo.model.microflows.ModelCommitAction;
import com.dravivo.model.microflows.ModelConstantRange;
import com.dravivo.model.microflows.ModelCreateAction;
import com.dravivo.model.microflows.ModelCreateChangeAction;
import com.dravivo.model.microflows.ModelCreateListAction;
import com.dravivo.model.microflows.ModelCreateVariableAction;
import com.dravivo.model.microflows.ModelCustomRange;
import com.dravivo.model.microflows.ModelDatabaseRetrieveSource;
import com.dravivo.model.microflows.ModelDeleteAction;
import com.dravivo.model.microflows.ModelInheritanceSplit;
import com.dravivo.model.microflows.ModelInspectAttribute;
import com.dravivo.model.microflows.ModelJavaActionCallAction;
import com.dravivo.model.microflows.ModelJavaActionParameterMapping;
import com.dravivo.model.microflows.ModelListOperation;
import com.dravivo.model.microflows.ModelListOperationsAction;
import com.dravivo.model.microflows.ModelLogLevel;
import com.dravivo.model.microflows.ModelLogMessageAction;
import com.dravivo.model.microflows.ModelMicroflowAction;
import com.dravivo.model.microflows.ModelMicroflowCall;
import com.dravivo.model.microflows.ModelMicroflowCallAction;
import com.dravivo.model.microflows.ModelMicroflowCallParameterMapping;
import com.dravivo.model.microflows.ModelRetrieveAction;
import com.dravivo.model.microflows.ModelRetrieveSorting;
import com.dravivo.model.microflows.ModelRollbackAction;
import com.dravivo.modules.microflowengine.MicroflowUtil;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.MicroflowActionFactory;
import com.dravivo.modules.microflowengine.actions.SubMicroflowAction;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.util.paths.AttributePath;
import com.dravivo.util.paths.Paths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MicroflowActionFactoryImpl implements MicroflowActionFactory {

    /**
     * Builds a new mutable set on each call; its seventeen classes match the seventeen instanceof
     * branches in createMicroflowAction, so adding a type in one place needs the same type added
     * in the other.
     */
    public static Set<Class<? extends ModelMicroflowAction>> getSupportedActionClasses() {
        return Sets.newHashSet(
                ModelJavaActionCallAction.class,
                ModelMicroflowCallAction.class,
                ModelChangeListAction.class,
                ModelCreateListAction.class,
                ModelListOperationsAction.class,
                ModelAggregateAction.class,
                ModelCastAction.class,
                ModelChangeAction.class,
                ModelCreateAction.class,
                ModelCreateChangeAction.class,
                ModelCommitAction.class,
                ModelDeleteAction.class,
                ModelRetrieveAction.class,
                ModelRollbackAction.class,
                ModelChangeVariableAction.class,
                ModelCreateVariableAction.class,
                ModelLogMessageAction.class);
    }

    @Override
    public MicroflowAction createMicroflowAction(LocalComponent component, ModelMicroflowAction modelAction) {
        MicroflowAction action = null;
        // The container is cast before dispatch for every kind of action, so every model action
        // must sit inside an action activity even though only the cast builder uses it.
        ModelActionActivity actionActivity = (ModelActionActivity) modelAction.getContainer();
        if (modelAction instanceof ModelJavaActionCallAction) {
            action = createJavaActionCallAction(component, (ModelJavaActionCallAction) modelAction);
        } else if (modelAction instanceof ModelMicroflowCallAction) {
            action = createMicroflowCallAction(component, (ModelMicroflowCallAction) modelAction);
        } else if (modelAction instanceof ModelChangeListAction) {
            action = createChangeListAction(component, (ModelChangeListAction) modelAction);
        } else if (modelAction instanceof ModelCreateListAction) {
            action = createCreateListAction((ModelCreateListAction) modelAction);
        } else if (modelAction instanceof ModelListOperationsAction) {
            action = createListOperationsAction(component, (ModelListOperationsAction) modelAction);
        } else if (modelAction instanceof ModelAggregateAction) {
            action = createAggregateAction(component, (ModelAggregateAction) modelAction);
        } else if (modelAction instanceof ModelCastAction) {
            action = createCastAction((ModelCastAction) modelAction, actionActivity);
        } else if (modelAction instanceof ModelChangeAction) {
            action = createChangeAction(component, (ModelChangeAction) modelAction);
        } else if (modelAction instanceof ModelCreateAction) {
            action = createCreateAction(component, (ModelCreateAction) modelAction);
        } else if (modelAction instanceof ModelCreateChangeAction) {
            action = createCreateChangeAction(component, (ModelCreateChangeAction) modelAction);
        } else if (modelAction instanceof ModelCommitAction) {
            action = createCommitAction(component, (ModelCommitAction) modelAction);
        } else if (modelAction instanceof ModelDeleteAction) {
            action = createDeleteAction(component, (ModelDeleteAction) modelAction);
        } else if (modelAction instanceof ModelRetrieveAction) {
            action = createRetrieveAction(component, (ModelRetrieveAction) modelAction);
        } else if (modelAction instanceof ModelRollbackAction) {
            action = createRollbackAction(component, (ModelRollbackAction) modelAction);
        } else if (modelAction instanceof ModelChangeVariableAction) {
            action = createChangeVariableAction(component, (ModelChangeVariableAction) modelAction);
        } else if (modelAction instanceof ModelCreateVariableAction) {
            action = createCreateVariableAction(component, (ModelCreateVariableAction) modelAction);
        } else if (modelAction instanceof ModelLogMessageAction) {
            action = createLogMessageAction(component, (ModelLogMessageAction) modelAction);
        } else {
            // Any model action type without a branch above fails here with its class name in the
            // message, and no runtime action is returned.
            throw new DravivoRuntimeException("Unknown model microflow action type '" + modelAction.getClass().getName() + "'.");
        }
        return action;
    }

    /**
     * Looks up the Java action by its qualified name in the component's store, collects its
     * declared parameter names in order, and parses each argument expression under a simplified
     * parameter name.
     */
    private MicroflowAction createJavaActionCallAction(LocalComponent component, ModelJavaActionCallAction modelAction) {
        List<ModelJavaActionParameterMapping> parameterMappings = modelAction.getParameterMappings();
        String javaActionQualifiedName = modelAction.getJavaAction();
        List<String> javaActionParameters = new ArrayList<>();
        // The qualified name must be present in the store's Java actions, because the result is
        // dereferenced right away to read the parameters.
        ModelJavaAction javaAction = component.store().getJavaActions().get(javaActionQualifiedName);
        for(ModelJavaActionParameter param : javaAction.getParameters()) {
        	javaActionParameters.add(param.getName());
        }
        
        Map<String, MxExpression> parameterMapping = new HashMap<>();
        for (ModelJavaActionParameterMapping modelJavaActionParameterMapping : parameterMappings) {
            // Keeps only the text after the last dot, e.g. "Mod.Action.count" becomes "count"; a
            // name with no dot becomes the empty string with substringAfterLast, and two mappings
            // with the same simple name leave only the later one.
            String simpleParameterName = StringUtils.substringAfterLast(modelJavaActionParameterMapping.getParameter(), ".");
            parameterMapping.put(simpleParameterName, LanguageParser.parseMxExpression(component, modelJavaActionParameterMapping.getArgument()));
        }

        // The declared return type of the Java action, not anything on the call, decides the
        // result's data type.
        IDataType returnDataType = component.core().createDataType(javaAction.getReturnType());

        // Both the ordered parameter name list and the name-to-expression map are passed, so the
        // runtime action has the declared order as well as the arguments.
        return new JavaActionCallMicroflowAction(component, javaActionQualifiedName, javaActionParameters, parameterMapping, returnDataType, modelAction.getResultVariableName());
    }

    /**
     * Builds a sub-microflow call from the called microflow's name, a map of simplified parameter
     * names to parsed argument expressions, and the variable that receives the result.
     */
    private MicroflowAction createMicroflowCallAction(LocalComponent component, ModelMicroflowCallAction modelAction) {
        ModelMicroflowCall mfCall = modelAction.getMicroflowCall();
        List<ModelMicroflowCallParameterMapping> parameterMappings = mfCall.getParameterMappings();
        String resultVariableName = modelAction.getResultVariableName();

        Map<String, MxExpression> parameterMapping = new HashMap<>();
        for (ModelMicroflowCallParameterMapping modelMicroflowCallParameterMapping : parameterMappings) {
            // A parameter name of three dot-separated parts is reduced to its last part
            String simpleParameterName = (modelMicroflowCallParameterMapping.getParameter().split("\\.").length == 3) ? StringUtils.substringAfterLast(modelMicroflowCallParameterMapping.getParameter(), ".") : modelMicroflowCallParameterMapping.getParameter();
            // For example "Mod.Flow.amount" is stored as "amount", while "amount" or "A.amount"
            // are stored unchanged; a repeated key replaces the earlier argument.
            parameterMapping.put(simpleParameterName, LanguageParser.parseMxExpression(component, modelMicroflowCallParameterMapping.getArgument()));
        }

        return new SubMicroflowAction(component, mfCall.getMicroflow(), parameterMapping, resultVariableName);
    }

    private MicroflowAction createChangeListAction(LocalComponent component, ModelChangeListAction modelAction) {
        // An empty value string gives a null expression instead of a parsed one.
        MxExpression expression = "".equals(modelAction.getValue()) ? null : LanguageParser.parseMxExpression(component, modelAction.getValue());

        return new ChangeListMicroflowAction(component, modelAction.getChangeVariableName(), modelAction.getType(), expression);
    }

    private MicroflowAction createCreateListAction(ModelCreateListAction modelAction) {
        // A create-list action becomes a plain variable creation whose data type is built from the
        // Object kind and the action's entity, with no initial expression.
        return new CreateVariableAction(modelAction.getVariableName(), new DataType(IDataType.DataTypeEnum.Object, modelAction.getEntity(), true), null);
    }

    private MicroflowAction createListOperationsAction(LocalComponent component, ModelListOperationsAction modelAction) {
        ModelListOperation operation = modelAction.getNewOperation();

        // Only an inspect-attribute operation carries an expression and an attribute, so both are
        // null for every other list operation; the operation object itself is still passed on to
        // the runtime action.
        MxExpression argument = (operation instanceof ModelInspectAttribute) ? LanguageParser.parseMxExpression(component, ((ModelInspectAttribute) operation).getExpression()) : null;
        String attributeName = (operation instanceof ModelInspectAttribute) ? Paths.getAttributeName(((ModelInspectAttribute) operation).getAttribute()) : null;

        return new ListOperationMicroflowAction(component, attributeName, argument, operation, modelAction.getResultVariableName());
    }

    private MicroflowAction createAggregateAction(LocalComponent component, ModelAggregateAction modelAction) {
        return new AggregateMicroflowAction(component, modelAction.getAggregateVariableName(), modelAction.getAggregateFunction(), modelAction.getAttribute(), modelAction.getVariableName());
    }

    private MicroflowAction createCastAction(ModelCastAction modelAction, ModelActionActivity actionActivity) {
        // The cast variable is taken from the activity's first incoming flow, which must start at
        // an inheritance split; an activity with no incoming flow, or one whose first flow starts
        // elsewhere, fails here with a runtime exception.
        ModelInheritanceSplit governingSplit = (ModelInheritanceSplit) actionActivity.getIncomingSequenceFlows().get(0).getOriginPointer();
        return new CastMicroflowAction(governingSplit.getSplitVariableName(), modelAction.getVariableName());
    }

    private MicroflowAction createChangeAction(LocalComponent component, ModelChangeAction modelAction) {
        List<ChangeItem> changes = createChangeItems(component, modelAction);
        String changeVariableName = modelAction.getChangeVariableName();

        // The commit setting, the variable to change, the converted change items and the refresh
        // flag go to the runtime action as they stand.
        return new ChangeObjectMicroflowAction(component, modelAction.getCommit(), changeVariableName, changes, modelAction.getRefreshInClient());
    }

    /**
     * Converts each model change item into a ChangeItem with the matching change kind, the bare
     * attribute name, the association and the parsed value; used by both change and
     * create-and-change actions.
     */
    private List<ChangeItem> createChangeItems(LocalComponent component, ModelChangeItemsAction modelAction) {
        List<ChangeItem> items = new ArrayList<>();
        for (ModelChangeActionItem item : modelAction.getItems()) {
            ChangeItem.ChangeType type = null;
            // A model type other than SET, REMOVE or ADD leaves the change kind null.
            switch (item.getType()) {
            case SET:
                type = ChangeItem.ChangeType.SET;
                break;
            case REMOVE:
                type = ChangeItem.ChangeType.REMOVE;
                break;
            case ADD:
                type = ChangeItem.ChangeType.ADD;
                break;
            }
            // Keeps the text after the last dot, e.g. "Mod.Customer.Name" becomes "Name"; with no
            // dot lastIndexOf gives -1, so the whole string is kept, and an empty attribute stays
            // empty, which makes ChangeItem fall back to the association.
            String attrName = item.getAttribute().substring(item.getAttribute().lastIndexOf(".") + 1);
            String assName = item.getAssociation();
            // The value is parsed for every item; unlike other builders there is no empty-string
            // check here.
            MxExpression exprVal = LanguageParser.parseMxExpression(component, item.getValue());

            items.add(new ChangeItem(type, attrName, assName, exprVal));
        }
        return items;
    }

    private MicroflowAction createCreateAction(LocalComponent component, ModelCreateAction modelAction) {
        return new CreateObjectMicroflowAction(component, modelAction.getEntity(), modelAction.getVariableName(), modelAction.getRefreshInClient());
    }

    private CreateAndChangeMicroflowAction createCreateChangeAction(LocalComponent component, ModelCreateChangeAction modelAction) {
        // The entity name is resolved to its meta object before the runtime action is built, while
        // the plain create action passes the entity name itself.
        return new CreateAndChangeMicroflowAction(component, component.core().getMetaObject(modelAction.getEntity()), modelAction.getCommit(), modelAction.getVariableName(),
                createChangeItems(component, modelAction), modelAction.getRefreshInClient());
    }

    private MicroflowAction createCommitAction(LocalComponent component, ModelCommitAction modelAction) {
        return new CommitMicroflowAction(component, modelAction.getCommitVariableName(), modelAction.getWithEvents(), modelAction.getRefreshInClient());
    }

    private MicroflowAction createDeleteAction(LocalComponent component, ModelDeleteAction modelAction) {
        return new DeleteMicroflowAction(component, modelAction.getDeleteVariableName(), modelAction.getRefreshInClient());
    }

    private MicroflowAction createRetrieveAction(LocalComponent component, ModelRetrieveAction modelAction) {
        // The data type comes from the retrieve source's type and is computed before the kind of
        // source is checked, so both branches below share it.
        IDataType retrieveDataType = component.core().createDataType(modelAction.getRetrieveSource().getType());
        String resultVariableName = modelAction.getResultVariableName();
        // An association source returns at once with the start variable and association id,
        // skipping XPath, sorting and range handling.
        if (modelAction.getRetrieveSource() instanceof ModelAssociationRetrieveSource) {
            ModelAssociationRetrieveSource retrieveAssociationAction = (ModelAssociationRetrieveSource) modelAction.getRetrieveSource();
            return new RetrieveAssociationMicroflowAction(component, retrieveDataType, resultVariableName, retrieveAssociationAction.getStartVariableName(),
                    retrieveAssociationAction.getAssociationId());
        }

        // Any source that is not an association source is treated as a database source.
        ModelDatabaseRetrieveSource modelDatabaseRetrieveSource = (ModelDatabaseRetrieveSource) modelAction.getRetrieveSource();
        // Each carriage return and line feed becomes one space, e.g. "[A=1]\r\n[B=2]" becomes
        // "[A=1]  [B=2]" with two spaces.
        String xpathConstraint = modelDatabaseRetrieveSource.getXpathConstraint().replaceAll("[\r\n]", " ");

        // A LinkedHashMap keeps the model's sort order; if two sortings use the same attribute
        // path, the first position is kept and the later sort order wins.
        Map<String, String> sortList = new LinkedHashMap<>();
        for (ModelRetrieveSorting modelRetrieveSorting : modelDatabaseRetrieveSource.getNewSortings().getSortings()) {
            sortList.put(new AttributePath(modelRetrieveSorting.getAttributePath()).getClientPath(false), modelRetrieveSorting.getSortOrder().stringValue());
        }

        RetrieveDatabaseMicroflowAction retrieveDatabaseAction;
        // A constant range passes its single-object flag and no limit or offset.
        if (modelDatabaseRetrieveSource.getRange() instanceof ModelConstantRange) {
            ModelConstantRange range = (ModelConstantRange) modelDatabaseRetrieveSource.getRange();
            retrieveDatabaseAction = new RetrieveDatabaseMicroflowAction(component, range.getSingleObject(), xpathConstraint, sortList, retrieveDataType, resultVariableName, null, null);
        } else if (modelDatabaseRetrieveSource.getRange() instanceof ModelCustomRange) {
            ModelCustomRange range = (ModelCustomRange) modelDatabaseRetrieveSource.getRange();
            // A custom range never asks for a single object; an empty limit or offset expression
            // becomes null instead of being parsed.
            MxExpression limit = "".equals(range.getLimitExpression()) ? null : LanguageParser.parseMxExpression(component, range.getLimitExpression());
            MxExpression offset = "".equals(range.getOffsetExpression()) ? null : LanguageParser.parseMxExpression(component, range.getOffsetExpression());
            retrieveDatabaseAction = new RetrieveDatabaseMicroflowAction(component, false, xpathConstraint, sortList, retrieveDataType, resultVariableName, limit, offset);
        } else {
            // A range of any other type stops the build with an exception that carries no message.
            throw new DravivoRuntimeException();
        }
        return retrieveDatabaseAction;
    }

    private MicroflowAction createRollbackAction(LocalComponent component, ModelRollbackAction modelAction) {
        return new RollbackMicroflowAction(component, modelAction.getRollbackVariableName(), modelAction.getRefreshInClient());
    }

    private MicroflowAction createChangeVariableAction(LocalComponent component, ModelChangeVariableAction modelAction) {
        String value = modelAction.getValue();
        // An empty value gives a null expression, so the runtime action receives no expression to
        // evaluate.
        MxExpression expression = "".equals(value) ? null : LanguageParser.parseMxExpression(component, value);
        return new ChangeVariableMicroflowAction(modelAction.getChangeVariableName(), expression);
    }

    private MicroflowAction createCreateVariableAction(LocalComponent component, ModelCreateVariableAction modelAction) {
        String initialValue = modelAction.getInitialValue();
        MxExpression expression = "".equals(initialValue) ? null : LanguageParser.parseMxExpression(component, initialValue);
        // The declared type from the model becomes the variable's data type; an empty initial
        // value gives a null initial expression.
        IDataType type = component.core().createDataType(modelAction.getType());
        return new CreateVariableAction(modelAction.getVariableName(), type, expression);
    }

    private MicroflowAction createLogMessageAction(LocalComponent component, ModelLogMessageAction modelAction) {
        LogLevel level = toLogLevel(modelAction.getLevel());
        // An empty node expression gives a null node instead of a parsed one.
        MxExpression node = modelAction.getNode().isEmpty() ? null : LanguageParser.parseMxExpression(component, modelAction.getNode());
        // The template's parameters are parsed into expressions here, while the template text is
        // passed on unparsed next to them.
        List<MxExpression> parameterExpressions = MicroflowUtil.createMicroflowExpressionsFromTemplate(component, modelAction.getMessageTemplate());
        return new LogMessageMicroflowAction(component.core(), level, node, modelAction.getMessageTemplate().getText(), parameterExpressions, modelAction.getIncludeLatestStackTrace());
    }

    /**
     * Maps each model log level to the log level of the same name, one to one.
     */
    private LogLevel toLogLevel(ModelLogLevel level) {
        switch (level) {
            case CRITICAL:
                return LogLevel.CRITICAL;
            case ERROR:
                return LogLevel.ERROR;
            case INFO:
                return LogLevel.INFO;
            case WARNING:
                return LogLevel.WARNING;
            case DEBUG:
                return LogLevel.DEBUG;
            case TRACE:
                return LogLevel.TRACE;
        }
        // Reached only for a level constant without a case above.
        throw new DravivoRuntimeException("Unknown log level '" + level + "'");
    }
}
