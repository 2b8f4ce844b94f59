/*
 * Translates model microflow actions into runtime MicroflowAction objects. createMicroflowAction
 * checks the model action's concrete type and hands it to one private builder per type. Each
 * builder reads names, flags and expression strings from the model and parses the expressions
 * through LanguageParser with the given component. It resolves data types and entity metadata
 * through component.core() and Java action definitions through component.store(), then passes the
 * results to the runtime action's constructor. The factory keeps no state of its own, so each
 * result depends only on the arguments.
 */
package com.dravivo.modules.microflowengine.actions.impl;

import com.google.common.collect.Sets;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.languages.LanguageParser;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.logging.LogLevel;
import com.dravivo.model.javaactions.ModelJavaAction;
import com.dravivo.model.javaactions.ModelJavaActionParameter;
import com.dravivo.model.microflows.ModelActionActivity;
import com.dravivo.model.microflows.ModelAggregateListAction;
import com.dravivo.model.microflows.ModelAssociationRetrieveSource;
import com.dravivo.model.microflows.ModelCastAction;
import com.dravivo.model.microflows.ModelChangeListAction;
import com.dravivo.model.microflows.ModelChangeMembersAction;
import com.dravivo.model.microflows.ModelChangeObjectAction;
import com.dravivo.model.microflows.ModelChangeVariableAction;
import com.dravivo.model.microflows.ModelCommitAction;
import com.dravivo.model.microflows.ModelConstantRange;
import com.dravivo.model.microflows.ModelCreateListAction;
import com.dravivo.model.microflows.ModelCreateObjectAction;
import com.dravivo.model.microflows.ModelCreateVariableAction;
import com.dravivo.model.microflows.ModelCustomRange;
import com.dravivo.model.microflows.ModelDatabaseRetrieveSource;
import com.dravivo.model.microflows.ModelDeleteAction;
import com.dravivo.model.microflows.ModelInheritanceSplit;
import com.dravivo.model.microflows.ModelInspectAttribute;
import com.dravivo.model.microflows.ModelJavaActionCallAction;
import com.dravivo.model.microflows.ModelJavaActionParameterMapping;
import com.dravivo.model.microflows.ModelListOperation;
import com.dravivo.model.microflows.ModelListOperationAction;
import com.dravivo.model.microflows.ModelLogLevel;
import com.dravivo.model.microflows.ModelLogMessageAction;
import com.dravivo.model.microflows.ModelMemberChange;
import com.dravivo.model.microflows.ModelMicroflowAction;
import com.dravivo.model.microflows.ModelMicroflowCall;
import com.dravivo.model.microflows.ModelMicroflowCallAction;
import com.dravivo.model.microflows.ModelMicroflowCallParameterMapping;
import com.dravivo.model.microflows.ModelRetrieveAction;
import com.dravivo.model.microflows.ModelRollbackAction;
import com.dravivo.model.microflows.ModelSequenceFlow;
import com.dravivo.model.microflows.ModelSortItem;
import com.dravivo.modules.microflowengine.MicroflowUtil;
import com.dravivo.modules.microflowengine.actions.MicroflowAction;
import com.dravivo.modules.microflowengine.actions.MicroflowActionFactory;
import com.dravivo.modules.microflowengine.actions.SubMicroflowAction;
import com.dravivo.modules.microflowengine.actions.actioncall.JavaAction;
import com.dravivo.modules.microflowengine.actions.list.AggregateAction;
import com.dravivo.modules.microflowengine.actions.list.ChangeListAction;
import com.dravivo.modules.microflowengine.actions.list.ListOperationAction;
import com.dravivo.modules.microflowengine.actions.mxobject.CastAction;
import com.dravivo.modules.microflowengine.actions.mxobject.ChangeAction;
import com.dravivo.modules.microflowengine.actions.mxobject.ChangeActionItem;
import com.dravivo.modules.microflowengine.actions.mxobject.CommitAction;
import com.dravivo.modules.microflowengine.actions.mxobject.CreateChangeAction;
import com.dravivo.modules.microflowengine.actions.mxobject.DeleteAction;
import com.dravivo.modules.microflowengine.actions.mxobject.RetrieveByXPathAction;
import com.dravivo.modules.microflowengine.actions.mxobject.RetrieveFromCacheAction;
import com.dravivo.modules.microflowengine.actions.mxobject.RollbackAction;
import com.dravivo.modules.microflowengine.actions.other.LogMessageAction;
import com.dravivo.modules.microflowengine.actions.variable.CreateOrChangeVariableAction;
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

