/*
 * Turns model microflow actions into runtime MicroflowAction objects that the engine can execute.
 * createMicroflowAction tests the concrete model type and hands it to one private builder per
 * type. Each builder reads names and flags from the model, parses string expressions into
 * MxExpression through LanguageParser, and resolves data types or meta objects through the
 * component's core. Several builders turn an empty expression string into a null expression
 * instead of parsing it. The factory keeps no state, so each call builds a fresh action from its
 * arguments alone.
 */
package com.dravivo.modules.microflowengine.actions.impl;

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
import com.dravivo.model.microflows.ModelSequenceFlow;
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
import com.dravivo.modules.microflowengine.actions.mxobject.CreateAction;
import com.dravivo.modules.microflowengine.actions.mxobject.CreateChangeAction;
import com.dravivo.modules.microflowengine.actions.mxobject.DeleteAction;
import com.dravivo.modules.microflowengine.actions.mxobject.RetrieveByXPathAction;
import com.dravivo.modules.microflowengine.actions.mxobject.RetrieveFromCacheAction;
import com.dravivo.modules.microflowengine.actions.mxobject.RollbackAction;
import com.dravivo.modules.microflowengine.actions.other.LogMessageAction;
import com.dravivo.modules.microflowengine.actions.variable.ChangeVariableAction;
import com.dravivo.modules.microflowengine.actions.variable.CreateVariableAction;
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

/**
 * Has no fields, so a single instance can serve any number of calls.
 */
public class CoreMicroflowActionFactory implements MicroflowActionFactory {

    /**
     * Builds a new set on every call, holding the seventeen model action classes that
     * createMicroflowAction has branches for. A class added here but given no branch there reaches
     * the unknown-type exception at run time.
     */
    public static Set<Class<? extends ModelMicroflowAction>> getClasses() {
        return Sets.newHashSet(
                /* Actioncall */
                ModelJavaActionCallAction.class,
                ModelMicroflowCallAction.class,
                /* List */
                ModelChangeListAction.class, 
                ModelCreateListAction.class, 
                ModelListOperationsAction.class,
                ModelAggregateAction.class,
                /* Mxobject */
                ModelCastAction.class,
                ModelChangeAction.class, ModelCreateAction.class, ModelCreateChangeAction.class,
                ModelCommitAction.class, ModelDeleteAction.class,
                ModelRetrieveAction.class,
                ModelRollbackAction.class,
                /* Variable */
                ModelChangeVariableAction.class, ModelCreateVariableAction.class,
                /* Other */
                ModelLogMessageAction.class
                );
    }

    @Override
    public MicroflowAction createMicroflowAction(LocalComponent component, ModelMicroflowAction modelAction) {
        // The container is cast before dispatch, so a model action whose container is not a
        // ModelActionActivity fails with a ClassCastException even though only the cast builder
        // uses the activity.
        ModelActionActivity activity = (ModelActionActivity) modelAction.getContainer();
        MicroflowAction action = null;
        // Branches are tested top to bottom and the first instanceof match wins, so a subtype
        // placed below its supertype would never reach its own builder.
        if (modelAction instanceof ModelJavaActionCallAction) {
            /* Actioncall */
            action = createJavaAction(component, (ModelJavaActionCallAction) modelAction);
        } else if (modelAction instanceof ModelMicroflowCallAction) {
            // Sub-microflow calls map their parameter names separately from Java action calls; see
            // createSubMicroflowAction.
            action = createSubMicroflowAction(component, (ModelMicroflowCallAction) modelAction);
        }
        /* List */
        else if (modelAction instanceof ModelChangeListAction) {
            action = createChangeListAction(component, (ModelChangeListAction) modelAction);
        } else if (modelAction instanceof ModelCreateListAction) {
            action = createCreateListAction((ModelCreateListAction) modelAction);
        } else if (modelAction instanceof ModelListOperationsAction) {
            action = createListOperationAction(component, (ModelListOperationsAction) modelAction);
        } else if (modelAction instanceof ModelAggregateAction) {
            action = createAggregateAction(component, (ModelAggregateAction) modelAction);
        }
        /* MxObject */
        else if (modelAction instanceof ModelCastAction) {
            // Only the cast builder needs the activity, because it finds its input variable from
            // the flow graph rather than from the action itself.
            action = createCastAction((ModelCastAction) modelAction, activity);
        }
        else if (modelAction instanceof ModelChangeAction) {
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
        }else if (modelAction instanceof ModelRollbackAction) {
            action = createRollbackAction(component, (ModelRollbackAction) modelAction);
        }
        /* Variable */
        else if (modelAction instanceof ModelChangeVariableAction) {
            action = createChangeVariableAction(component, (ModelChangeVariableAction) modelAction);
        } else if (modelAction instanceof ModelCreateVariableAction) {
            action = createCreateVariableAction(component, (ModelCreateVariableAction) modelAction);
        } else if (modelAction instanceof ModelLogMessageAction) {
            action = createLogMessageAction(component, (ModelLogMessageAction) modelAction);
        }
        else {
            // Any model type not matched above ends here, and the message names its concrete
            // class.
            throw new DravivoRuntimeException("Unknown model microflow action type '" + modelAction.getClass().getName() + "'.");
        }
        return action;
    }

