package com.dravivo.core.component;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.action.user.ChangeAction;
import com.dravivo.core.action.user.CommitAction;
import com.dravivo.core.action.user.CreateAction;
import com.dravivo.core.action.user.DeleteAction;
import com.dravivo.core.action.user.RetrieveXPathAction;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.conf.Tokens;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.core.objectmanagement.DravivoIdentifier;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.core.session.SystemSession;
import com.dravivo.core.session.User;
import com.dravivo.core.session.UserSession;
import com.dravivo.core.util.DataType;
import com.dravivo.ExtendedContext;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IProfiler;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.systemwideinterfaces.core.IUser;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.Exceptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Facade for one component's core operations. Most calls check their arguments and then hand off
 * to the component's action factory and action manager. Context arguments are cast to
 * ExtendedContext in many places, so contexts passed in must implement it.
 */
public final class  InternalCore
implements ICore {

    @Deprecated
    public enum Mode {
        DEVELOPMENT,
        TESTING,
        ACCEPTANCE,
        PRODUCTION,
        TRIAL
    }

    /**
     * Shared by every instance of this class. Mode, configuration, logging, i18n and startup time
     * come from this runtime, not from the component.
     */
    private static MxRuntime runtime = MxRuntimeImpl.getInstance();

    private IProfiler profiler;

    private final ComponentModelStore  componentModelStore;
    private final LocalComponent       cm;

    /**
     * The model store is read once here, so microflow and java action lookups use the store the
     * component had at construction.
     */
    public InternalCore(LocalComponent componentModel) {
        cm = componentModel;
        this.componentModelStore = cm.store();
    }

    @Deprecated
    public static Mode getMode() {
        return runtime.getMode();
    }

    @Override
    public boolean isInDevelopment() {
        return runtime.getConfiguration().isInDevelopment();
    }

    @Override
    public String getXASId() {
        return runtime.getConfiguration().getXASId();
    }

    /**
     * Get a list of microflow names
     * @return a list of microflow names
     */
    @Override
    public Set<String> getMicroflowNames() {
        return componentModelStore.getMicroflows().keySet();
    }

    /**
     * Get the input parameters for a microflow or java action
     * @param microflowName : name of the microflow or java action
     * @return	: the input parameter types by name, or an empty map when the name is unknown
     */
    @Override
    public Map<String, IDataType> getInputParameters(String microflowName) {
        // Microflows are checked before java actions, so a name present in both resolves to the
        // microflow's parameters.
        if (componentModelStore.getMicroflows().containsKey(microflowName)) {
            return cm.microflowEngine().getMicroflowInputParameterTypes(microflowName);
        }
        else if (componentModelStore.getJavaActions().containsKey(microflowName))
            return cm.actionFactory().getJavaActionParameterTypes(microflowName);
        else
            return Maps.newHashMap();
    }

    /**
     * Get the data type of the return value of a microflow or java action.
     * @param microflowName : name of the microflow
     * @return a core datatype object containing info about the return type
     */
    @Override
    public IDataType getReturnType(String microflowName) {
        if (componentModelStore.getMicroflows().containsKey(microflowName)) {
            return cm.microflowEngine().getMicroflowReturnType(microflowName);
        }
        // Any name that is not a microflow, including an unknown one, is passed to the java action
        // lookup. What happens for an unknown name depends on that lookup.
        return cm.actionFactory().getJavaActionReturnType(microflowName);
    }

    /**
     * Evaluate the expression with the specified variables and return the result.
     * @param context		: runtime context
     * @param variables		: the variables and their values
     * @param expression	: the expression
     * @return				: The result of the expression evaluation.
     */
    @Override
    public Object evaluateExpression(IContext context, Map<String, Object> variables, String expression) {
        return cm.microflowEngine().evaluateMicroflowExpression(context, variables, expression);
    }

    /**
     * Execute a CoreAction asynchronously
     * @param action The action to be executed
     * @return A reference to the execution process
     */
    @Override
    public <T extends CoreAction<R>,R> Future<R> execute(T action) {
        // Both the action and its context are required. The action manager is only reached with an
        // action that carries a context.
        if(action == null)
            throw new IllegalArgumentException("Action should not be null");
        if(action.getContext() == null)
            throw new IllegalArgumentException("Action context should not be null");

        return cm.actionManager().execute(action);
    }

    /**
     * Execute a CoreAction, synchronously (caller waits for result), return value is of a generic type.
     * @param action The action to be executed
     * @return The return value of the action that has been executed
     * @throws CoreException When the action fails
     */
    @Override
    public <T extends ICoreAction<R>, R> R executeSync(T action) throws CoreException {
        if(action == null)
            throw new IllegalArgumentException("Action should not be null");
        if(action.getContext() == null)
            throw new IllegalArgumentException("Action context should not be null");

        // The interface accepts ICoreAction, but the action manager takes CoreAction. An
        // ICoreAction that is not a CoreAction fails here with a ClassCastException.
        return cm.actionManager().executeSync((CoreAction<R>) action, true);
    }

    /**
    * Execute a named action synchronously and return its result
    * @param actionName		   The action to be executed
    * @param parameters        A variable number of arguments, these will be used as input parameters for the action
    * @return The return value of the executed action
    */
    @Override
    public <R> R execute(IContext context, String actionName, Object... parameters) throws CoreException {
        if(actionName == null)
            throw new IllegalArgumentException("Action should not be null");
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");

        // Stays null only if an exception is thrown, and every exception path rethrows, so the
        // returned value is always the action's result.
        R value = null;

        try{
            UserAction<R> action = cm.actionFactory().createUserAction(context, actionName, parameters);
            value = cm.actionManager().executeSync(action, true);

            // The action may run with its own context whose current identifier changed during
            // execution. Copying it back lets the caller see that identifier. The caller's context
            // must be an ExtendedContext for this cast to succeed.
            if (action.getContext().getCurrentIdentifier() != null){
                ((ExtendedContext)context).setCurrentIdentifier(action.getContext().getCurrentIdentifier());
            }
        } catch(MicroflowException e) {
            throw e;
        } catch (Exception e) {
            throw new CoreException(e);
        }
        return value;
    }

   /**
    * Execute a named action, does not wait for finishing, does return a Future that will contain the result.
    * @param actionName        The action to be executed
    * @param asyncId
    * @param parameters        A variable number of arguments, these will be used as input parameters for the action
    * @return A reference to the execution process
    */
    @Override
    public <R> Future<R> executeAsync(IContext context, String actionName, long asyncId, Object... parameters) throws CoreException{
        if(actionName == null)
            throw new IllegalArgumentException("Action should not be null");
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");

        Future<R> value = null;

        try{
            UserAction<R> action = cm.actionFactory().createUserAction(context, actionName, parameters);
            // The caller-supplied asyncId is passed with the action so the manager can track this
            // execution under that id.
            value = cm.actionManager().executeWithAsyncId(action, asyncId);
        } catch (Exception e) {
            // Creation and submission failures are wrapped. Failures during execution appear
            // later, through the returned Future.
            throw new CoreException(e);
        }
        return value;
    }

    /**
    * Execute a named action, does not wait for finishing, does return a Future that will contain the result.
    * @param actionName        The action to be executed
    * @param parameters        A variable number of arguments, these will be used as input parameters for the action
    * @return A reference to the execution process
    */
    @Override
    public <R> Future<R> executeAsync(IContext context, String actionName, Object... parameters) throws CoreException {
        // -1 is passed when the caller gives no async id.
        return executeAsync(context, actionName, -1L, parameters);
    }

    /**
     * Execute a microflow synchronously and return its result
     * @param context       The context the action is performed within
     * @param actionName    The action to be executed
     * @param parameters    The input parameters for the microflow by name
     * @return The return value of the microflow
     */
    @Override
    public <R> R execute(IContext context, String actionName, Map<String, Object> parameters) throws CoreException {
        // Defaults to sudo = true; the value is forwarded unchanged to the microflow engine.
        return execute(context, actionName, true, parameters);
    }

    /**
     * Execute a microflow synchronously and return its result
     * @param context       The context the action is performed within
     * @param actionName    The action to be executed
     * @param sudo          Passed on to the microflow engine when creating the microflow
     * @param parameters    The input parameters for the microflow by name
     * @return The return value of the microflow
     */
    @Override
    public <R> R execute(IContext context, String actionName, boolean sudo, Map<String, Object> parameters) throws CoreException {
        if(actionName == null)
            throw new IllegalArgumentException("Action should not be null");
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");

        R value = null;

        try{
            // Unlike the varargs overload, parameters are matched by name and the action is
            // created by the microflow engine, not the action factory, so only microflows can run
            // through this path.
            CoreAction<R> action = (CoreAction<R>) cm.microflowEngine().createMicroflow(context, actionName, sudo, parameters);
            value = cm.actionManager().executeSync(action, true);
        } catch(Exception e) {
            throw new CoreException(e);
        }
        return value;
    }

    /**
    * Execute a CoreAction, does not wait for finishing, does not return anything
    * @param action The action to be executed
    */
    @Override
    public <T extends CoreAction<R>, R> void executeVoid(T action) {
        if(action == null)
            throw new IllegalArgumentException("Action should not be null");
        if(action.getContext() == null)
            throw new IllegalArgumentException("Action context should not be null");

        // The caller gets no handle, so the future is handed back to the action manager through
        // addFuture.
        Future<R> future = cm.actionManager().execute(action);
        cm.actionManager().addFuture(future);
    }

    /**
    * Schedule a named action to be executed at a certain date
    * @param actionName Action to be executed
    * @param date for start of the first execution of the action, specified as an ordinary date object.
    * @return A reference to the scheduled execution
    */
    @Override
    public <R> RunnableScheduledFuture<?> schedule(String actionName, Date date) throws CoreException {
        // The action name is passed twice, once as the action and once as the third argument, with
        // an empty string and null for the remaining two arguments. No argument checks are done
        // here.
        return cm.actionManager().schedule(actionName, date, actionName, "", null);
    }

    /**
    * Execute an action after a certain delay
    * @param action The action to be executed
    * @param delay the time from now to delay execution
    * @param unit the unit of the delay
    * @return A reference to the scheduled execution
    */
    @Override
    public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, long delay, TimeUnit unit) {
        if(action == null)
            throw new IllegalArgumentException("Action should not be null");
        // A delay of zero is allowed and means "as soon as possible". Negative values are rejected
        // before they reach the scheduler.
        if(delay < 0)
            throw new IllegalArgumentException("Delay should be larger than or equal to zero");
        if(unit == null)
            throw new IllegalArgumentException("Time unit should not be null");

        return cm.actionManager().schedule(action, delay, unit );
    }

    /**
    * Schedule a named action to be executed at a fixed rate.
    * @param actionName      The action to be executed
    * @param firstRun        The time to execute the action first
    * @param period          The amount of time between executions
    * @param unit            The timeunit in which the period is expressed
    */
    @Override
    public void scheduleAtFixedRate(String actionName, Date firstRun, long period, TimeUnit unit, String enabledParam, String onceAtStartupParam) {
        if(actionName == null)
            throw new IllegalArgumentException("Action name should not be null");
        if(firstRun == null)
            throw new IllegalArgumentException("First run should not be null");
        // A period of zero is rejected as well as negatives, because fixed-rate scheduling needs a
        // positive interval, for example period 5 with unit MINUTES.
        if(period < 1)
            throw new IllegalArgumentException("Period should be larger than zero");
        if(unit == null)
            throw new IllegalArgumentException("Time unit should not be null");

        // The enabled and once-at-startup parameter names are forwarded unchecked and may be null.
        // The last argument is always null from this entry point.
        cm.actionManager().scheduleAtFixedRate(actionName, firstRun, period, unit, enabledParam, onceAtStartupParam, null);
    }

    /**
    * Schedule an action to be executed at a fixed rate.
    * @param action          The action to be executed
    * @param initialDelay    The delay before executing the action for the first time
    * @param period          The amount of time between executions of the same action
    * @param unit            The unit in which the numbers are expressed
    */
    @Override
    public <R> void scheduleAtFixedRate(CoreAction<R> action, long initialDelay, long period, TimeUnit unit) {
        if(action == null)
            throw new IllegalArgumentException("Action should not be null");
        // Unlike the delayed one-shot schedule above, recurring schedules also require the action
        // to carry a context.
        if(action.getContext() == null)
            throw new IllegalArgumentException("Action context should not be null");
        if(initialDelay < 0)
            throw new IllegalArgumentException("Initial delay should be larger than or equal to zero");
        if(period < 1)
            throw new IllegalArgumentException("Period should be larger than zero");
        if(unit == null)
            throw new IllegalArgumentException("Time unit should not be null");

        cm.actionManager().scheduleAtFixedRate(action, initialDelay, period, unit);
    }

    /**
     * Schedule an action to be executed at a fixed rate.
     * @param action          The action to be executed
     * @param firstRun        The time to execute the action first
     * @param period          The amount of time between executions of the same action
     * @param unit            The unit in which the period is expressed
     */
    @Override
    public <R> void scheduleAtFixedRate(CoreAction<R> action, Date firstRun, long period, TimeUnit unit) {
        if(action == null)
            throw new IllegalArgumentException("Action should not be null");
        if(action.getContext() == null)
            throw new IllegalArgumentException("Action context should not be null");
        if(firstRun == null)
            throw new IllegalArgumentException("First run date should not be null");
        if(period < 1)
            throw new IllegalArgumentException("Period should be larger than zero");
        if(unit == null)
            throw new IllegalArgumentException("Time unit should not be null");

        cm.actionManager().scheduleAtFixedRate(action, firstRun, period, unit);
    }

    /**
     * Schedule the action to be executed with a fixed delay after execution of the previous run.
     * @param action          The action to be executed
     * @param initialDelay    The delay to start execution of the first run
     * @param delay           The amount of time that will elapse between executions of the same action
     * @param unit            The unit in which these numbers are expressed
     */
    @Override
    public <R> void scheduleWithFixedDelay(CoreAction<R> action, long initialDelay, long delay, TimeUnit unit) {
        // No argument checks here, unlike the fixed-rate variants. Validation is left entirely to
        // the action manager.
        cm.actionManager().scheduleWithFixedDelay(action, initialDelay, delay, unit);
    }

    @Override
    public boolean removeScheduledFuture(RunnableScheduledFuture<?> endTimer) {
        return cm.actionManager().removeScheduledFuture(endTimer);
    }

    @Override
    public <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> toBeUpdated, CoreAction<R> action, long initialDelay, TimeUnit unit) {
        // The action manager reschedules the existing future with the new action and delay. The
        // result is the new handle, which callers should keep in place of the old one.
        return cm.actionManager().reschedule(toBeUpdated, action, initialDelay, unit);
    }

    /**
    * Register a listener for actions
    * @param listener A listener
    */
    @Override
    public <T extends CoreAction<?>> void addListener(ActionListener<T> listener) {
        cm.actionManager().register(listener);
    }

    /**
     * Commit a list of objects asynchronously, this returns a list of futures, one for each commit action.
     * @param context    Context of the save action, this should not be null
     * @param objects    Objects that should be persisted
     * @return A list of futures to the commit actions
     */
    @Override
    public List<Future<List<IDravivoObject>>> commitAsync(IContext context, List<IDravivoObject> objects) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");

        // One future per commit action created by the factory. That can differ from the number of
        // objects passed in, depending on how the factory groups them.
        List<Future<List<IDravivoObject>>> futures = Lists.newArrayList();
        List<CommitAction> actions = cm.actionFactory().createCommitActions((ExtendedContext) context, objects);
        for(CommitAction action : actions) {
            futures.add(cm.actionManager().execute(action));
        }
        return futures;
    }

    /**
    * Commit an object to a database transactionally
    * @param context Context in which the save action is executed
    * @param  object Object that should be persisted
    * @throws CoreException When the attempt to save fails
    * @return a refreshed Dravivo object
    */
    @Override
    public IDravivoObject commit(IContext context, IDravivoObject object) throws CoreException {
        return commit(context, object, 0);
    }

    /**
     * Commit an object to a database transactionally
     * @param context Context in which the save action is executed
     * @param  object Object that should be persisted
     * @param eventFlags A bitwise OR of commit flags
     * @return a refreshed Dravivo object
     */
    @Override
    public IDravivoObject commit(IContext context, IDravivoObject object, int eventFlags) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");

        // A single object is wrapped in a one-element list so single-object and list commits share
        // one path. A null object is still added to the list.
        List<IDravivoObject> objects = new ArrayList<IDravivoObject>();
        objects.add(object);

        List<IDravivoObject> committed = commit(context, objects, eventFlags);
        // Only the first committed object is returned. It is null when nothing was reported as
        // committed.
        return committed != null && committed.size() > 0
               ? committed.get(0)
               : null;
    }

    @Override
    public List<IDravivoObject> commit(IContext context, List<IDravivoObject> objects, int eventFlags)  {
        if(context == null)
            throw new IllegalArgumentException("Context isn't set");

        // An empty list returns at once with a new empty list and no actions. A null list is not
        // short-circuited and goes on to the factory.
        if(objects != null && objects.size() == 0 )
            return Lists.newArrayList();

        List<IDravivoObject> committed = Lists.newArrayList();

        // Flags are passed unchanged to the factory. The plain overloads pass 0.
        List<CommitAction> actions = cm.actionFactory().createCommitActionsWithFlags((ExtendedContext) context, objects, eventFlags);
        for(CommitAction action : actions) {
            // The true flag here is the only difference from commitWithoutEvents, which passes
            // false to the same call.
            Collection<IDravivoObject> objectsToCommit = (Collection<IDravivoObject>) cm.actionManager().executeInTransactionSync(action, true);
            // Actions that return null add nothing, so the result can be shorter than the input.
            if(objectsToCommit != null) {
                committed.addAll(objectsToCommit);
            }
        }

        // Objects appear in the order of the actions, and within each action in the order it
        // returned them.
        return committed;
    }

    @Override
    public List<IDravivoObject> commit(IContext context, List<IDravivoObject> objects)  {
        return commit(context, objects, 0);
    }

    /**
    * Commit an object without events to a database transactionally
    * @param context Context in which the save action is executed
    * @param object Object that should be persisted
    * @return a refreshed Dravivo object
    */
    @Override
    public IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object) {
        return commitWithoutEvents(context, object, 0);
    }

    /**
     * Commit an object without events to a database transactionally
     * @param context Context in which the save action is executed
     * @param object Object that should be persisted
     * @param eventFlags bitwise OR of possible commit options
     * @return a refreshed Dravivo object
     */
    @Override
    public IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object, int eventFlags) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");

        List<IDravivoObject> objects = new ArrayList<IDravivoObject>();
        objects.add(object);

        // Same pattern as commit(context, object, flags), but goes through the event-less list
        // commit.
        List<IDravivoObject> committed = commitWithoutEvents(context, objects, eventFlags);

        return committed != null && committed.size() > 0
               ? committed.get(0)
               : null;
    }

    @Override
    public List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> objects) {
        return commitWithoutEvents(context, objects, 0);
    }

    @Override
    public List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> objects, int eventFlags) {
        if(context == null)
            throw new IllegalArgumentException("Context isn't set");
        if(objects != null && objects.size() == 0 )
            return Lists.newArrayList();

        List<IDravivoObject> committed = Lists.newArrayList();

        List<CommitAction> actions = cm.actionFactory().createCommitActionsWithFlags((ExtendedContext) context, objects, eventFlags);
        for(CommitAction action : actions) {
            // false here, where commit passes true. The rest of this method matches commit.
            Collection<IDravivoObject> objectsToCommit = (Collection<IDravivoObject>) cm.actionManager().executeInTransactionSync(action, false);
            if(objectsToCommit != null) {
                committed.addAll(objectsToCommit);
            }
        }

        return committed;
    }

    /**
     * Instantiate an object in a context asynchronously without committing it.
     * @param context Context in which the object should be instantiated
     * @param objectType The object type to be instantiated including module name( MyModule.MyEntity )
     * @return a reference to the object to be created.
     */
    @Override
    public Future<IDravivoObject> instantiateAsync(IContext context, String objectType) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(objectType == null)
            throw new IllegalArgumentException("Object type should not be null");

        // Runs asynchronously. The created object is not committed by this method.
        return cm.actionManager().execute(cm.actionFactory().createCreateAction((ExtendedContext) context, objectType, cm.schemeManager(), cm.identifierPool()));
    }

    /**
     * Create an object in a context and commit it without events
     *
     * @param context The context within which the object should be created
     * @param objectType The object type to be created including module name( MyModule.MyEntity )
     * @return a reference to the created object.
     */
    @Override
    @Deprecated
    public IDravivoObject create(IContext context, String objectType) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(objectType == null)
            throw new IllegalArgumentException("Object type should not be null");

        CreateAction action = cm.actionFactory().createCreateAction((ExtendedContext) context, objectType, cm.schemeManager(), cm.identifierPool());
        // The object is first created through the action manager, then committed without events
        // below.
        IDravivoObject instance = cm.actionManager().executeSync(action, true);
        if(instance != null) {
            // After the commit the state is reset to NEW, so later code treats the object as new
            // even though it is already stored. The commit must happen before this reset, or the
            // commit would overwrite it.
            IDravivoObject committed = commitWithoutEvents(context, instance);
            ((DravivoObject)committed).setState(IDravivoObject.ObjectState.NEW);

            // The committed instance is cached under the context's session id, so the context must
            // have a session.
            cm.mxObjectCache().store(context.getSession().getId(), committed);
            return committed;
        }

        // Reached only when the create action returned no object; nothing is committed or cached.
        return null;
    }

    /**
     * Instantiate an object in a context without committing.
     * @param context The context within which the object should be created
     * @param objectType The object type to be created including module name( MyModule.MyEntity )
     * @return a reference to the created object.
     */
    @Override
    public IDravivoObject instantiate(IContext context, String objectType) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(objectType == null)
            throw new IllegalArgumentException("Object type should not be null");

        // Unlike instantiateAsync, this runs through the transactional synchronous path. The
        // object is still not committed.
        return cm.actionManager().executeInTransactionSync(cm.actionFactory().createCreateAction((ExtendedContext) context, objectType, cm.schemeManager(), cm.identifierPool()), true );
    }

    /**
    * Change some values of the object but does not commit it to the database
    * @param context    Context in which the change action is executed
    * @param object    object to change
    * @param attributeValueMap values to change by attribute name
    * @throws CoreException when the attempt to change the object fails
    */
    @Override
    public boolean change(IContext context, IDravivoObject object, Map<String, String> attributeValueMap) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(attributeValueMap == null)
            throw new IllegalArgumentException("Changes should not be null");

        // A null object is not rejected here. Only the context and the map are checked before the
        // action is created.
        return cm.actionManager().executeSync(cm.actionFactory().createChangeAction((ExtendedContext) context, object, attributeValueMap), true);
    }

    /**
    * Change some values of the object asynchronously but does not commit it to the database
    * @param context    Context in which the change action is executed
    * @param object    object to change
    * @param attributeValueMap values to change by attribute name
    * @return a reference to the change action
    */
    @Override
    public Future<Boolean> changeAsync(IContext context, IDravivoObject object, Map<String, String> attributeValueMap) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(attributeValueMap == null)
            throw new IllegalArgumentException("Changes should not be null");

        ChangeAction action = cm.actionFactory().createChangeAction((ExtendedContext) context, object, attributeValueMap);
        return cm.actionManager().execute(action);
    }

   /**
    * Rollback an object asynchronously
    * @param context    Context in which the rollback action is executed
    * @param identifier DravivoIdentifier of the object to be rolled back
    * @throws CoreException when the attempt to retrieve the object fails
    */
    @Override
    @Deprecated
    public Future<IDravivoObject> rollbackAsync(IContext context, IDravivoIdentifier identifier) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(identifier == null)
            throw new IllegalArgumentException("Id should not be null");
        // The object is first fetched synchronously by id, so a failed fetch throws CoreException
        // before any rollback is queued.
        return cm.actionManager().execute(cm.actionFactory().createRollbackAction((ExtendedContext) context, retrieveId(context, identifier)));
    }

    /**
    * Rollback an object asynchronously
    * @param context    Context in which the rollback action is executed
    * @param object    IDravivoObject to be rolled back
    */
    @Override
    public Future<IDravivoObject> rollbackAsync(IContext context, IDravivoObject object) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(object == null)
            throw new IllegalArgumentException("Object should not be null");
        return cm.actionManager().execute(cm.actionFactory().createRollbackAction((ExtendedContext) context, object));
    }

    /**
    * Rollback an object
    * @param context    Context in which the rollback action is executed
    * @param identifier DravivoIdentifier of the object to be rolled back
    * @throws CoreException when the attempt to roll back the object fails
    */
    @Override
    @Deprecated
    public IDravivoObject rollback(IContext context, IDravivoIdentifier identifier) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(identifier == null)
            throw new IllegalArgumentException("Id should not be null");
        // Same id lookup as rollbackAsync. The rollback itself runs through executeSync, while the
        // object overload below uses the transactional path.
        return cm.actionManager().executeSync(cm.actionFactory().createRollbackAction((ExtendedContext) context, retrieveId(context, identifier)), true);
    }

    /**
    * Rollback an object transactionally
    * @param context    Context in which the rollback action is executed
    * @param object     IDravivoObject to be rolled back
    * @throws CoreException when the attempt to roll back the object fails
    */
    @Override
    public IDravivoObject rollback(IContext context, IDravivoObject object) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(object == null)
            throw new IllegalArgumentException("Object should not be null");
        // Runs in a transaction, unlike the identifier overload.
        return cm.actionManager().executeInTransactionSync(cm.actionFactory().createRollbackAction((ExtendedContext) context, object), true);
    }

    /**
    * Remove Dravivo objects from the database
    * @param context        Context in which the delete action is executed
    * @param objects       Dravivo objects to be removed
    */
    @Override
    public boolean delete(IContext context, IDravivoObject... objects) {
        return delete(context, 0, objects);
    }

    /**
     * Remove Dravivo objects from the database
     * @param context        Context in which the delete action is executed
     * @param flags options indicating which deletion specialties to consider
     * @param objects       Dravivo objects to be removed
     */
    @Override
    public boolean delete(IContext context, int flags, IDravivoObject... objects) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        // Starts true, so an empty object list reports success without running any action.
        Boolean result = true;
        // The varargs array is copied into a new list before it reaches the factory. The true
        // argument is fixed here, while deleteWithoutEvents lets callers choose it.
        for(DeleteAction action : cm.actionFactory().createDeleteActionsWithFlags(context, Lists.newArrayList(objects), true, flags)) {
            Boolean deleted = (Boolean) cm.actionManager().executeInTransactionSync(action, true);
            // A null result counts as failure. The non-short-circuit &= keeps running later
            // actions after one fails, and the result is true only if every action returned true.
            result &= deleted == null ? false : deleted;
        }
        return result;
    }

    /**
     * Remove a list of Dravivo objects from the database.
     * @param context        Context in which the delete action is executed
     * @param objects       List of IDravivoObjects to be removed
     */
    @Override
    public boolean delete(IContext context, List<IDravivoObject> objects) {
        // The list is copied into an array for the varargs overload. A null list throws a
        // NullPointerException here before the context check in that overload runs.
        IDravivoObject[] array = new IDravivoObject[objects.size()];
        objects.toArray(array);
        return delete(context, array);
    }

    /**
    * Remove a list of Dravivo objects from the database without events.
    * @param context        Context in which the delete action is executed
    * @param objects       List of IDravivoObjects to be removed
    * @param deleteInstantly passed on to the delete actions
    */
    @Override
    public boolean deleteWithoutEvents(IContext context, List<IDravivoObject> objects, boolean deleteInstantly) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        Boolean result = true;
        // No flags reach this factory call, unlike delete with flags. The caller's deleteInstantly
        // is forwarded.
        for(DeleteAction action : cm.actionFactory().createDeleteActions(context, Lists.newArrayList(objects), deleteInstantly)) {
            // false here, where delete passes true. The result logic matches delete.
            Boolean deleted = (Boolean) cm.actionManager().executeInTransactionSync(action, false);
            result &= deleted == null ? false : deleted;
        }
        return result;
    }

    /**
    * Remove a Dravivo object from the database asynchronously
    * @param context        Context in which the delete action is executed
    * @param identifier     identifier of the Dravivo object to be removed
    * @param deleteInstantly passed on to the delete actions
    * @return the future of the first delete action, or null when nothing is deleted
    */
    @Override
    @Deprecated
    public Future<Boolean> removeAsync(IContext context, IDravivoIdentifier identifier, boolean deleteInstantly) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(identifier == null)
            throw new IllegalArgumentException("Id should not be null");

        List<Future<Boolean>> futures = Lists.newArrayList();
        // The object is fetched first. If it is not found, no delete action is created.
        IDravivoObject object = retrieveId(context, identifier);
        if(object != null) {
            for(DeleteAction action : cm.actionFactory().createDeleteActions(context, Lists.newArrayList(object), deleteInstantly)) {
                futures.add(cm.actionManager().execute(action));
            }
        }
        // Only the first future is returned. Any later delete actions still run, but the caller
        // cannot wait on them. Null means nothing was found or no actions were created.
        return futures.size() > 0 ? futures.get(0) : null;
    }

    /**
    * Remove a Dravivo object from the database asynchronously
    * @param context        Context in which the delete action is executed
    * @param mxObject       Dravivo object to be removed
    * @param deleteInstantly passed on to the delete actions
    */
    @Override
    public List<Future<Boolean>> deleteAsync(IContext context, IDravivoObject mxObject, boolean deleteInstantly) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(mxObject == null)
            throw new IllegalArgumentException("Object should not be null");

        List<Future<Boolean>> futures = Lists.newArrayList();

        for(DeleteAction action : cm.actionFactory().createDeleteActions(context, Lists.newArrayList(mxObject), deleteInstantly )) {
            futures.add(cm.actionManager().execute(action));
        }

        return futures;
    }

   /**
    * Remove a list of Dravivo objects from the database asynchronously.
    * @param context        Context in which the delete action is executed
    * @param mxObjects       List of IDravivoObjects to be removed
    * @param deleteInstantly passed on to the delete actions
    */
    @Override
    public List<Future<Boolean>> deleteAsync(IContext context, List<IDravivoObject> mxObjects, boolean deleteInstantly) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(mxObjects == null)
            throw new IllegalArgumentException("List should not be null");

        List<Future<Boolean>> futures = Lists.newArrayList();

        for(DeleteAction action : cm.actionFactory().createDeleteActions(context, mxObjects, deleteInstantly )) {
            futures.add(cm.actionManager().execute(action));
        }

        return futures;
    }

    /**
    * Retrieve a list of objects by id asynchronously
    * @param context    Context in which the retrieve action is executed
    * @param identifiers DravivoIdentifiers of the objects to be retrieved
    */
    @Override
    public Future<List<IDravivoObject>> retrieveIdListAsync(IContext context, List<IDravivoIdentifier> identifiers) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(identifiers == null)
            throw new IllegalArgumentException("Ids should not be null");

        // -1 for limit and offset and an empty sort map mean "all rows, default order", the same
        // values the synchronous retrieveIdList below uses.
        return cm.actionManager().execute(cm.actionFactory().createRetrieveIdListAction((ExtendedContext)context, identifiers, -1, -1, Maps.<String, String> newLinkedHashMap()));
    }

    /**
     * Retrieve a list of objects by id
     * @param context          Context in which the retrieve action is executed
     * @param identifiers      DravivoIdentifiers of the objects to be retrieved
     * @param limit            An integer indicating the number of records to retrieve
     * @param offset           An integer indicating the offset determining the resultset to be retrieved
     * @param sort             A Map indicating the sort order of the records
     * @throws CoreException when the attempt to retrieve the object list fails
     */
    @Override
    public List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> identifiers, int limit, int offset, Map<String, String> sort)  throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(identifiers == null)
            throw new IllegalArgumentException("Ids should not be null");

        return cm.actionManager().executeSync(cm.actionFactory().createRetrieveIdListAction((ExtendedContext)context, identifiers, limit, offset, sort), true);
    }

    /**
     * Retrieve a list of objects by id
     * @param context          Context in which the retrieve action is executed
     * @param identifiers      DravivoIdentifiers of the objects to be retrieved
     * @throws CoreException when the attempt to retrieve the object list fails
     */
    @Override
    public List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> identifiers) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(identifiers == null)
            throw new IllegalArgumentException("Ids should not be null");

        return cm.actionManager().executeSync(cm.actionFactory().createRetrieveIdListAction((ExtendedContext)context, identifiers, -1, -1, Maps.<String, String> newLinkedHashMap()), true);
    }

    /**
     * Retrieve an object by id asynchronously
     * @param context    Context in which the retrieve action is executed
     * @param identifier DravivoIdentifier of the object to be retrieved
     */
    @Override
    public Future<IDravivoObject> retrieveIdAsync(IContext context, IDravivoIdentifier identifier) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(identifier == null)
            throw new IllegalArgumentException("Ids should not be null");

        return cm.actionManager().execute(cm.actionFactory().createRetrieveIdAction((ExtendedContext)context, identifier));
    }

    /**
     * Retrieve an object by id
     * @param context    Context in which the retrieve action is executed
     * @param identifier DravivoIdentifier of the object to be retrieved
     * @throws CoreException when the attempt to retrieve the object fails
     */
    @Override
    public IDravivoObject retrieveId(IContext context, IDravivoIdentifier identifier) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(identifier == null)
            throw new IllegalArgumentException("Ids should not be null");

        return cm.actionManager().executeSync(cm.actionFactory().createRetrieveIdAction((ExtendedContext)context, identifier), true);
    }

    /**
    * Retrieve objects by id using a retrieval schema
    * @param context    Context in which the retrieve action is executed
    * @param identifier DravivoIdentifier of the object to be retrieved
    * @param schema     the retrieval schema
    * @return The entity objects
    */
    @Override
    public List<IDravivoObject> retrieveByIdWithSchema(IContext context, IDravivoIdentifier identifier, IRetrievalSchema schema) {
        // No argument checks; null values go straight to the factory.
        return cm.actionManager().executeSync(cm.actionFactory().createRetrieveIdWithSchemaAction((ExtendedContext)context, identifier, schema), true);
    }

    /**
    * Retrieve the objects reachable from an object along a path
    * @param context    Context in which the retrieve action is executed
    * @param object     Object to walk via an abstract path from
    * @param path       The path to follow (abstract path, e.g. ModuleName.Properties/ModuleName.Property)
    * @return The entity objects
    */
    @Override
    public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path) {
        // Both retrieveByPath overloads pass false as the second executeSync argument, while the
        // other synchronous retrieves here pass true.
        return cm.actionManager().executeSync(cm.actionFactory().createRetrieveByPathAction((ExtendedContext)context, object, path), false);
    }

    @Override
    public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path, boolean requiresRefresh) {
        return cm.actionManager().executeSync(cm.actionFactory().createRetrieveByPathActionWithRefresh((ExtendedContext)context, object, path, requiresRefresh), false);
    }

    /**
     * Retrieve a list of objects asynchronously by xpath query with a limit, offset and sort clause
     * @param context      Context in which the retrieve action is executed
     * @param xpathQuery    query to be executed for retrieval
     * @param limit         An integer indicating the number of records to retrieve
     * @param offset        An integer indicating the offset determining the resultset to be retrieved
     * @param sort          A Map indicating the sort order of the records
     * @param retrieveDepth the levels of the result objects that should be retrieved
     */
    @Override
    public Future<List<IDravivoObject>> retrieveXPathQueryAsync(IContext context, String xpathQuery, int limit, int offset, Map<String, String> sort, int retrieveDepth) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(xpathQuery == null)
            throw new IllegalArgumentException("XPath query should not be null");
        // A null sort map is rejected. Callers with no sort order must pass an empty map, as the
        // shorter overloads do.
        if(sort == null)
            throw new IllegalArgumentException("Sort expression should not be null");
        // Depth 0 is allowed and is what the shorter overloads use.
        if(retrieveDepth < 0)
            throw new IllegalArgumentException("Depth should be greater than or equal to 0");

        // Access rights are fixed at 0 for the async form. The synchronous seven-argument overload
        // takes them as a parameter.
        return cm.actionManager().execute(cm.actionFactory().createRetrieveXPathAction((ExtendedContext) context, xpathQuery, limit, offset, sort, retrieveDepth, 0));
    }

    /**
     * Retrieve a list of objects from the database by xpath query with a limit, offset and sort clause
     * @param context       Context in which the retrieve action is executed
     * @param xpathQuery	  query to be executed for retrieval
     * @param limit			An integer indicating the number of records to retrieve
     * @param offset		An integer indicating the offset determining the resultset to be retrieved
     * @param sort			A Map indicating the sort order of the records
     * @param retrieveDepth the levels of the result objects that should be retrieved
     * @throws CoreException when the attempt to retrieve the object list fails
     */
    @Override
    public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery, int limit, int offset, Map<String, String> sort, int retrieveDepth) throws CoreException {
        // Forwards with accessRights 0.
        return retrieveXPathQuery(context, xpathQuery, limit, offset, sort, retrieveDepth, 0);
    }

    /**
     * Retrieve a list of objects from the database by xpath query with a limit, offset and sort clause
     * @param context       Context in which the retrieve action is executed
     * @param xpathQuery    query to be executed for retrieval
     * @param limit         An integer indicating the number of records to retrieve
     * @param offset        An integer indicating the offset determining the resultset to be retrieved
     * @param sort          A Map indicating the sort order of the records
     * @param retrieveLevel the levels of the result objects that should be retrieved
     * @throws CoreException when the attempt to retrieve the object list fails
     */
    @Override
    public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery, int limit, int offset, Map<String, String> sort, int retrieveLevel, int accessRights) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(xpathQuery == null)
            throw new IllegalArgumentException("XPath query should not be null");
        if(sort == null)
            throw new IllegalArgumentException("Sort expression should not be null");
        if(retrieveLevel < 0)
            throw new IllegalArgumentException("Depth should be greater than or equal to 0");

        RetrieveXPathAction action = cm.actionFactory().createRetrieveXPathAction((ExtendedContext) context, xpathQuery, limit, offset, sort, retrieveLevel, accessRights);

        return cm.actionManager().executeSync(action, true);
    }

    @Override
    public IDataTable retrieveXPathQueryRaw(IContext context, String xpathQuery, int limit, int offset, Map<String, String> sort, int retrieveLevel) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(xpathQuery == null)
            throw new IllegalArgumentException("XPath query should not be null");
        if(sort == null)
            throw new IllegalArgumentException("Sort expression should not be null");
        if(retrieveLevel < 0)
            throw new IllegalArgumentException("Depth should be greater than or equal to 0");

        return cm.actionManager().executeSync(cm.actionFactory().createRetrieveXPathRawAction((ExtendedContext) context, xpathQuery, limit, offset, sort, retrieveLevel), true);
    }

    @Override
    public IDataTable retrieveXPathSchemaRaw(IContext context, String xpathQuery, boolean distinct, IRetrievalSchema retrievalSchema) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(xpathQuery == null)
            throw new IllegalArgumentException("XPath query should not be null");
        if(retrievalSchema == null)
            throw new IllegalArgumentException("Retrieval schema should not be null");

        return cm.actionManager().executeSync(cm.actionFactory().createRetrieveXPathSchemaRawAction((ExtendedContext) context, xpathQuery, distinct, retrievalSchema), true);
    }

    @Override
    public List<IDravivoObject> retrieveXPathSchema(IContext context, String xpathQuery, IRetrievalSchema retrievalSchema, boolean distinct, boolean emptyResult) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(xpathQuery == null)
            throw new IllegalArgumentException("XPath query should not be null");
        if(retrievalSchema == null)
            throw new IllegalArgumentException("Retrieval schema should not be null");

        return cm.actionManager().executeSync(cm.actionFactory().createRetrieveXPathSchemaAction((ExtendedContext) context, xpathQuery, retrievalSchema, distinct, emptyResult), true);
    }

    /**
     * Retrieve a list of objects from the database by xpath query, limit, offset and sort clause
     * @param context       Context in which the retrieve action is executed
     * @param xpathQuery    query to be executed for retrieval
     * @param limit         An integer indicating the number of records to retrieve
     * @param offset        An integer indicating the offset determining the resultset to be retrieved
     * @param sort          A Map indicating the sort order of the records
     * @throws CoreException when the attempt to retrieve the object list fails
     */
    @Override
    public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery, int limit, int offset, Map<String, String> sort) throws CoreException {
        // Forwards with retrieveDepth 0.
        return retrieveXPathQuery(context, xpathQuery, limit, offset, sort, 0);
    }

    /**
     * Retrieve a list of objects from the database by xpath query
     * @param context			Context in which the retrieve action is executed
     * @param xpathQuery		query to be executed for retrieval
     * @throws CoreException when the attempt to retrieve the object list fails
     */
    @Override
    public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery) throws CoreException {
        // A LinkedHashMap is used for the empty sort map, so any entries added later keep their
        // insertion order, which is the sort precedence.
        return retrieveXPathQuery(context, xpathQuery, -1, -1, Maps.<String, String> newLinkedHashMap(), 0);
    }

    /**
     * Retrieve a list of objects from the database by xpath query, limit, offset and sort clause. String parameters are escaped for xml.
     * @param context			Context in which the retrieve action is executed
     * @param xpathQueryFormat	query format to be executed for retrieval
     * @param limit				An integer indicating the number of records to retrieve
     * @param offset			An integer indicating the offset determining the resultset to be retrieved
     * @param sort				A Map indicating the sort order of the records
     * @param retrieveLevel		the levels of the result objects that should be retrieved
     * @param parameters		formatting parameters (xml escaped)
     * @throws CoreException when the attempt to retrieve the object list fails
     */
    @Override
    public List<IDravivoObject> retrieveXPathQueryEscaped(IContext context, String xpathQueryFormat, int limit, int offset, Map<String, String> sort, int retrieveLevel, String... parameters) throws CoreException {

        // Parameters are escaped in place, which changes the caller's array. A caller reusing the
        // array sees escaped values, and escaping twice turns "&lt;" into "&amp;lt;".
        for(int i = 0; i < parameters.length; i++) {
            // Only the substituted values are escaped, never the format string. For example "a<b"
            // becomes "a&lt;b" before being placed into a pattern such as "//M.E[Name='%s']".
            parameters[i] = StringEscapeUtils.escapeXml(parameters[i]);
        }
        // The cast spreads the escaped strings as String.format's varargs array. Without it the
        // array could be taken as a single argument.
        return retrieveXPathQuery(context, String.format(xpathQueryFormat, (Object[]) parameters), limit, offset, sort, retrieveLevel);
    }

    /**
     * Retrieve a list of objects from the database by xpath query and retrieval schema. String parameters are escaped for xml
     * @param context
     * @param xpathQueryFormat
     * @param retrievalSchema
     * @param distinct
     * @param emptyResult
     * @param parameters
     * @throws CoreException
     */
    @Override
    public List<IDravivoObject> retrieveXPathSchemaEscaped(IContext context, String xpathQueryFormat, IRetrievalSchema retrievalSchema, boolean distinct, boolean emptyResult, String... parameters) throws CoreException {

        // Same in-place XML escaping as retrieveXPathQueryEscaped, so the caller's array is
        // changed here as well.
        for(int i = 0; i < parameters.length; i++) {
            parameters[i] = StringEscapeUtils.escapeXml(parameters[i]);
        }
        return retrieveXPathSchema(context, String.format(xpathQueryFormat, (Object[]) parameters), retrievalSchema, distinct, emptyResult);
    }

    /**
     * Retrieve a list of objects from the database by xpath query. String parameters are escaped for xml.
     * @param context				Context in which the retrieve action is executed
     * @param xpathQueryFormat		query format to be executed for retrieval
     * @param parameters			formatting parameters (xml escaped)
     * @throws CoreException
     */
    @Override
    public List<IDravivoObject> retrieveXPathQueryEscaped(IContext context, String xpathQueryFormat, String... parameters) throws CoreException {
        // A null parameters array throws a NullPointerException in the escaping loop.
        return retrieveXPathQueryEscaped(context, xpathQueryFormat, -1, -1, Maps.<String, String> newLinkedHashMap(), 0, parameters);
    }

    /**
    * @return A new IRetrievalSchema
    */
    @Override
    public IRetrievalSchema createRetrievalSchema() {
        return cm.connectionBus().createRetrievalSchema();
    }

    @Override
    public IMetaAssociationSchema createMetaAssociationSchema(String associationName, IRetrievalSchema retrievalSchema) {
        return cm.connectionBus().createMetaAssociationSchema(associationName, retrievalSchema);
    }

    @Override
    public IXPathTextGetRequest createXPathTextGetRequest() {
        return cm.connectionBus().createXPathTextGetRequest();
    }

    @Override
    public IOQLTextGetRequest createOQLTextGetRequest() {
        return cm.connectionBus().createOQLTextGetRequest();
    }

    /**
     * Retrieve a data table asynchronously by OQL query
     * @param context				Context in which the retrieve action is executed
     * @param oqlQuery			    query in OQL to be executed for retrieval
     */
    @Override
    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery) {
        // -1 for both limit and offset means no paging.
        return retrieveOQLDataTableAsync(context, oqlQuery, -1, -1);
    }

    @Override
    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, IGetRequest request) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(request == null)
            throw new IllegalArgumentException("request should not be null");

        return cm.actionManager().execute(cm.actionFactory().createRetrieveOQLRequestAction((ExtendedContext) context, request));
    }

    @Override
    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery, int limit, int offset) {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(oqlQuery == null)
            throw new IllegalArgumentException("Oql query should not be null");

        return cm.actionManager().execute(cm.actionFactory().createRetrieveOQLAction((ExtendedContext) context, oqlQuery, limit, offset));
    }

    /**
    * Retrieve a data table by a get request
    * @param context				Context in which the retrieve action is executed
    * @param request			    the request to be executed for retrieval
    * @throws CoreException when the attempt to retrieve the data table fails
    */
    @Override
    public IDataTable retrieveOQLDataTable(IContext context, IGetRequest request) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context should not be null");
        if(request == null)
            throw new IllegalArgumentException("Request should not be null");

        return cm.actionManager().executeSync(cm.actionFactory().createRetrieveOQLRequestAction((ExtendedContext) context, request), true);
    }

    /**
     * Retrieve a data table by OQL query
     * @param context				Context in which the retrieve action is executed
     * @param oqlQuery			    query in OQL to be executed for retrieval
     * @throws CoreException when the attempt to retrieve the data table fails
     */
    @Override
    public IDataTable retrieveOQLDataTable(IContext context, String oqlQuery) throws CoreException {
        return retrieveOQLDataTable(context, oqlQuery, -1, -1);
    }

    @Override
    public IDataTable retrieveOQLDataTable(IContext context, String oqlQuery, int limit, int offset) throws CoreException {
        if(context == null)
            throw new IllegalArgumentException("Context isn't set");
        if(oqlQuery == null) {
            throw new IllegalArgumentException("oqlQuery should be != null");
        }

        return cm.actionManager().executeSync(cm.actionFactory().createRetrieveOQLAction((ExtendedContext) context, oqlQuery, limit, offset), true);
    }

    /**
    * Retrieve the result of an aggregate xpath query asynchronously
    * @param context				Context in which the retrieve action is executed
    * @param xpathQuery			aggregate query to be executed
    */
    @Override
    public Future<Long> retrieveXPathQueryAggregateAsync(IContext context, String xpathQuery) {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xpathQuery != null, "XPath query should not be null");

        // This call passes an extra true to execute, while the Double variant uses the
        // one-argument form.
        return cm.actionManager().execute(cm.actionFactory().createXPathAggregateAction((ExtendedContext) context, xpathQuery), true);
    }

    /**
     * Retrieve the result of an aggregate xpath query
     * @param context				Context in which the retrieve action is executed
     * @param xpathQuery			aggregate query to be executed
     * @throws CoreException when the attempt to retrieve the result fails
     */
    @Override
    public Long retrieveXPathQueryAggregate(IContext context, String xpathQuery) throws CoreException {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xpathQuery != null, "XPath query should not be null");

        return cm.actionManager().executeSync(cm.actionFactory().createXPathAggregateAction((ExtendedContext) context, xpathQuery), true);
    }

    /**
    * Retrieve the result of an aggregate xpath query using a retrieval schema
    * @param context				Context in which the retrieve action is executed
    * @param xpathQuery			aggregate query to be executed
    * @param retrievalSchema		A retrieval schema
    * @throws CoreException when the attempt to retrieve the result fails
    */
    @Override
    public Long retrieveXPathQueryAggregateSchema(IContext context, String xpathQuery, IRetrievalSchema retrievalSchema) throws CoreException {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xpathQuery != null, "XPath query should not be null");

        // The schema is not checked here. distinct is fixed at false.
        return cm.actionManager().executeSync(cm.actionFactory().createXPathAggregateSchemaAction((ExtendedContext) context, xpathQuery, retrievalSchema, false), true);
    }

    /**
    * Retrieve the result of an aggregate xpath query using a retrieval schema
    * @param context				Context in which the retrieve action is executed
    * @param xpathQuery			aggregate query to be executed
    * @param retrievalSchema		A retrieval schema
    * @throws CoreException when the attempt to retrieve the result fails
    */
    @Override
    public Long retrieveXPathQueryAggregateSchema(IContext context, String xpathQuery, IRetrievalSchema retrievalSchema, boolean distinct) throws CoreException {
        // This overload has no argument checks, unlike the three-argument form.
        return cm.actionManager().executeSync(cm.actionFactory().createXPathAggregateSchemaAction((ExtendedContext) context, xpathQuery, retrievalSchema, distinct), true);
    }

    /**
     * Retrieve the result of an aggregate xpath query asynchronously as a Double
     * @param context				Context in which the retrieve action is executed
     * @param xpathQuery			aggregate query to be executed
     */
    @Override
    public Future<Double> retrieveXPathQueryAggregateAsyncDouble(IContext context, String xpathQuery) {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xpathQuery != null, "XPath query should not be null");

        return cm.actionManager().execute(cm.actionFactory().createXPathAggregateDoubleAction((ExtendedContext) context, xpathQuery));
    }

    /**
     * Retrieve the result of an aggregate xpath query as a Double
     * @param context				Context in which the retrieve action is executed
     * @param xpathQuery			aggregate query to be executed
     * @throws CoreException when the attempt to retrieve the result fails
     */
    @Override
    public Double retrieveXPathQueryAggregateDouble(IContext context, String xpathQuery) throws CoreException {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xpathQuery != null, "XPath query should not be null");

        return cm.actionManager().executeSync(cm.actionFactory().createXPathAggregateDoubleAction((ExtendedContext) context, xpathQuery), true);
    }

    /**
    * Get the file content of the file document attached to the given object
    * @param dravivoObjectContext : Component context
    * @param dravivoObject : Component Dravivo Object
    * @return The binary data of the file (as an inputstream)
    */
    @Override
    public InputStream getFileDocumentContent(IContext dravivoObjectContext, IDravivoObject dravivoObject) {
       // The type check is by name against System.FileDocument and its subtypes. A null object
       // throws a NullPointerException here.
       if(isSubClassOf("System.FileDocument", dravivoObject.getType())) {
            return cm.fileProcessor().getFileDocument(dravivoObjectContext, dravivoObject);
        }
        else {
            // A wrong type throws DravivoRuntimeException when reading, but
            // IllegalArgumentException in the store methods.
            throw new DravivoRuntimeException("An instance of type '" + dravivoObject.getType() + "' cannot be used to store a file document.");
        }
    }

    /**
    * Store the binary data of the specified file document AND set the name of the file inside the 'Name' attribute of the IDravivoObject
    * @param dravivoObjectContext	Context in which the run time is executed
    * @param dravivoObject		The file document object
    * @param name               The name to be stored into the 'Name' attribute
    * @param is			        The InputStream used to read the file
    */
    @Override
    public void storeFileDocumentContent(IContext dravivoObjectContext, IDravivoObject dravivoObject, String name, InputStream is) {

        // Uses the meta object's own file-document flag, not the name-based subtype check used by
        // the other store overload.
        if(dravivoObject.getMetaObject().isFileDocument()) {
            //set the name attribute
            dravivoObject.setValue(dravivoObjectContext, "Name",  name);
            //add the uploaded file
            cm.fileProcessor().storeFileDocument(dravivoObjectContext, dravivoObject, is);
        }
        else {
            throw new IllegalArgumentException("An instance of type '" + dravivoObject.getType() + "' cannot be used to store a file document.");
        }
    }

    /**
    * Store the binary data of the specified file document
    * @param dravivoObjectContext	Context in which the run time is executed
    * @param dravivoObject		The file document object
    * @param is			        The InputStream used to read the file
    */
    @Override
    public void storeFileDocumentContent(IContext dravivoObjectContext, IDravivoObject dravivoObject, InputStream is) {

        if(isSubClassOf("System.FileDocument", dravivoObject.getType())) {
            cm.fileProcessor().storeFileDocument(dravivoObjectContext, dravivoObject, is);
        }
        else {
            throw new IllegalArgumentException("An instance of type '" + dravivoObject.getType() + "' cannot be used to store a file document.");
        }
    }

    @Override
    public void storeImageDocumentContent(IContext dravivoObjectContext, IDravivoObject dravivoObject, InputStream is, int width, int height) {
        // No type check; validation is left to the file processor.
        cm.fileProcessor().storeImage(dravivoObjectContext, dravivoObject, is, width, height);
    }

    @Override
    public InputStream getImage(IContext dravivoObjectContext, IDravivoObject dravivoObject, boolean thumb) {
        return cm.fileProcessor().getImage(dravivoObjectContext, dravivoObject, thumb);
    }

    /**
     * This method returns true if the objectType is an instance of a subtype of superClass
     * (e.g. superClass= Model.Person, objectType= Model.Employee -> true)
     * @param superClass Super class to check
     * @param objectType Object type to check
     * @return true if objectType equals superClass or is a sub class of superClass
     */
    @Override
    public boolean isSubClassOf(String superClass, String objectType) {
        if(superClass == null)
            throw new IllegalArgumentException("Super class should not be null");
        if(objectType == null)
            throw new IllegalArgumentException("Object type should not be null");

        return cm.schemeManager().isSubClassOf(superClass, objectType);
    }

    @Override
    public boolean isSubClassOf(IMetaObject superClass, IMetaObject objectType) {
        if(superClass == null)
            throw new IllegalArgumentException("Super class should not be null");
        if(objectType == null)
            throw new IllegalArgumentException("Object type should not be null");

        // Compares by the meta objects' names, so it gives the same answer as the string overload.
        return cm.schemeManager().isSubClassOf(superClass.getName(), objectType.getName());
    }

    /**
    * Check whether the type with the given id is superClass or a sub class of it
    * @param superClass Super class to check
    * @param type Object type id to check
    * @return true if the type equals superClass or is a sub class of superClass
    */
    @Override
    public boolean isSubClassOf(String superClass, short type) {

        if(superClass == null)
            throw new IllegalArgumentException("Super class should not be null");

        // Boxed explicitly so the scheme manager receives a Short type id rather than a string
        // name.
        return cm.schemeManager().isSubClassOf(superClass, Short.valueOf(type));
    }

    @Override
    public Iterable<IDravivoObject> getAllDravivoObjects() {
        return cm.schemeManager().getAllDravivoObjects();
    }


    @Override
    public List<String> getSubtypesOf(String entityType) {
        // Unlike the other name lookups, an empty string is rejected here as well as null.
        if(entityType == null || "".equals(entityType))
            throw new IllegalArgumentException("Object type should should not be null or empty");
        return cm.schemeManager().getSubNames(entityType);
    }

    @Override
    public IMetaObject getMetaObject(String name) {
        if(name == null)
            throw new IllegalArgumentException("Meta object name should not be null");

        return cm.schemeManager().getMetaObject(name);
    }

    @Override
    public IMetaPrimitive getMetaPrimitive(String qualifiedName) {
        if(qualifiedName == null)
            throw new IllegalArgumentException("Qualified attribute name should not be null");

        return cm.schemeManager().getMetaPrimitive(qualifiedName);
    }

    @Override
    public Iterable<IMetaObject> getMetaObjects() {
        return (Iterable<IMetaObject>) cm.schemeManager().getMetaObjects();
    }

    @Override
    public Iterable<IMetaAssociation> getMetaAssociations() {
        return (Iterable<IMetaAssociation>) cm.schemeManager().getMetaAssociations();
    }

    @Override
    public IMetaAssociation getMetaAssociation(String associationName) {
        // No null check, unlike the neighbouring lookups.
        return cm.schemeManager().getMetaAssociation(associationName);
    }

    @Override
    public String getDatabaseTableName(IMetaObject metaObject){
        if(metaObject == null)
            throw new IllegalArgumentException("IMetaObject should not be null");
        return cm.connectionBus().getDatabaseTableName(metaObject);
    }

    @Override
    public String getDatabaseTableName(IMetaAssociation metaAssociation){
        if(metaAssociation == null)
            throw new IllegalArgumentException("IMetaAssociation should not be null");
        return cm.connectionBus().getDatabaseTableName(metaAssociation);
    }

    @Override
    public String getDatabaseColumnName(IMetaPrimitive metaAttribute){
        if(metaAttribute == null)
            throw new IllegalArgumentException("IMetaPrimitive should not be null");
        return cm.connectionBus().getDatabaseColumnName(metaAttribute);
    }

    @Override
    public String getDatabaseChildColumnName(IMetaAssociation association){
        if(association == null)
            throw new IllegalArgumentException("IMetaAssociation should not be null");
        return cm.connectionBus().getDatabaseChildColumnName(association);
    }

    @Override
    public String getDatabaseParentColumnName(IMetaAssociation association){
        if(association == null)
            throw new IllegalArgumentException("IMetaAssociation should not be null");
        return cm.connectionBus().getDatabaseParentColumnName(association);
    }

    /**
    * Create a system context
    */
    @Override
    public IContext createSystemContext() {
        return cm.sessionManager().createSystemContext();
    }

    @Override
    public IDravivoIdentifier createDravivoIdentifier(String id) {
        // The identifier is tied to this component, so identifiers are not shared across
        // components.
        return new DravivoIdentifier(cm, id);
    }

    @Override
    public IDravivoIdentifier createDravivoIdentifier(long id) {
        return new DravivoIdentifier(cm, id);
    }

    /**
    * Authenticate a user with a password
    * @param user
    * @param password
    */
    @Override
    public boolean authenticate(IContext context, IUser user, String password) throws CoreException {
        // No argument checks here; null user or password values reach the authenticate action.
        return cm.actionManager().executeSync(cm.actionFactory().createAuthenticateAction((ExtendedContext) context, user, password), true);
    }

    /**
     * @param parameters
     * @throws CoreException
     */
    @Override
    public ISession login(Map<String, ? extends Object> parameters) throws CoreException {
        // The parameter map goes both to the login action and to executeSync.
        return cm.actionManager().executeSync(cm.actionFactory().createLoginAction(parameters), true, parameters);
    }

    /**
    * Login a user
    * @param userName
    * @param password
    */
    @Override
    public ISession login(String userName, String password) throws CoreException {
        // An empty session id is passed when the caller does not have one. initializeGuestSession
        // passes null instead.
        return login(userName, password, "");
    }

    /**
     * Login a user
     * @param userName
     * @param password
     * @param sessionId
     */
    @Override
    public ISession login(String userName, String password, String sessionId) throws CoreException {
        if(userName == null)
            throw new IllegalArgumentException("User name should not be null");
        if(password == null)
            throw new IllegalArgumentException("Password should not be null");
        Map<String, Object> parameters = Maps.newHashMap();
        // These keys are the names the login action reads. The session manager is included because
        // the action gets it only from this map.
        parameters.put("sessionManager", cm.sessionManager());
        parameters.put("userName", userName);
        parameters.put("password", password);
        parameters.put("currentSessionId", sessionId);

        return login(parameters);
    }

    @Override
    public ISession login(String userName, String password, IMxRuntimeRequest request) throws CoreException {
        if(userName == null)
            throw new IllegalArgumentException("User name should not be null");
        if(password == null)
            throw new IllegalArgumentException("Password should not be null");
        Map<String, Object> parameters = Maps.newHashMap();
        parameters.put("sessionManager", cm.sessionManager());
        parameters.put("userName", userName);
        parameters.put("password", password);
        // The current session id comes from the request's XASSESSIONID cookie. The request itself
        // is also passed on in the map.
        parameters.put("currentSessionId", request.getCookie("XASSESSIONID"));
        parameters.put("request", request);

        return login(parameters);
    }

   /**
    * Log out the given user session
    *
    * @param session
    */
    @Override
    public void logout(ISession session) {
        if(session == null)
            throw new IllegalArgumentException("Session should not be null or empty");
        // System sessions and other ISession types cannot be logged out this way. Only a
        // UserSession reaches destroy.
        if (!(session instanceof UserSession)) {
            throw new IllegalArgumentException("Session to logout should be a user session");
        }
        cm.sessionManager().destroy((UserSession) session);
    }

    /**
    * get a user by name.
    * @param context the context to be used to retrieve the user
    * @param userName name of the user that should be retrieved
    * @return the retrieved user, or null if it has no Dravivo object
    */
    @Override
    public User getUser(IContext context, String userName) throws CoreException {
        // The User is built by name, and a missing user shows up only as a null Dravivo object.
        // That is turned into a null return instead of a User with no backing object.
        User user = new User(cm, context, userName);
        return user.getDravivoObject() == null ? null : user;
    }

    /**
    * initializes a session for the given user.
    * @param user
    * @param currentSessionId
    * @return session object
    */
    @Override
    public ISession initializeSession(IUser user, String currentSessionId) throws CoreException {
        return cm.sessionManager().initializeSession((User) user, currentSessionId);
    }


    /**
    * initializes a new guest session.
    * @return anonymous user session
    * @throws CoreException
    */
    @Override
    public ISession initializeGuestSession() throws CoreException {
        // Null session id, so a new session is always set up for the guest user.
        return initializeSession(User.createGuestUser(cm), null);
    }

    /**
     * Get a log node
     *
     * @param nodeName the name of the node for which a log node is to be received
     * @return a logging object
     */
    @Override
    public ILogNode getLogger(String nodeName) {
        return runtime.getLogger(nodeName);
    }

    /**
     * Retrieve the runtime configuration object.
     *
     * @return The runtime configuration object
     */
    @Override
    public Configuration getConfiguration() {
        return runtime.getConfiguration();
    }

    @Override
    public Object resolveTokens(IContext context, String path) {
        return Tokens.resolveTokens(cm, context, path);
    }

    /**
     * Request the number of active actions in the action manager
     */
    @Override
    public int getActiveActionCount() {
        return cm.actionManager().getActiveActionCount();
    }

    /**
     * Request the number of completed actions in the action manager
     */
    @Override
    public long getCompletedActionCount() {
        return cm.actionManager().getCompletedActionCount();
    }

    /**
     * Request the size of the action queue of the action manager
     */
    @Override
    public int getActionQueueSize() {
        return cm.actionManager().getActionQueueSize();
    }

    /**
     * Request the current pool size of the action manager
     */
    @Override
    public int getCurrentPoolSize() {
        return cm.actionManager().getCurrentPoolSize();
    }

    /**
     * Request the largest pool size of the action manager
     */
    @Override
    public int getLargestPoolSize() {
        return cm.actionManager().getLargestPoolSize();
    }

    /**
     * Request the number of scheduled actions in the action manager
     */
    @Override
    public int getScheduledActionCount() {
        return cm.actionManager().getScheduledActionCount();
    }

    /**
     * Get the maximum number of concurrent users
     * @return integer with max. concurrent users, or -1 when there is not exactly one statistics object
     * @throws CoreException when attempts to retrieve the max concurrent users fail
     */
    @Override
    public int getMaximumNumberConcurrentUsers() throws CoreException{
        IContext c = createSystemContext();
        // -1 is returned unless exactly one System.Statistics object exists. None, or more than
        // one, both give -1.
        int numberConcurrentUsers = -1;

        List<IDravivoObject> statObjDS = retrieveXPathQuery(c, "//System.Statistics");
        if(statObjDS.size() == 1) {
            // The attribute value is cast to Integer and unboxed to int.
            numberConcurrentUsers = (Integer) statObjDS.get(0).getValue(c, "MaxNumberOfConcurrentUsers");
        }

        return numberConcurrentUsers;
    }

    @Override
    public long getNumberConcurrentSessions() {
        // With in-memory sessions the count comes from the session manager. With persistent
        // sessions it comes from counting System.Session rows.
        if(!getConfiguration().enablePersistentSessions()) {
            // memory-based sessions
            return cm.sessionManager().getSessions().size();
        }
        else {
            // db-based sessions
            try {
                return retrieveXPathQueryAggregate(createSystemContext(), "COUNT(//System.Session)");
            }
            catch (CoreException e) {
                // The CoreException is turned into an unchecked one without its cause.
                throw new CoreRuntimeException("Failed to retrieve number of concurrent users");
            }
        }
    }

    @Override
    public Collection<? extends ISession> getActiveSessions() {
        return cm.sessionManager().getSessions();
    }

    @Override
    public ISession getActiveSession(String userId) {
        for(ISession session : getActiveSessions()) {
            // Matches the user's name against userId and returns the first matching session.
            // Sessions without a user are skipped, and null means no match.
            if(session.getUser() != null && session.getUser().getName().equals(userId)) {
                return session;
            }
        }
        return null;
    }

    @Override
    public long getNamedUserCount() {
        // try-with-resources closes the temporary system session after the count, including on
        // failure.
        try (SystemSession session = cm.sessionManager().createSystemSession(cm)){
            // Counts only users that are not anonymous and are active.
            return retrieveXPathQueryAggregate(session.createContext(), "COUNT(//System.User[IsAnonymous= false()][Active= true()])");
        } catch (CoreException e) {
           throw new CoreRuntimeException("Error while retrieving user count", e);
        }
    }

    @Override
    public long getConcurrentUserCount(boolean namedUser){
        return cm.sessionManager().getConcurrentUserCount(namedUser);
    }

    /**
     * Retrieve an internationalized string for the language of a context
     * @param context
     * @param stringId
     */
    @Override
    public String getInternationalizedString(IContext context, String stringId, Object... formattingParameters) {
        // With no formatting parameters the overload without them is used, so the string is not
        // passed through formatting.
        if(formattingParameters.length == 0)
            return runtime.getI18NModule().getInternationalizedString(context, stringId);
        else
            return runtime.getI18NModule().getInternationalizedString(context, stringId, formattingParameters);
    }

    @Override
    public String getInternationalizedString(String moduleName, String stringName, Object... formattingParameters){
        if(formattingParameters.length == 0)
            return runtime.getI18NModule().getInternationalizedString(moduleName, stringName);
        else
            return runtime.getI18NModule().getInternationalizedString(moduleName, stringName, formattingParameters);
    }

    /**
     * Get the default language of the runtime
     */
    @Override
    public ILanguage getDefaultLanguage(){
        return runtime.getI18NModule().getDefaultLanguage(cm);
    }

    /**
     * Get the locale object from a context
     */
    @Override
    public Locale getLocale(IContext context) {
        return runtime.getI18NModule().retrieveLocale(context);
    }

    /**
     * Get the locale object from a language code
     */
    @Override
    public Locale getLocale(String code) {
        return runtime.getI18NModule().retrieveLocale(code);
    }

    @Override
    public Date getStartupDateTime(){
        return runtime.getStartupDateTime();
    }

    /**
     * Register a log subscriber which will receive log messages
     * @param subscriber
     */
    @Override
    public void registerLogSubscriber(LogSubscriber subscriber){
        runtime.registerLogSubscriber(subscriber);
    }

    /**
     * Construct an exception message including the messages of its causes
     * @param builder the StringBuilder receiving the output of the exception.
     * @param throwable the exception to pick the messages from.
     */
    @Override
    public void buildException(StringBuilder builder, Throwable throwable) {
        Exceptions.buildException(builder, throwable);
    }

    @Override
    public void addUserAction(Class<? extends UserAction<?>> actionClass){
        cm.actionRegistry().registerUserAction(actionClass);
    }

    @Override
    public IDataType createDataType(String dataType) {
        return new DataType(cm, dataType);
    }

    @Override
    public IDataType createDataType(String dataType, String objectType) {
        return new DataType(cm, dataType, objectType);
    }

    @Override
    public IProfiler getProfiler() {
        return profiler;
    }

    @Override
    public void registerProfiler(IProfiler profilerImpl) throws DravivoException {
        // Only one profiler can be registered at a time. A second call throws until
        // unregisterProfiler clears the field.
        if (profiler != null) {
            throw new DravivoException("Cannot register more than one performance profiler");
        }
        profiler = profilerImpl;
    }

    @Override
    public void unregisterProfiler() {
        // Clearing the field allows a new registration and makes getProfiler return null.
        profiler = null;
    }
}