public class CoreMicroflowActionFactory implements MicroflowActionFactory {
    /**
     * Returns a new mutable set on each call holding exactly the sixteen model action types that
     * createMicroflowAction has a branch for. A new type needs an entry here and a branch there to
     * be fully supported.
     */
    public static Set<Class<? extends ModelMicroflowAction>> getClasses() {
        return Sets.newHashSet(
                ModelJavaActionCallAction.class,
                ModelMicroflowCallAction.class,
                ModelChangeListAction.class,
                ModelCreateListAction.class,
                ModelListOperationAction.class,
                ModelAggregateListAction.class,
                ModelCastAction.class,
                ModelChangeObjectAction.class,
                ModelCreateObjectAction.class,
                ModelCommitAction.class,
                ModelDeleteAction.class,
                ModelRetrieveAction.class,
                ModelRollbackAction.class,
                ModelChangeVariableAction.class,
                ModelCreateVariableAction.class,
                ModelLogMessageAction.class
        );
    }

    @Override
    public MicroflowAction createMicroflowAction(LocalComponent component, ModelMicroflowAction action) {
        // The container is cast to ModelActionActivity before dispatch, so every action passed in
        // must sit inside an action activity, not only cast actions, which are the only builders
        // that use it.
        ModelActionActivity activity = (ModelActionActivity)action.getContainer();
        MicroflowAction microflowAction = null;
        // Branches are tried in order and the first matching instanceof wins; each calls one
        // private builder and its result is returned unchanged.
        if (action instanceof ModelJavaActionCallAction) {
            microflowAction = createJavaAction(component, (ModelJavaActionCallAction)action);
        }
        else if (action instanceof ModelMicroflowCallAction) {
            microflowAction = createSubMicroflowAction(component, (ModelMicroflowCallAction)action);
        }
        else if (action instanceof ModelChangeListAction) {
            microflowAction = createChangeListAction(component, (ModelChangeListAction)action);
        }
        else if (action instanceof ModelCreateListAction) {
            microflowAction = createCreateListAction((ModelCreateListAction)action);
        } else if (action instanceof ModelListOperationAction) {
            microflowAction = createListOperationAction(component, (ModelListOperationAction)action);
        } else if (action instanceof ModelAggregateListAction) {
            microflowAction = createAggregateAction(component, (ModelAggregateListAction)action);
        } else if (action instanceof ModelCastAction) {
            microflowAction = createCastAction((ModelCastAction)action, activity);
        } else if (action instanceof ModelChangeObjectAction) {
            microflowAction = createChangeAction(component, (ModelChangeObjectAction)action);
        } else if (action instanceof ModelCreateObjectAction) {
            microflowAction = createCreateChangeAction(component, (ModelCreateObjectAction)action);
        } else if (action instanceof ModelCommitAction) {
            microflowAction = createCommitAction(component, (ModelCommitAction)action);
        } else if (action instanceof ModelDeleteAction) {
            microflowAction = createDeleteAction(component, (ModelDeleteAction)action);
        } else if (action instanceof ModelRetrieveAction) {
            microflowAction = createRetrieveAction(component, (ModelRetrieveAction)action);
        } else if (action instanceof ModelRollbackAction) {
            microflowAction = createRollbackAction(component, (ModelRollbackAction)action);
        } else if (action instanceof ModelChangeVariableAction) {
            // Change-variable and create-variable share one builder: the change path supplies the
            // new value and the changed variable, the create path the initial value and the new
            // variable's name.
            microflowAction = createCreateOrChangeVariableAction(component, ((ModelChangeVariableAction)action).value(), ((ModelChangeVariableAction)action).changeVariableName());
        } else if (action instanceof ModelCreateVariableAction) {
            microflowAction = createCreateOrChangeVariableAction(component, ((ModelCreateVariableAction)action).initialValue(), ((ModelCreateVariableAction)action).variableName());
        } else if (action instanceof ModelLogMessageAction) {
            microflowAction = createLogMessageAction(component, (ModelLogMessageAction)action);
        } else {
            // Reached for any model action type outside the sixteen listed in getClasses; the
            // message carries the runtime class name.
            throw new DravivoRuntimeException("Unknown model microflow action type '" + action.getClass().getName() + "'.");
        }
        return microflowAction;
    }