    /**
     * Builds a Java action call from two sources: the declared parameter names of the Java action
     * found in the store, and the argument expressions mapped in the call.
     */
    private MicroflowAction createJavaAction(LocalComponent component, ModelJavaActionCallAction action) {
        List<ModelJavaActionParameterMapping> paramMappings = action.getParameterMappings();
        String javaActionName = action.getJavaAction();
        List<String> javaActionParams = new ArrayList<String>();
        // The Java action is looked up by the name stored on the call, and its definition supplies
        // both the parameter list and the return type.
        ModelJavaAction javaAction = component.store().getJavaActions().get(javaActionName);
        // The names are copied in the order the Java action declares them, so javaActionParams
        // keeps that declared order.
        for (ModelJavaActionParameter javaActionParam : javaAction.getParameters()) {
            javaActionParams.add(javaActionParam.getName());
        }
        Map<String, MxExpression> parameters = new HashMap<String, MxExpression>();
        for (ModelJavaActionParameterMapping mapping : paramMappings) {
            // The mapping key is the text after the last dot of the qualified parameter, for
            // example "Module.Action.Amount" becomes "Amount". Any second mapping with the same
            // short name replaces the first.
            parameters.put(StringUtils.substringAfterLast(mapping.getParameter(), "."),
                    LanguageParser.parseMxExpression(component, mapping.getArgument()));
        }

        // The declared return type string is turned into an IDataType here so that the runtime
        // action can type its result variable.
        IDataType returnType = component.core().createDataType(javaAction.getReturnType());
        return new JavaAction(component, javaActionName, javaActionParams, parameters,
                returnType, action.getResultVariableName());
    }

    private MicroflowAction createSubMicroflowAction(LocalComponent component, ModelMicroflowCallAction action) {
        ModelMicroflowCall call = action.getMicroflowCall();
        List<ModelMicroflowCallParameterMapping> parameters = call.getParameterMappings();
        String resultName = action.getResultVariableName();
        Map<String, MxExpression> params = new HashMap<String, MxExpression>();
        for (ModelMicroflowCallParameterMapping mapping : parameters) {
            // The name is split on literal dots. Exactly three parts, such as
            // "Module.Flow.Customer", keep only "Customer". Any other count keeps the string
            // whole, so "Customer" stays "Customer" and "A.B.C.D" stays "A.B.C.D".
            String param = mapping.getParameter().split("\\.").length == 3 ? StringUtils.substringAfterLast(mapping.getParameter(), ".") : mapping.getParameter();
            params.put(param, LanguageParser.parseMxExpression(component, mapping.getArgument()));
        }
        return new SubMicroflowAction(component, call.getMicroflow(), params, resultName);
    }

    private MicroflowAction createChangeListAction(LocalComponent component, ModelChangeListAction action) {
        // An empty value string gives a null expression and is not parsed. Any other text is
        // parsed against the component.
        MxExpression value = "".equals(action.getValue()) ? null : LanguageParser.parseMxExpression(component, action.getValue());
        return new ChangeListAction(component, action.getChangeVariableName(), action.getType(), value);
    }

    private MicroflowAction createCreateListAction(ModelCreateListAction action) {
        // A create-list action is built as a variable creation whose Object data type names the
        // model's entity. It starts with no initial expression.
        return new CreateVariableAction(action.getVariableName(), new DataType(IDataType.DataTypeEnum.Object, action.getEntity(), true), null);
    }

    private MicroflowAction createListOperationAction(LocalComponent component, ModelListOperationsAction action) {
        ModelListOperation operation = action.getNewOperation();
        // The expression and the attribute name are derived only for a ModelInspectAttribute
        // operation. Any other operation passes null for both and is handed over as it stands.
        MxExpression expression = operation instanceof ModelInspectAttribute ? LanguageParser.parseMxExpression(component, ((ModelInspectAttribute)operation).getExpression()) : null;
        // Only the attribute name is taken from the attribute path, through
        // Paths.getAttributeName.
        String attributeName = operation instanceof ModelInspectAttribute ? Paths.getAttributeName(((ModelInspectAttribute)operation).getAttribute()) : null;
        return new ListOperationAction(component, attributeName, expression, operation, action.getResultVariableName());
    }
    
    private MicroflowAction createAggregateAction(LocalComponent component, ModelAggregateAction action) {
        // Passes the aggregate variable, function, attribute and result variable through as they
        // stand, with no parsing.
        return new AggregateAction(component, action.getAggregateVariableName(), action.getAggregateFunction(), action.getAttribute(), action.getVariableName());
    }

    private MicroflowAction createCastAction(ModelCastAction action, ModelActionActivity activity) {
        // Walks back to the variable being cast. It takes the first incoming sequence flow of the
        // activity and casts that flow's origin to ModelInheritanceSplit. An activity with no
        // incoming flows throws IndexOutOfBoundsException, and an origin of any other kind throws
        // ClassCastException.
        ModelSequenceFlow flow = (ModelSequenceFlow) activity.getIncomingSequenceFlows().get(0);
        ModelInheritanceSplit split = (ModelInheritanceSplit)flow.getOriginPointer();
        // The cast reads the split's variable and writes the result under the cast action's own
        // variable name.
        return new CastAction(split.getSplitVariableName(), action.getVariableName());
    }

    private MicroflowAction createChangeAction(LocalComponent component, ModelChangeAction action) {
        // The items are built by the same helper that createCreateChangeAction uses.
        List<ChangeActionItem> items = createChangeItems(component, action);
        String variableName = action.getChangeVariableName();
        return new ChangeAction(component, action.getCommit(), variableName, items, action.getRefreshInClient());
    }

    /**
     * Takes ModelChangeItemsAction so that both the change builder and the create-change builder
     * can share it.
     */
    private List<ChangeActionItem> createChangeItems(LocalComponent component, ModelChangeItemsAction action) {
        List<ChangeActionItem> actionItems = new ArrayList<ChangeActionItem>();
        for (ModelChangeActionItem modelItem : action.getItems()) {
            ChangeActionItem.ChangeType newType = null;
            // Maps the model change type to the runtime type one to one. Any other value leaves
            // newType null, and the item is still added with that null type.
            switch (modelItem.getType()) {
            case SET:
                newType = ChangeActionItem.ChangeType.SET;
                break;
            case REMOVE:
                newType = ChangeActionItem.ChangeType.REMOVE;
                break;
            case ADD:
                newType = ChangeActionItem.ChangeType.ADD;
                break;
            default:
                break;
            }
            // The member name is the text after the last dot, for example "Module.Order.Total"
            // gives "Total". A name with no dot gives lastIndexOf -1, plus 1 is 0, so the whole
            // string is kept.
            String memberName = modelItem.getAttribute().substring(modelItem.getAttribute().lastIndexOf(".") + 1);
            String association = modelItem.getAssociation();
            // Unlike the other builders, the item value is always parsed, with no check for an
            // empty string.
            MxExpression value = LanguageParser.parseMxExpression(component, modelItem.getValue());
            actionItems.add(new ChangeActionItem(newType, memberName, association, value));
        }
        return actionItems;
    }

    private MicroflowAction createCreateAction(LocalComponent component, ModelCreateAction action) {
        return new CreateAction(component, action.getEntity(), action.getVariableName(), action.getRefreshInClient());
    }

    private CreateChangeAction createCreateChangeAction(LocalComponent component, ModelCreateChangeAction action) {
        // Resolves the entity name to its meta object through the core, whereas createCreateAction
        // passes the entity name through unresolved.
        return new CreateChangeAction(component, component.core().getMetaObject(action.getEntity()), action.getCommit(),
                action.getVariableName(), createChangeItems(component, action), action.getRefreshInClient());

    }

    private MicroflowAction createCommitAction(LocalComponent component, ModelCommitAction action) {
        return new CommitAction(component, action.getCommitVariableName(), action.getWithEvents(), action.getRefreshInClient());
    }

    private MicroflowAction createDeleteAction(LocalComponent component, ModelDeleteAction action) {
        return new DeleteAction(component, action.getDeleteVariableName(), action.getRefreshInClient());
    }