    /**
     * Builds a JavaAction from two sources: the declared parameters of the Java action definition
     * looked up by name in the component store, and the call's own parameter mappings, whose
     * arguments are parsed into expressions.
     */
    private MicroflowAction createJavaAction(LocalComponent component, ModelJavaActionCallAction action) {
        List<ModelJavaActionParameterMapping> parameterMappings = action.getParameterMappings();
        String actionName = action.getJavaAction();
        // Keeps the definition's parameter declaration order, mapping each parameter name to a
        // data type created from its type string.
        Map<String, IDataType> returnParamTypes = new LinkedHashMap<String, IDataType>();
        ModelJavaAction modelJavaAction = component.store().getJavaActions().get(actionName);
        for (ModelJavaActionParameter modelJavaActionParameter: modelJavaAction.getParameters()) {
            IDataType dataType = component.core().createDataType(modelJavaActionParameter.getType());
            returnParamTypes.put(modelJavaActionParameter.getName(), dataType);
        }
        Map<String, MxExpression> parameterMap = new HashMap<String, MxExpression>();
        for (ModelJavaActionParameterMapping mapping: parameterMappings) {
            // Mapping parameters are qualified names and only the part after the last dot is kept,
            // so 'MyModule.MyAction.amount' becomes 'amount'. A name with no dot yields an empty
            // string from substringAfterLast, and a later mapping with the same key replaces an
            // earlier one.
            String parameterKey = StringUtils.substringAfterLast(mapping.getParameter(), ".");
            MxExpression parameterValue = LanguageParser.parseMxExpression(component, mapping.getArgument());
            parameterMap.put(parameterKey, parameterValue);
        }
        // The return type comes from the definition, while the output variable name comes from the
        // call.
        IDataType returnType = component.core().createDataType(modelJavaAction.getReturnType());
        return new JavaAction(component, actionName, returnParamTypes, parameterMap, returnType, action.getOutputVariableName());
    }

    /**
     * Builds a SubMicroflowAction naming the called microflow, with each mapped argument parsed
     * into an expression keyed by parameter name.
     */
    private MicroflowAction createSubMicroflowAction(LocalComponent component, ModelMicroflowCallAction action) {
        ModelMicroflowCall microflowCall = action.getMicroflowCall();
        List<ModelMicroflowCallParameterMapping> parameterMappings = microflowCall.getParameterMappings();
        String returnParam = action.getOutputVariableName();
        Map<String, MxExpression> parameterMap = new HashMap<String, MxExpression>();
        for (ModelMicroflowCallParameterMapping parameterMapping: parameterMappings) {
            // Only a name with exactly three dot-separated parts is shortened to its last part:
            // 'Mod.Flow.count' becomes 'count', while 'count' or 'A.B' are kept whole. Java action
            // and rule mappings, by contrast, always take the part after the last dot.
            String parameterKey = parameterMapping.getParameter().split("\\.").length == 3 ? StringUtils.substringAfterLast(parameterMapping.getParameter(), ".") : parameterMapping.getParameter();
            MxExpression parameterValue = LanguageParser.parseMxExpression(component, parameterMapping.getArgument());
            parameterMap.put(parameterKey, parameterValue);
        }
        return new SubMicroflowAction(component, microflowCall.getMicroflow(), parameterMap, returnParam);
    }

    private MicroflowAction createChangeListAction(LocalComponent component, ModelChangeListAction action) {
        // An empty value string is not parsed; null is passed instead, so ChangeListAction
        // receives no expression.
        MxExpression value = "".equals(action.getValue()) ? null : LanguageParser.parseMxExpression(component, action.getValue());
        return new ChangeListAction(
                component,
                action.getChangeVariableName(),
                action.getType(),
                value
        );
    }

    /**
     * A new list is built as a CreateOrChangeVariableAction with no initial expression and the
     * flag set to true, whereas createCreateOrChangeVariableAction passes false.
     */
    private MicroflowAction createCreateListAction(ModelCreateListAction action) {
        return new CreateOrChangeVariableAction(
                action.getOutputVariableName(),
                null,
                true
        );
    }

    /**
     * A non-empty attribute wins and is reduced by Paths.getAttributeName; only when the attribute
     * string is empty is the association returned as given. The attribute must not be null, since
     * isEmpty is called on it.
     */
    private static String determineMemberName(ModelInspectAttribute operation) {
        String attribute = operation.getAttribute();
        if (!attribute.isEmpty()) {
            return Paths.getAttributeName(attribute);
        }
        return operation.getAssociation();
    }

    private MicroflowAction createListOperationAction(LocalComponent component, ModelListOperationAction action) {
        ModelListOperation operation = action.getOperation();
        // The expression and member name are derived only for attribute-inspecting operations; for
        // every other operation both are null and ListOperationAction receives just the operation
        // and the output variable name.
        MxExpression expression = operation instanceof ModelInspectAttribute ? LanguageParser.parseMxExpression(component, ((ModelInspectAttribute)operation).getExpression()) : null;
        String memberName = operation instanceof ModelInspectAttribute ? determineMemberName((ModelInspectAttribute) operation) : null;
        return new ListOperationAction(component,
            memberName, expression,
            operation, action.getOutputVariableName());
    }

    /**
     * Passes the model values through unchanged; no expression is parsed for aggregates.
     */
    private MicroflowAction createAggregateAction(LocalComponent component, ModelAggregateListAction action) {
        return new AggregateAction(component,
                action.getInputListVariableName(),
                action.getAggregateFunction(),
                action.getAttribute(),
                action.getOutputVariableName()
        );
    }

    private MicroflowAction createCastAction(ModelCastAction action, ModelActionActivity activity) {
        // A cast takes its variable from the inheritance split it follows. The origin of the first
        // incoming sequence flow must be a ModelInheritanceSplit, or these casts throw
        // ClassCastException, and an activity without incoming flows fails on get(0).
        ModelInheritanceSplit inheritanceSplit = (ModelInheritanceSplit) ((ModelSequenceFlow)activity.getIncomingSequenceFlows().get(0)).getOrigin();
        return new CastAction(inheritanceSplit.getSplitVariableName(), action.getOutputVariableName());
    }

    private MicroflowAction createChangeAction(LocalComponent component, ModelChangeObjectAction action) {
        // Change items are built first; the commit and refresh flags are read straight from the
        // model.
        List<ChangeActionItem> items = createChangeItems(component, action);
        String changeVariableName = action.getChangeVariableName();
        return new ChangeAction(
                component,
                action.getCommit(),
                changeVariableName,
                items,
                action.getRefreshInClient()
        );
    }

    /**
     * Shared by change and create actions, since both arrive as ModelChangeMembersAction; the
     * items keep their model order.
     */
    private List<ChangeActionItem> createChangeItems(LocalComponent component, ModelChangeMembersAction action) {
        List<ChangeActionItem> items = new ArrayList<ChangeActionItem>();
        for (ModelMemberChange item: action.getItems()) {
            ChangeActionItem.ChangeType type = null;
            // Maps the model change type one to one onto ChangeActionItem.ChangeType.
            switch (item.getType()) {
                case SET:
                    type = ChangeActionItem.ChangeType.SET;
                    break;
                case REMOVE:
                    type = ChangeActionItem.ChangeType.REMOVE;
                    break;
                case ADD:
                    type = ChangeActionItem.ChangeType.ADD;
                    break;
            }
            // Keeps the text after the last dot, so 'Mod.Customer.Name' becomes 'Name'. With no
            // dot, lastIndexOf gives -1, so substring(0) keeps the whole string.
            String attribute = item.getAttribute().substring(item.getAttribute().lastIndexOf(".") + 1);
            String association = item.getAssociation();
            // Each item's value string is parsed into the expression the item evaluates.
            MxExpression value = LanguageParser.parseMxExpression(component, item.getValue());
            items.add(new ChangeActionItem(
                    type,
                    attribute,
                    association,
                    value
            ));
        }
        return items;
    }

    /**
     * Resolves the entity name to its meta object through component.core(); the change items come
     * from the same helper that change actions use.
     */
    private CreateChangeAction createCreateChangeAction(LocalComponent component, ModelCreateObjectAction action) {
        return new CreateChangeAction(component,
                component.core().getMetaObject(action.getEntity()),
                action.getCommit(),
                action.getOutputVariableName(),
                createChangeItems(component, action),
                action.getRefreshInClient()
        );
    }

    private MicroflowAction createCommitAction(LocalComponent component, ModelCommitAction action) {
        return new CommitAction(
                component,
                action.getCommitVariableName(),
                action.getWithEvents(),
                action.getRefreshInClient()
        );
    }

    private MicroflowAction createDeleteAction(LocalComponent component, ModelDeleteAction action) {
        return new DeleteAction(
                component,
                action.getDeleteVariableName(),
                action.getRefreshInClient()
        );
    }