    private MicroflowAction createRetrieveAction(LocalComponent component, ModelRetrieveAction action) {
        // The result type comes from the retrieve source's type and is computed before the kind of
        // source is checked, so both kinds share it.
        IDataType resultDataType = component.core().createDataType(action.getRetrieveSource().getType());
        String resultVariableName = action.getResultVariableName();
        
        // An association source is read from cache, starting from a variable and following an
        // association id. Any other source is cast to ModelDatabaseRetrieveSource, and a source of
        // another kind throws ClassCastException.
        if (action.getRetrieveSource() instanceof ModelAssociationRetrieveSource) {
            ModelAssociationRetrieveSource source = (ModelAssociationRetrieveSource)action.getRetrieveSource();
            return new RetrieveFromCacheAction(component, resultDataType, resultVariableName, source.getStartVariableName(), source.getAssociationId());
        } else {
            ModelDatabaseRetrieveSource databaseSource = (ModelDatabaseRetrieveSource)action.getRetrieveSource();
            // Each CR and each LF becomes one space, so a multi-line constraint turns into a
            // single line. For example "[A = 1\r\nand B = 2]" becomes "[A = 1  and B = 2]", with
            // two spaces.
            String xpathConstraint = databaseSource.getXpathConstraint().replaceAll("[\r\n]", " ");
            // LinkedHashMap keeps the sort keys in model order, which sets their priority. A
            // repeated client path overwrites the order value but keeps its first position.
            Map<String, String> sorting = new LinkedHashMap<String, String>();
            for (ModelRetrieveSorting item: databaseSource.getNewSortings().getSortings()) {
                sorting.put(new AttributePath(item.getAttributePath()).getClientPath(false), item.getSortOrder().stringValue());
            }

            if (databaseSource.getRange() instanceof ModelConstantRange) {
                ModelConstantRange range = (ModelConstantRange)databaseSource.getRange();
                // A constant range passes the model's single-object flag and no limit or offset.
                return new RetrieveByXPathAction(component, range.getSingleObject(), xpathConstraint, sorting, resultDataType, resultVariableName, null, null);
            } else if (databaseSource.getRange() instanceof ModelCustomRange) {
                ModelCustomRange range = (ModelCustomRange)databaseSource.getRange();
                // An empty limit or offset expression becomes null and is not parsed. The same
                // rule applies to the offset on the next line.
                MxExpression limit = "".equals(range.getLimitExpression()) ? null : LanguageParser.parseMxExpression(component, range.getLimitExpression());
                MxExpression offset = "".equals(range.getOffsetExpression()) ? null : LanguageParser.parseMxExpression(component, range.getOffsetExpression());
                // A custom range always retrieves a list, so the single-object flag is fixed at
                // false.
                return new RetrieveByXPathAction(component, false, xpathConstraint, sorting, resultDataType, resultVariableName, limit, offset);
            } else {
                // Range kinds other than constant and custom are rejected with an exception that
                // carries no message.
                throw new DravivoRuntimeException();
            }
        }
    }

    private MicroflowAction createRollbackAction(LocalComponent component, ModelRollbackAction action) {
        return new RollbackAction(component, action.getRollbackVariableName(), action.getRefreshInClient());
    }

    private MicroflowAction createChangeVariableAction(LocalComponent component, ModelChangeVariableAction action) {
        String value = action.getValue();
        // An empty value gives a null expression and is not parsed.
        MxExpression expression = "".equals(value) ? null : LanguageParser.parseMxExpression(component, value);
        return new ChangeVariableAction(action.getChangeVariableName(), expression);
    }

    private MicroflowAction createCreateVariableAction(LocalComponent component, ModelCreateVariableAction action) {
        String initialValue = action.getInitialValue();
        // An empty initial value gives a null expression. The variable's type is resolved
        // separately from the model's type string.
        MxExpression expression = "".equals(initialValue) ? null : LanguageParser.parseMxExpression(component, initialValue);
        IDataType type = component.core().createDataType(action.getType());
        return new CreateVariableAction(action.getVariableName(), type, expression);
    }

    private MicroflowAction createLogMessageAction(LocalComponent component, ModelLogMessageAction action) {
        LogLevel level = getLevel(action.getLevel());
        // Uses isEmpty, so an empty node string gives a null node expression.
        MxExpression node = action.getNode().isEmpty() ? null : LanguageParser.parseMxExpression(component, action.getNode());
        // The template's parameters are parsed into expressions, and the template's raw text is
        // passed alongside them to the log action.
        List<MxExpression> parameters = MicroflowUtil.createMicroflowExpressionsFromTemplate(component, action.getMessageTemplate());
        return new LogMessageAction(component.core(), level, node, action.getMessageTemplate().getText(), parameters, action.getIncludeLatestStackTrace());
    }
    
    /**
     * Maps each of the six model log levels to the runtime level of the same name. Any other value
     * throws, with the level's name in the message.
     */
    private LogLevel getLevel(ModelLogLevel level) {
        switch(level) {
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