    /**
     * Chooses between two retrieve actions by source type. Association sources build
     * RetrieveFromCacheAction from a start variable and an association; any other source builds
     * RetrieveByXPathAction.
     */
    private MicroflowAction createRetrieveAction(LocalComponent component, ModelRetrieveAction action) {
        // The data type is taken from the retrieve source and shared by both branches.
        IDataType type = component.core().createDataType(action.getRetrieveSource().getDataType());
        String outputVariableName = action.getOutputVariableName();
        if (action.getRetrieveSource() instanceof ModelAssociationRetrieveSource) {
            ModelAssociationRetrieveSource retrieveSource = (ModelAssociationRetrieveSource) action.getRetrieveSource();
            return new RetrieveFromCacheAction(
                    component,
                    type,
                    outputVariableName,
                    retrieveSource.getStartVariableName(),
                    retrieveSource.getAssociation()
            );
        }

        // Any source that is not an association source must be a database source, or this cast
        // throws ClassCastException.
        ModelDatabaseRetrieveSource retrieveSource = (ModelDatabaseRetrieveSource) action.getRetrieveSource();
        // Each carriage return and line feed becomes one space, so a CRLF line break turns into
        // two spaces and the constraint is passed on as a single line.
        String xpath = retrieveSource.getXPathConstraint().replaceAll("[\r\n]", " ");
        // Sort items keep the model's order. Each key is the attribute path converted by
        // getClientPath(false) and each value is the sort order's string form; a repeated path
        // replaces the earlier order but keeps its first position.
        Map<String, String> sortItems = new LinkedHashMap<String, String>();
        for (ModelSortItem sortItem: retrieveSource.getSortItemList().getItems()) {
            sortItems.put(new AttributePath(sortItem.getAttributePath()).getClientPath(false), sortItem.getSortOrder().stringValue());
        }
        // A constant range passes its single-object flag, with null limit and offset.
        if (retrieveSource.getRange() instanceof ModelConstantRange) {
            ModelConstantRange range = (ModelConstantRange)retrieveSource.getRange();
            return new RetrieveByXPathAction(
                    component,
                    range.getSingleObject(),
                    xpath,
                    sortItems,
                    type,
                    outputVariableName,
                    null,
                    null
            );
        } else if (retrieveSource.getRange() instanceof ModelCustomRange) {
            // A custom range always passes false for single object; an empty limit or offset
            // string gives null instead of a parsed expression.
            ModelCustomRange range = (ModelCustomRange)retrieveSource.getRange();
            MxExpression limitExpression = "".equals(range.getLimitExpression()) ? null : LanguageParser.parseMxExpression(component, range.getLimitExpression());
            MxExpression offsetExpression = "".equals(range.getOffsetExpression()) ? null : LanguageParser.parseMxExpression(component, range.getOffsetExpression());
            return new RetrieveByXPathAction(
                    component,
                    false,
                    xpath,
                    sortItems,
                    type,
                    outputVariableName,
                    limitExpression,
                    offsetExpression
            );
        } else {
            // Any other range type ends the build with an exception that carries no message.
            throw new DravivoRuntimeException();
        }
    }

    private MicroflowAction createRollbackAction(LocalComponent component, ModelRollbackAction action) {
        return new RollbackAction(
                component,
                action.getRollbackVariableName(),
                action.getRefreshInClient()
        );
    }

    /**
     * An empty value string yields a null expression instead of a parsed one, and the flag passed
     * is always false.
     */
    private MicroflowAction createCreateOrChangeVariableAction(LocalComponent component, String value, String outputVariableName) {
        MxExpression expression = "".equals(value) ? null : LanguageParser.parseMxExpression(component, value);
        return new CreateOrChangeVariableAction(
                outputVariableName,
                expression,
                false
        );
    }

    /**
     * The log node is optional, so an empty string gives null. MicroflowUtil turns the message
     * template into a list of parameter expressions, while the template's raw text is passed
     * separately.
     */
    private MicroflowAction createLogMessageAction(LocalComponent component, ModelLogMessageAction action) {
        LogLevel level = getLevel(action.getLevel());
        MxExpression node = action.getNode().isEmpty() ? null : LanguageParser.parseMxExpression(component, action.getNode());
        List<MxExpression> parameterValues = MicroflowUtil.createMicroflowExpressionsFromTemplate(component, action.getMessageTemplate());
        return new LogMessageAction(component.core(), level, node, action.getMessageTemplate().getText(), parameterValues, action.getIncludeLatestStackTrace());
    }

    /**
     * Maps each of the six model log levels onto the LogLevel of the same name; any other value
     * throws, and a null level throws NullPointerException from the switch itself.
     */
    private LogLevel getLevel(ModelLogLevel level) {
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
            default:
                throw new DravivoRuntimeException("Unknown log level '" + level + "'");
        }
    }
}
