/*
 * Implements the core interface as a facade over one local component: most methods check their
 * arguments, have the component's action factory build an action, and pass it to the action
 * manager. The manager either runs it synchronously through executeSync or
 * executeInTransactionSync and returns the value, or through execute and returns a Future. Commits
 * differ: the private commit opens a transaction on the context, runs every commit action inside
 * it, and rolls back and rethrows on any failure. Session, metadata, database-name and
 * file-document calls go straight to the managers the component exposes, while configuration,
 * logging and internationalization go through the runtime captured at construction. The only
 * mutable state is the optional profiler, which holds at most one registration at a time.
 */
package com.dravivo.core.component;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.action.Context;
import com.dravivo.core.action.user.ChangeAction;
import com.dravivo.core.action.user.CommitAction;
import com.dravivo.core.action.user.DeleteAction;
import com.dravivo.core.action.user.RetrieveXPathAction;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.conf.Tokens;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.core.objectmanagement.DravivoIdentifier;
import com.dravivo.core.session.SessionFactory;
import com.dravivo.core.session.SystemSession;
import com.dravivo.core.session.User;
import com.dravivo.core.session.UserSession;
import com.dravivo.core.util.DataType;
import com.dravivo.languages.LanguageParser;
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
import com.dravivo.systemwideinterfaces.core.BackgroundJobInfo;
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
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;

public final class InternalCore implements ICore {
	private final LocalComponent cm;
	/**
	 * Model store captured once at construction; getInputParameters, getReturnType and
	 * getMicroflowNames use it to tell microflow names from Java action names.
	 */
	private final ComponentModelStore componentModelStore;
	/**
	 * The component's runtime; configuration, logging and internationalization calls go through it.
	 */
	private final MxRuntime runtime;


	/**
	 * Null until registerProfiler succeeds. A second registration is refused until
	 * unregisterProfiler sets it back to null, so at most one profiler is held at any time.
	 */
	private IProfiler profiler;

	/**
	 * Reads the store and runtime from the component once, so every later call reuses the same two
	 * references instead of asking the component again.
	 */
	public InternalCore(LocalComponent cm) {
		this.cm = cm;
		this.componentModelStore = cm.store();
		this.runtime = cm.runtime();
	}

	@Override
	public <T extends CoreAction<?>> void addListener(ActionListener<T> listener) {
		cm.actionManager().register(listener);
	}

	@Override
	public void addUserAction(Class<? extends UserAction<?>> userAction) {
		cm.actionRegistry().registerUserAction(userAction);
	}

	@Override
	public boolean authenticate(IContext context, IUser user, String password) throws CoreException {
		// The context is cast to the concrete Context class, so a caller must pass a context
		// created by this core rather than some other IContext implementation.
		CoreAction<Boolean> authenticationAction = cm.actionFactory().createAuthenticateAction((Context) context, user,
				password);

		// The authentication action runs synchronously and its Boolean result is returned directly
		// to the caller.
		return cm.actionManager().executeSync(authenticationAction, true);
	}

	@Override
	public void buildException(StringBuilder builder, Throwable throwable) {
		Exceptions.buildException(builder, throwable);
	}

	@Override
	public boolean change(IContext context, IDravivoObject object, Map<String, String> changes) throws CoreException {
		// Both checks run before any action is built, so a null context or null map fails fast
		// with IllegalArgumentException and nothing is queued. A null object is not checked here
		// and is handed to the factory as it is.
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (changes == null) {
			throw new IllegalArgumentException("Changes should not be null");
		}

		final CoreAction<Boolean> changeAction = cm.actionFactory().createChangeAction(((Context) context), object,
				changes);

		// Blocks until the change action completes and returns its Boolean result.
		return cm.actionManager().executeSync(changeAction, true);
	}

	@Override
	public Future<Boolean> changeAsync(IContext context, IDravivoObject object, Map<String, String> changes) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (changes == null) {
			throw new IllegalArgumentException("Changes should not be null");
		}

		// Same checks and action as change, but the action is only handed to the manager, so the
		// caller gets a Future and any failure surfaces when that Future is read.
		final ChangeAction changeAction = cm.actionFactory().createChangeAction(((Context) context), object, changes);
		return cm.actionManager().execute(changeAction);
	}

	@Override
	public IDravivoObject commit(IContext context, IDravivoObject object) throws CoreException {
		// A depth of 0 is passed, so the commit covers just the given object as far as this layer
		// is concerned.
		return this.commit(context, object, 0);
	}

	@Override
	public List<IDravivoObject> commit(IContext context, List<IDravivoObject> objects) {
		return this.commit(context, objects, 0);
	}

	@Override
	public IDravivoObject commit(IContext context, IDravivoObject object, int referenceDepth) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		List<IDravivoObject> objects = new ArrayList<IDravivoObject>();
		objects.add(object);

		List<IDravivoObject> result = this.commit(context, objects, referenceDepth);

		// Unwraps the first committed object. An empty or null result yields null, so a caller
		// cannot tell "nothing committed" from a null input by the return value alone.
		return (result != null && result.size() > 0) ? result.get(0) : null;
	}

	@Override
	public List<Future<List<IDravivoObject>>> commitAsync(final IContext context, final List<IDravivoObject> objects) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		// The commit is wrapped in an anonymous action so the whole list commit, including its own
		// transaction handling, runs later on the manager's threads using the action's context.
		CoreAction<List<IDravivoObject>> commitAction = new CoreAction<List<IDravivoObject>>(context) {
			@Override
			public List<IDravivoObject> execute() {
				return InternalCore.this.commit(getContext(), objects);
			}
		};
		Future<List<IDravivoObject>> future = cm.actionManager().execute(commitAction);
		// Always exactly one Future, covering the whole list, is returned, whatever the list size.
		return Collections.singletonList(future);
	}

	@Override
	public List<IDravivoObject> commit(IContext context, List<IDravivoObject> objects, int referenceDepth) {
		// The public three-argument commit always runs with events. commitWithoutEvents reaches
		// the same private method with false.
		return commit(context, objects, referenceDepth, true);
	}

	/**
	 * Shared body of every synchronous commit. It opens a transaction on the context, runs each
	 * commit action the factory produces inside it, collects their results, and ends the
	 * transaction only after all actions succeed.
	 */
	private List<IDravivoObject> commit(IContext context, List<IDravivoObject> objects, int referenceDepth,
			boolean withEvents) {
		if (context == null) {
			throw new IllegalArgumentException("Context isn't set");
		}

		// An empty list returns a fresh empty list before any transaction is started. A null list
		// is not caught here and passes on to the factory.
		if (objects != null && objects.size() == 0) {
			return Lists.newArrayList();
		}

		List<IDravivoObject> result = Lists.newArrayList();

		context.startTransaction();
		try {
			// The factory may split the objects into several commit actions. referenceDepth is
			// passed through so the factory decides which referenced objects join the commit.
			for (CommitAction action : cm.actionFactory().createCommitActions(((Context) context), objects,
					referenceDepth)) {
				// withEvents is forwarded as executeInTransactionSync's flag, which is the only
				// point where commit and commitWithoutEvents differ.
				Collection<IDravivoObject> committedObjects = cm.actionManager().executeInTransactionSync(action, withEvents);
				// Actions that return null add nothing. For example, two actions returning [a, b]
				// and null give a result of [a, b].
				if (committedObjects != null) {
					result.addAll(committedObjects);
				}
			}

			// Reached only when every action returned normally, so a partial set of commits is
			// never ended as a completed transaction here.
			context.endTransaction();

			return result;
		} catch (Exception e) {
			context.rollbackTransAction();
			throw e;
		}
	}

	@Override
	public IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object) {
		// Defaults the reference depth to 0, matching commit(context, object).
		return this.commitWithoutEvents(context, object, 0);
	}

	@Override
	public IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object, int referenceDepth) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		List<IDravivoObject> objects = new ArrayList<IDravivoObject>();
		objects.add(object);

		List<IDravivoObject> result = this.commitWithoutEvents(context, objects, referenceDepth);

		return (result != null && result.size() > 0) ? result.get(0) : null;
	}

	@Override
	public List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> objects) {
		return this.commitWithoutEvents(context, objects, 0);
	}

	@Override
	public List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> objects, int referenceDepth) {
		// Delegates to the private commit with withEvents false, so this gets the same transaction
		// and rollback handling without events.
		return this.commit(context, objects, referenceDepth, false);
	}

	@Override
	public IDataType createDataType(String type) {
		// Each call builds a new DataType bound to the component. Nothing is cached here.
		return new DataType(cm, type);
	}

	@Override
	public IDataType createDataType(String type, String parameter) {
		return new DataType(cm, type, parameter);
	}

	@Override
	public IDravivoIdentifier createDravivoIdentifier(long idNumber) {
		return new DravivoIdentifier(cm, idNumber);
	}

	@Override
	public IDravivoIdentifier createDravivoIdentifier(String identifier) {
		return new DravivoIdentifier(cm, identifier);
	}

	@Override
	public IMetaAssociationSchema createMetaAssociationSchema(String associationName,
			IRetrievalSchema retrievalSchema) {
		// The four factory methods below are straight pass-throughs to the component's connection
		// bus, and each call returns whatever new object the bus creates.
		return cm.connectionBus().createMetaAssociationSchema(associationName, retrievalSchema);
	}

	@Override
	public IOQLTextGetRequest createOQLTextGetRequest() {
		return cm.connectionBus().createOQLTextGetRequest();
	}

	@Override
	public IRetrievalSchema createRetrievalSchema() {
		return cm.connectionBus().createRetrievalSchema();
	}

	@Override
	public IContext createSystemContext() {
		// Delegates to the session manager. The returned context is what internal lookups such as
		// getMaximumNumberConcurrentUsers and getNumberConcurrentSessions use for their queries.
		return cm.sessionManager().createSystemContext();
	}

	@Override
	public IXPathTextGetRequest createXPathTextGetRequest() {
		return cm.connectionBus().createXPathTextGetRequest();
	}

	@Override
	public boolean delete(IContext context, IDravivoObject... objects) {
		// Depth 0 is used by default, so the delete covers just the given objects as far as this
		// layer is concerned.
		return this.delete(context, 0, objects);
	}

	@Override
	public boolean delete(IContext context, int depth, IDravivoObject... objects) {

		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		// Validate the user's delete rights on every object before any of them is deleted.
		for (IDravivoObject object : objects) {
			DeleteAction.validateSecurity(cm, context, object);
		}

		// Starts true and is ANDed with every action's result.
		Boolean result = true;
		// The list is built from the varargs array, and true is passed as the factory's
		// refreshInClient argument.
		List<DeleteAction> actions = cm.actionFactory().createDeleteActions(context, Lists.newArrayList(objects),
				true,
				depth);
		for (DeleteAction deleteAction : actions) {
			Boolean actionResult = cm.actionManager().executeInTransactionSync(deleteAction, true);
			// The non-short-circuit & still lets every action run. A null result counts as false.
			// For example, results true, null, true give true & false & true = false, while all
			// three actions have still run.
			result = result & (actionResult == null ? false : actionResult);
		}
		return result;
	}

	@Override
	public boolean delete(IContext context, List<IDravivoObject> objects) {
		// Copies the list into an array sized to fit and delegates to the varargs delete, so this
		// path also gets the security check and depth 0.
		IDravivoObject[] array = new IDravivoObject[objects.size()];
		objects.toArray(array);
		return delete(context, array);
	}

	@Override
	public List<Future<Boolean>> deleteAsync(IContext context, IDravivoObject object, boolean refreshInClient) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}
		if (object == null) {
			throw new IllegalArgumentException("Object should not be null");
		}

		List<Future<Boolean>> result = Lists.newArrayList();
		// Uses the factory overload without a depth argument and passes the caller's
		// refreshInClient flag through.
		List<DeleteAction> actions = cm.actionFactory().createDeleteActions(context,
				Lists.newArrayList(object), refreshInClient);
		for (DeleteAction deleteAction : actions) {
			result.add(cm.actionManager().execute(deleteAction));
		}

		return result;
	}

	@Override
	public List<Future<Boolean>> deleteAsync(IContext context, List<IDravivoObject> objects, boolean refreshInClient) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (objects == null) {
			throw new IllegalArgumentException("List should not be null");
		}

		List<Future<Boolean>> result = Lists.newArrayList();
		List<DeleteAction> actions = cm.actionFactory().createDeleteActions(context, objects, refreshInClient);
		for (DeleteAction deleteAction : actions) {
			result.add(cm.actionManager().execute(deleteAction));
		}

		return result;
	}

	@Override
	public boolean deleteWithoutEvents(IContext context, List<IDravivoObject> objects, boolean refreshInClient) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		Boolean result = true;
		// Lists.newArrayList copies the caller's list before handing it to the factory.
		List<DeleteAction> actions = cm.actionFactory().createDeleteActions(context, Lists.newArrayList(objects),
				refreshInClient);
		for (DeleteAction deleteAction : actions) {
			Boolean actionResult = cm.actionManager().executeInTransactionSync(deleteAction, false);
			result = result & (actionResult == null ? false : actionResult);
		}

		return result;
	}

	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> inputParameters, String expression) {
		// The expression text is parsed again on every call, then evaluated against the context
		// and the named input parameters. Nothing is cached between calls.
		return LanguageParser.parseMxExpression(cm, expression).evaluate(context, inputParameters);
	}

	@Override
	public <R> R execute(IContext context, String actionName, boolean showUI, Map<String, Object> params)
			throws CoreException {
		// Both checks come before the try, so null arguments surface as IllegalArgumentException
		// and are not wrapped in CoreException.
		if (actionName == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		R result = null;

		// Builds a microflow action through the microflow engine, honouring showUI, and runs it
		// synchronously with the same true flag used for most synchronous calls here.
		try {
			CoreAction<R> action = (CoreAction<R>) cm.microflowEngine().createMicroflow(context, actionName, showUI, params);
			result = cm.actionManager().<R> executeSync(action, true);
			return result;
		} catch (Exception e) {
			// Every exception from building or running the microflow, including runtime ones, is
			// wrapped in a CoreException.
			throw new CoreException(e);
		}
	}

	@Override
	public <R> R execute(IContext context, String actionName, Map<String, Object> params) throws CoreException {
		// Defaults showUI to true.
		return this.execute(context, actionName, true, params);
	}

	@Override
	public <R> R execute(IContext context, String actionName, Object... params) throws CoreException {
		if (actionName == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		R result = null;

		try {
			UserAction<R> action = (UserAction<R>) cm.actionFactory().createUserAction(context, actionName, params);

			result = cm.actionManager().<R> executeSync(action, true);

			// When the executed action's context ended up with a current identifier, it is copied
			// back into the caller's context, so the caller sees it after the call returns. A null
			// identifier leaves the caller's context unchanged.
			if (action.getContext().getCurrentIdentifier() != null) {
				((Context) context).setCurrentIdentifier(action.getContext().getCurrentIdentifier());
			}

			return result;
		} catch (MicroflowException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

	@Override
	public <T extends CoreAction<R>, R> Future<R> execute(T action) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		if (action.getContext() == null) {
			throw new IllegalArgumentException("Action context should not be null");
		}

		return cm.actionManager().execute(action);
	}

	@Override
	public <R> Future<R> executeAsync(IContext context, String actionName, long asyncId, boolean showUI,
			Map<String, Object> params) throws CoreException {
		if (actionName == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		Future<R> result = null;

		try {
			CoreAction<R> action = (CoreAction<R>) cm.microflowEngine().createMicroflow(context, actionName, showUI, params);
			result = cm.actionManager().<R> executeWithAsyncId(action, asyncId);
			return result;

		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

	@Override
	public <R> Future<R> executeAsync(IContext context, String actionName, long asyncId, Object... params)
			throws CoreException {
		if (actionName == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		Future<R> result = null;

		try {
			UserAction<R> action = (UserAction<R>) cm.actionFactory().createUserAction(context, actionName, params);
			result = cm.actionManager().<R> executeWithAsyncId(action, asyncId);
			return result;

		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

	@Override
	public <R> Future<R> executeAsync(IContext context, String actionName, Object... params) throws CoreException {
		// When no asyncId is given, the id from BackgroundJobInfo.NonClientBackgroundJobId() is
		// used.
		return this.executeAsync(context, actionName, BackgroundJobInfo.NonClientBackgroundJobId(), params);
	}

	@Override
	public <T extends ICoreAction<R>, R> R executeSync(T action) throws CoreException {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		if (action.getContext() == null) {
			throw new IllegalArgumentException("Action context should not be null");
		}

		return cm.actionManager().executeSync((CoreAction<R>) action, true);
	}

	@Override
	public <T extends CoreAction<R>, R> void executeVoid(T action) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		if (action.getContext() == null) {
			throw new IllegalArgumentException("Action context should not be null");
		}

		Future<R> future = cm.actionManager().execute(action);

		cm.actionManager().addFuture(future);
	}

	@Override
	public int getActionQueueSize() {
		// The counters below come straight from the action manager, so their values describe its
		// pool and queue at the moment of the call.
		return cm.actionManager().getActionQueueSize();
	}

	@Override
	public int getActiveActionCount() {
		return cm.actionManager().getActiveActionCount();
	}

	@Override
	public ISession getActiveSession(String userName) {
		for (ISession session : getActiveSessions()) {
			if (session.getUser() != null && session.getUser().getName().equals(userName)) {
				return session;
			}
		}
		return null;
	}

	@Override
	public Collection<? extends ISession> getActiveSessions() {
		// Returns the session manager's collection directly, so any changes to it made by the
		// manager may show through.
		return cm.sessionManager().getSessions();
	}

	@Override
	public Iterable<IDravivoObject> getAllDravivoObjects() {
		return cm.schemeManager().getAllDravivoObjects();
	}

	@Override
	public long getCompletedActionCount() {
		return cm.actionManager().getCompletedActionCount();
	}

	@Override
	public long getConcurrentUserCount(boolean countGuestSessions) {
		// countGuestSessions is passed through, so whether guest sessions are counted is left to
		// the session manager.
		return cm.sessionManager().getConcurrentUserCount(countGuestSessions);
	}

	@Override
	public Configuration getConfiguration() {
		// Read from the runtime on each call. getXASId and isInDevelopment read from the same
		// configuration object.
		return runtime.getConfiguration();
	}

	@Override
	public int getCurrentPoolSize() {
		return cm.actionManager().getCurrentPoolSize();
	}

	@Override
	public String getDatabaseChildColumnName(IMetaAssociation metaAssociation) {
		if (metaAssociation == null) {
			throw new IllegalArgumentException("IMetaAssociation should not be null");
		}

		return cm.connectionBus().getDatabaseChildColumnName(metaAssociation);
	}

	@Override
	public String getDatabaseColumnName(IMetaPrimitive metaPrimitive) {
		if (metaPrimitive == null) {
			throw new IllegalArgumentException("IMetaPrimitive should not be null");
		}
		return cm.connectionBus().getDatabaseColumnName(metaPrimitive);
	}

	@Override
	public String getDatabaseParentColumnName(IMetaAssociation metaAssociation) {
		if (metaAssociation == null) {
			throw new IllegalArgumentException("IMetaAssociation should not be null");
		}

		return cm.connectionBus().getDatabaseParentColumnName(metaAssociation);
	}

	@Override
	public String getDatabaseTableName(IMetaObject metaObject) {
		if (metaObject == null) {
			throw new IllegalArgumentException("IMetaObject should not be null");
		}

		return cm.connectionBus().getDatabaseTableName(metaObject);
	}

	@Override
	public String getDatabaseTableName(IMetaAssociation metaAssociation) {
		if (metaAssociation == null) {
			throw new IllegalArgumentException("IMetaAssociation should not be null");
		}

		return cm.connectionBus().getDatabaseTableName(metaAssociation);
	}

	@Override
	public ILanguage getDefaultLanguage() {
		// The default language is resolved by the runtime's i18n module for this component.
		return runtime.getI18NModule().getDefaultLanguage(cm);
	}

	@Override
	public InputStream getFileDocumentContent(IContext context, IDravivoObject fileDocument) {
		// A type that is not a file document raises a DravivoRuntimeException here, while the store
		// methods raise an IllegalArgumentException for the same case.
		if (!isSubClassOf("System.FileDocument", fileDocument.getType())) {
			throw new DravivoRuntimeException(
					"An instance of type '" + fileDocument.getType() + "' cannot be used to store a file document.");
		}

		return cm.fileDocumentProcessor().getFileDocument(context, fileDocument);
	}

	@Override
	public InputStream getImage(IContext context, IDravivoObject imageObject, boolean thumb) {
		return cm.fileDocumentProcessor().getImage(context, imageObject, thumb);
	}

	@Override
	public Map<String, IDataType> getInputParameters(String microflow) {
		// Names are looked up first among microflows, then among Java actions. An unknown name
		// gives a new empty mutable map rather than null or an exception.
		if (componentModelStore.getMicroflows().containsKey(microflow)) {
			return cm.microflowEngine().getMicroflowInputParameterTypes(microflow);
		} else if (componentModelStore.getJavaActions().containsKey(microflow)) {
			return cm.actionFactory().getJavaActionInputParameters(microflow);
		} else {
			return Maps.newHashMap();
		}
	}

	@Override
	public String getInternationalizedString(IContext context, String name, Object... arguments) {
		// Without arguments the i18n overload without formatting arguments is called, so a
		// zero-length varargs array is never forwarded as a format argument list.
		if (arguments.length == 0) {
			return runtime.getI18NModule().getInternationalizedString(context, name);
		} else {
			return runtime.getI18NModule().getInternationalizedString(context, name, arguments);
		}
	}

	@Override
	public String getInternationalizedString(String localeKey, String name, Object... args) {
		// Same choice as the context-based variant, but the language is picked by localeKey
		// instead of by the context.
		if (args.length == 0) {
			return runtime.getI18NModule().getInternationalizedString(localeKey, name);
		} else {
			return runtime.getI18NModule().getInternationalizedString(localeKey, name, args);
		}
	}

	@Override
	public int getLargestPoolSize() {
		return cm.actionManager().getLargestPoolSize();
	}

	@Override
	public Locale getLocale(IContext context) {
		// Both getLocale variants delegate to the runtime's i18n module, one by context and one by
		// language code.
		return runtime.getI18NModule().retrieveLocale(context);
	}

	@Override
	public Locale getLocale(String languageCode) {
		return runtime.getI18NModule().retrieveLocale(languageCode);
	}

	@Override
	public int getMaximumNumberConcurrentUsers() throws CoreException {
		// A fresh system context is used for the query, so the result does not depend on any
		// caller's rights.
		IContext context = createSystemContext();
		// -1 is returned when the statistics query does not find exactly one object, whether it
		// finds zero or several.
		int maxNumberConcurrentUser = -1;

		List<IDravivoObject> stats = retrieveXPathQuery(context, "//System.Statistics");
		if (stats.size() == 1) {
			IDravivoObject statsObject = stats.get(0);
			// The attribute value is cast to Integer. A null value would fail when it is unboxed
			// into the int.
			maxNumberConcurrentUser = (Integer) statsObject.getValue(context, "MaxNumberOfConcurrentUsers");
		}
		return maxNumberConcurrentUser;
	}

	@Override
	public IMetaAssociation getMetaAssociation(String metaAssociationName) {
		return cm.schemeManager().getMetaAssociation(metaAssociationName);
	}

	@Override
	public Iterable<IMetaAssociation> getMetaAssociations() {
		// The scheme manager's collection is cast to Iterable<IMetaAssociation> unchecked.
		// getMetaObjects does the same for meta objects.
		return (Iterable<IMetaAssociation>) cm.schemeManager().getMetaAssociations();
	}

	@Override
	public IMetaObject getMetaObject(String objectType) {
		if (objectType == null) {
			throw new IllegalArgumentException("Meta object name should not be null");
		}

		return cm.schemeManager().getMetaObject(objectType);
	}

	@Override
	public Iterable<IMetaObject> getMetaObjects() {
		return (Iterable<IMetaObject>) cm.schemeManager().getMetaObjects();
	}

	@Override
	public IMetaPrimitive getMetaPrimitive(String qualifiedAttributeName) {
		if (qualifiedAttributeName == null) {
			throw new IllegalArgumentException("Qualified attribute name should not be null");
		}
		// The scheme manager looks the attribute up by its qualified name.
		return cm.schemeManager().getMetaPrimitive(qualifiedAttributeName);
	}

	@Override
	public Set<String> getMicroflowNames() {
		// Returns the key set of the store's microflow map directly, not a copy.
		return componentModelStore.getMicroflows().keySet();
	}

	@Override
	public long getNamedUserCount() {
		try {
			// try-with-resources closes the system session when the count finishes or fails.
			try (SystemSession session = SessionFactory.createSystemSession(cm)) {
				// The XPath is built by concatenation. With an admin user name of admin it becomes
				// COUNT(//System.User[IsAnonymous= false()][Name!= 'admin'][Active= true()]),
				// counting active non-anonymous users other than the admin.
				return retrieveXPathQueryAggregate(session.createContext(),
						"COUNT(//System.User[" + "IsAnonymous" + "= false()][" + "Name" + "!= '"
								+ getConfiguration().getAdminUserName() + "'][" + "Active" + "= true()])");
			}
		} catch (CoreException e) {
			// The checked CoreException is turned into a CoreRuntimeException with the original as
			// its cause, which keeps the method free of checked exceptions.
			throw new CoreRuntimeException("Error while retrieving user count", e);
		}
	}

	@Override
	public long getNumberConcurrentSessions() {
		Configuration config = getConfiguration();
		// Without persistent sessions, the in-memory session count is returned. With them,
		// System.Session objects are counted through an XPath aggregate in a system context.
		if (!config.enablePersistentSessions()) {
			return cm.sessionManager().getSessions().size();
		} else {
			try {
				return retrieveXPathQueryAggregate(createSystemContext(),
						"COUNT(//System.Session)");
			} catch (CoreException e) {
				// A failed count is rethrown as an unchecked CoreRuntimeException so the method
				// has no throws clause.
				throw new CoreRuntimeException("Failed to retrieve number of concurrent users");
			}
		}
	}

	@Override
	public IProfiler getProfiler() {
		return profiler;
	}

	@Override
	public IDataType getReturnType(String microflowName) {
		// Microflow names are checked first. Any other name is treated as a Java action, with no
		// empty fallback as in getInputParameters.
		if (componentModelStore.getMicroflows().containsKey(microflowName)) {
			return cm.microflowEngine().getMicroflowReturnType(microflowName);
		} else {
			return cm.actionFactory().getJavaActionReturnType(microflowName);
		}
	}

	@Override
	public int getScheduledActionCount() {
		return cm.actionManager().getScheduledActionCount();
	}

	@Override
	public Date getStartupDateTime() {
		return runtime.getStartupDateTime();
	}

	@Override
	public List<String> getSubtypesOf(String objectType) {
		// Both null and the empty string are rejected before the scheme manager is asked for
		// subtype names.
		if (objectType == null || "".equals(objectType)) {
			throw new IllegalArgumentException("Object type should should not be null or empty");
		}

		return cm.schemeManager().getSubNames(objectType);
	}

	@Override
	public User getUser(IContext context, String name) throws CoreException {
		// Builds a User wrapper for the name and returns null when it has no backing object, so an
		// unknown name gives null rather than an exception.
		User user = new User(cm, context, name);
		return (user.getDravivoObject() == null) ? null : user;
	}

	@Override
	public String getXASId() {
		return runtime.getConfiguration().getXASId();
	}

	@Override
	public ILogNode getLogger(String node) {
		return runtime.getLogger(node);
	}

	@Override
	public ISession initializeGuestSession() throws CoreException {
		// A guest user is created for the component and its session is initialized with a null
		// locale.
		return initializeSession(User.createGuestUser(cm), null);
	}

	@Override
	public ISession initializeSession(IUser user, String locale) throws CoreException {
		// The IUser is cast to User, so only users of that concrete class can be passed in.
		return cm.sessionManager().initializeSession((User) user, locale);
	}

	@Override
	public IDravivoObject instantiate(IContext context, String objectType) {

		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (objectType == null) {
			throw new IllegalArgumentException("Object type should not be null");
		}

		// The create action runs inside a transaction through executeInTransactionSync with the
		// flag true, as commit does with events, and the created object is returned.
		return cm.actionManager()
				.executeInTransactionSync(cm.actionFactory().createCreateAction((Context) context, objectType,
						cm.schemeManager()), true);
	}

	@Override
	public Future<IDravivoObject> instantiateAsync(final IContext context, final String objectType) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (objectType == null) {
			throw new IllegalArgumentException("Object type should not be null");
		}

		// Async counterpart of instantiate. The same create action is queued through execute
		// instead of run inside executeInTransactionSync.
		return cm.actionManager().execute(
				cm.actionFactory().createCreateAction((Context) context, objectType, cm.schemeManager()));
	}

	@Override
	public boolean isInDevelopment() {
		return runtime.getConfiguration().isInDevelopment();
	}

	@Override
	public boolean isSubClassOf(IMetaObject superClass, IMetaObject objectType) {
		if (superClass == null) {
			throw new IllegalArgumentException("Super class should not be null");
		}

		if (objectType == null) {
			throw new IllegalArgumentException("Object type should not be null");
		}

		// Compares by the meta objects' names, delegating to the name-based check in the scheme
		// manager.
		return cm.schemeManager().isSubClassOf(superClass.getName(), objectType.getName());
	}

	@Override
	public boolean isSubClassOf(String superClass, short subClass) {
		if (superClass == null) {
			throw new IllegalArgumentException("Super class should not be null");
		}
		// The subclass is given as a short identifier, and only the super class name is checked
		// for null.
		return cm.schemeManager().isSubClassOf(superClass, subClass);
	}

	@Override
	public boolean isSubClassOf(String superClass, String objectType) {
		if (superClass == null) {
			throw new IllegalArgumentException("Super class should not be null");
		}

		if (objectType == null) {
			throw new IllegalArgumentException("Object type should not be null");
		}

		return cm.schemeManager().isSubClassOf(superClass, objectType);
	}

	@Override
	public ISession login(Map<String, ? extends Object> params) throws CoreException {
		// The parameter map is given both to the login action factory and to executeSync itself.
		// Every other login overload ends up here with the map it built.
		ISession session = cm.actionManager().<ISession> executeSync(cm.actionFactory()
				.createLoginAction(params), true, params);

		return session;
	}

	@Override
	public ISession login(String username, String password) throws CoreException {
		// Passes an empty string as currentSessionId, which chooses the String overload below
		// rather than the request-based one.
		return this.login(username, password, "");
	}

	@Override
	public ISession login(String username, String password, IMxRuntimeRequest request) throws CoreException {
		if (username == null) {
			throw new IllegalArgumentException("User name should not be null");
		}

		if (password == null) {
			throw new IllegalArgumentException("Password should not be null");
		}

		// The current session id is read from the request cookie whose name comes from the
		// configuration. The request object itself is also put into the map for the login action.
		String sessionIdCookieName = cm.configuration().getSessionIdCookieName();

		Map<String, Object> params = Maps.newHashMap();
		// The map keys sessionManager, userName, password and currentSessionId are the same ones
		// the request-based overload fills, and that overload adds request as well.
		params.put("sessionManager", cm.sessionManager());
		params.put("userName", username);
		params.put("password", password);
		params.put("currentSessionId", request.getCookie(sessionIdCookieName));
		params.put("request", request);

		return this.login(params);
	}

	@Override
	public ISession login(String username, String password, String currentSessionId) throws CoreException {
		if (username == null) {
			throw new IllegalArgumentException("User name should not be null");
		}

		if (password == null) {
			throw new IllegalArgumentException("Password should not be null");
		}

		Map<String, Object> params = Maps.newHashMap();
		params.put("sessionManager", cm.sessionManager());
		params.put("userName", username);
		params.put("password", password);
		params.put("currentSessionId", currentSessionId);

		return this.login(params);
	}

	@Override
	public void logout(ISession session) {
		// Only UserSession instances are accepted, since the session manager's destroy takes that
		// concrete type. Any other session type raises IllegalArgumentException.
		if (session == null) {
			throw new IllegalArgumentException("Session should not be null or empty");
		}

		if (!(session instanceof UserSession)) {
			throw new IllegalArgumentException("Session to logout should be a user session");
		}

		cm.sessionManager().destroy((UserSession) session);
	}

	@Override
	public void registerLogSubscriber(LogSubscriber logSubscriber) {
		// Log subscribers are registered on the runtime rather than on the component.
		runtime.registerLogSubscriber(logSubscriber);
	}

	@Override
	public void registerProfiler(IProfiler newProfiler) throws DravivoException {
		// A second registration throws while one is held. unregisterProfiler must be called before
		// a different profiler can be registered.
		if (this.profiler != null) {
			throw new DravivoException("Cannot register more than one performance profiler");
		}
		this.profiler = newProfiler;
	}

	@Override
	public boolean removeScheduledFuture(RunnableScheduledFuture<?> f) {
		// Both scheduling controls below delegate straight to the action manager. reschedule swaps
		// f for the given action after the given delay.
		return cm.actionManager().removeScheduledFuture(f);
	}

	@Override
	public <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> f, CoreAction<R> action, long time, TimeUnit tu) {
		return cm.actionManager().reschedule(f, action, time, tu);
	}

	@Override
	public Object resolveTokens(IContext context, String token) {
		// Token resolution is handed to Tokens with this component and the caller's context.
		return Tokens.resolveTokens(cm, context, token);
	}

	@Override
	public List<IDravivoObject> retrieveByIdWithSchema(IContext context, IDravivoIdentifier objectId,
			IRetrievalSchema schema) {
		// The factory builds the retrieve-by-id action with the given schema, and it runs
		// synchronously with the true flag.
		return cm.actionManager().executeSync(
				cm.actionFactory().createRetrieveByIdWithSchemaAction(((Context) context), objectId, schema), true);
	}

	@Override
	public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject dravivoObject, String associationName) {
		// The retrieve-by-path overloads pass false as executeSync's flag, where most calls in
		// this class pass true. This two-argument form uses a null association part and false for
		// the direction flag.
		return cm.actionManager().<List<IDravivoObject>> executeSync(
				cm.actionFactory().createRetrieveByPathAction(((Context) context), dravivoObject, associationName, null,
						false),
				false);
	}

	@Override
	public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject dravivoObject, String associationName,
			String associationPart, boolean isFollowingAssociationDirection) {
		return cm.actionManager().<List<IDravivoObject>> executeSync(cm.actionFactory().createRetrieveByPathAction(
				(Context) context, dravivoObject, associationName, associationPart, isFollowingAssociationDirection),
				false);
	}

	@Override
	public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject dravivoObject, String associationName,
			boolean isFollowingAssociationDirection) {
		// Same as the full overload with a null association part.
		return cm.actionManager().<List<IDravivoObject>> executeSync(cm.actionFactory().createRetrieveByPathAction(
				(Context) context, dravivoObject, associationName, null, isFollowingAssociationDirection),
				false);
	}

	@Override
	public IDravivoObject retrieveId(IContext context, IDravivoIdentifier id) throws CoreException {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (id == null) {
			throw new IllegalArgumentException("Ids should not be null");
		}

		// Both arguments are checked before the single-id retrieve action runs synchronously.
		return cm.actionManager().<IDravivoObject> executeSync(
				cm.actionFactory().createRetrieveIdAction(((Context) context), id), true);
	}

	@Override
	public Future<IDravivoObject> retrieveIdAsync(final IContext context, final IDravivoIdentifier id) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (id == null) {
			throw new IllegalArgumentException("Ids should not be null");
		}

		return cm.actionManager().<IDravivoObject> execute(
				cm.actionFactory().createRetrieveIdAction(((Context) context), id));
	}

	@Override
	public List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids) throws CoreException {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (ids == null) {
			throw new IllegalArgumentException("Ids should not be null");
		}

		// Defaults mean no offset and no limit (-1, -1) and an empty sort map. A LinkedHashMap
		// keeps sort keys in insertion order.
		return cm.actionManager().<List<IDravivoObject>> executeSync(
				cm.actionFactory().createRetrieveIdListAction((Context) context, ids, -1, -1,
						new LinkedHashMap<String, String>()),
				true);
	}

	@Override
	public List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids, int offset, int limit,
			Map<String, String> sort) throws CoreException {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (ids == null) {
			throw new IllegalArgumentException("Ids should not be null");
		}

		// Offset, limit and sort come from the caller unchanged. Only the context and id list are
		// checked here.
		return cm.actionManager().<List<IDravivoObject>> executeSync(
				cm.actionFactory().createRetrieveIdListAction((Context) context, ids, offset, limit, sort), true);
	}

	@Override
	public Future<List<IDravivoObject>> retrieveIdListAsync(final IContext context,
			final List<IDravivoIdentifier> identifiers) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (identifiers == null) {
			throw new IllegalArgumentException("Ids should not be null");
		}

		// Queued variant using the same -1, -1 and empty sort defaults as the two-argument
		// retrieveIdList.
		return cm.actionManager().execute(
				cm.actionFactory().createRetrieveIdListAction((Context) context, identifiers, -1, -1,
						new LinkedHashMap<String, String>()));
	}

	@Override
	public IDataTable retrieveOQLDataTable(IContext context, String oqlQuery, int offset, int limit)
			throws CoreException {
		if (context == null) {
			throw new IllegalArgumentException("Context isn't set");
		}

		if (oqlQuery == null) {
			throw new IllegalArgumentException("oqlQuery should be != null");
		}

		// Offset and limit are passed to the OQL action unchecked. The String-only overload
		// reaches this method with -1 for both.
		IDataTable result = cm.actionManager().<IDataTable> executeSync(
				cm.actionFactory().createRetrieveOQLDataTableAction(((Context) context), oqlQuery, offset, limit),
				true);

		return result;
	}

	@Override
	public IDataTable retrieveOQLDataTable(IContext context, IGetRequest request) throws CoreException {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (request == null) {
			throw new IllegalArgumentException("Request should not be null");
		}

		// Uses a prepared get request instead of query text, and runs synchronously with the same
		// true flag.
		IDataTable result = cm.actionManager().<IDataTable> executeSync(
				cm.actionFactory().createRetrieveOQLDataTableAction((Context) context, request), true);

		return result;
	}

	@Override
	public IDataTable retrieveOQLDataTable(IContext context, String oqlQuery) throws CoreException {
		// Delegates with offset and limit -1, the same defaults the XPath retrieves use.
		return this.retrieveOQLDataTable(context, oqlQuery, -1, -1);
	}

	@Override
	public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery) {
		// Delegates to the four-argument async form with -1 for offset and limit, so the same null
		// checks apply.
		return this.retrieveOQLDataTableAsync(context, oqlQuery, -1, -1);
	}

	@Override
	public Future<IDataTable> retrieveOQLDataTableAsync(final IContext context, IGetRequest request) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (request == null) {
			throw new IllegalArgumentException("request should not be null");
		}

		// Queues the request-based OQL action and returns its Future without waiting.
		return cm.actionManager().<IDataTable> execute(
				cm.actionFactory().createRetrieveOQLDataTableAction((Context) context, request));
	}

	@Override
	public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery, int offset, int limit) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (oqlQuery == null) {
			throw new IllegalArgumentException("Oql query should not be null");
		}

		return cm.actionManager().<IDataTable> execute(
				cm.actionFactory().createRetrieveOQLDataTableAction(((Context) context), oqlQuery, offset, limit));
	}

	@Override
	public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery, int limit,
			int offset, Map<String, String> sortExpression) throws CoreException {
		// Adds a reference depth of 0 and passes limit and offset on in the same positions.
		return retrieveXPathQuery(context, xpathQuery, limit, offset, sortExpression, 0);
	}

	@Override
	public Long retrieveXPathQueryAggregate(IContext context, String xpathQuery) throws CoreException {
		// Guava's checkArgument raises IllegalArgumentException with the given message, the same
		// exception type as the explicit checks elsewhere.
		Preconditions.checkArgument(context != null, "Context should not be null");
		Preconditions.checkArgument(xpathQuery != null, "XPath query should not be null");

		// The aggregate action returns a Long. retrieveXPathQueryAggregateDouble below is the same
		// path with a Double action.
		return cm.actionManager().<Long> executeSync(
				cm.actionFactory().createRetrieveXPathAggregateActionLong(((Context) context), xpathQuery), true);
	}

	@Override
	public Double retrieveXPathQueryAggregateDouble(IContext context, String xpathQuery) throws CoreException {
		Preconditions.checkArgument(context != null, "Context should not be null");
		Preconditions.checkArgument(xpathQuery != null, "XPath query should not be null");

		return cm.actionManager().<Double> executeSync(
				cm.actionFactory().createRetrieveXPathAggregateActionDouble(((Context) context), xpathQuery), true);
	}

	@Override
	public IDataTable retrieveXPathQueryRaw(IContext context, String xpathQuery, int amount, int offset,
			Map<String, String> sortExpression, int referenceDepth) throws CoreException {
		// Context, query and sort map must be non-null, and referenceDepth must be 0 or more.
		// Amount and offset are passed through unchecked.
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (xpathQuery == null) {
			throw new IllegalArgumentException("XPath query should not be null");
		}

		if (sortExpression == null) {
			throw new IllegalArgumentException("Sort expression should not be null");
		}

		if (referenceDepth < 0) {
			throw new IllegalArgumentException("Depth should be greater than or equal to 0");
		}

		// Returns the raw data table instead of objects.
		return cm.actionManager().<IDataTable> executeSync(cm.actionFactory().createRetrieveXPathRawAction(
				(Context) context, xpathQuery, amount, offset, sortExpression, referenceDepth), true);
	}

	@Override
	public List<IDravivoObject> retrieveXPathQueryEscaped(IContext context, String xpathQuery, String... escapes)
			throws CoreException {
		// Defaulting to the types used by InternalCore#retrieveXPathQuery(..)
		// limit = -1
		// offset = -1
		// sort expression = new LinkedHashMap
		// depth = 0
		return retrieveXPathQueryEscaped(context, xpathQuery, -1, -1, new LinkedHashMap<String, String>(), 0, escapes);
	}

	@Override
	public List<IDravivoObject> retrieveXPathQuery(IContext context, String xPathQuery) throws CoreException {
		// Defaults: amount and offset -1, an empty ordered sort map, reference depth 0. The
		// overload below then adds member depth 0.
		return this.retrieveXPathQuery(context, xPathQuery, -1, -1, new LinkedHashMap<String, String>(), 0);
	}

	@Override
	public List<IDravivoObject> retrieveXPathQuery(IContext context, String xPathQuery, int amount, int offset,
			Map<String, String> sortExpression, int referenceDepth) throws CoreException {
		return this.retrieveXPathQuery(context, xPathQuery, amount, offset, sortExpression, referenceDepth, 0);
	}

	@Override
	public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery, int amount, int offset,
			Map<String, String> sortExpression, int referenceDepth, int memberDepth) throws CoreException {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (xpathQuery == null) {
			throw new IllegalArgumentException("XPath query should not be null");
		}

		if (sortExpression == null) {
			throw new IllegalArgumentException("Sort expression should not be null");
		}

		if (referenceDepth < 0) {
			throw new IllegalArgumentException("Depth should be greater than or equal to 0");
		}

		RetrieveXPathAction action = cm.actionFactory().createRetrieveXPathAction((Context) context, xpathQuery,
				amount, offset, sortExpression, referenceDepth, memberDepth);
		// Runs synchronously with the same true flag as the other synchronous retrieves.
		return cm.actionManager().<List<IDravivoObject>> executeSync(action, true);
	}

	@Override
	public Long retrieveXPathQueryAggregateSchema(IContext context, String xpathQuery, IRetrievalSchema filterschema)
			throws CoreException {
		Preconditions.checkArgument(context != null, "Context should not be null");
		Preconditions.checkArgument(xpathQuery != null, "XPath query should not be null");

		// This three-argument overload fixes withEvents to false. The four-argument overload below
		// takes it from the caller.
		return cm.actionManager().<Long> executeSync(cm.actionFactory().createRetrieveXPathAggregateActionSchema(
				((Context) context), xpathQuery, filterschema, false), true);
	}

	@Override
	public Long retrieveXPathQueryAggregateSchema(IContext context, String xpathQuery, IRetrievalSchema filterschema,
			boolean withEvents) throws CoreException {
		// No argument checks are made in this overload. The caller's withEvents flag goes straight
		// to the factory.
		return cm.actionManager().<Long> executeSync(cm.actionFactory().createRetrieveXPathAggregateActionSchema(
				((Context) context), xpathQuery, filterschema, withEvents), true);
	}

	@Override
	public Future<Double> retrieveXPathQueryAggregateAsyncDouble(IContext context, String xpathQuery) {
		Preconditions.checkArgument(context != null, "Context should not be null");
		Preconditions.checkArgument(xpathQuery != null, "XPath query should not be null");

		// Queued Double aggregate, built by the same factory method as the synchronous Double
		// variant.
		return cm.actionManager().execute(
				cm.actionFactory().createRetrieveXPathAggregateActionDouble(((Context) context), xpathQuery));
	}

	@Override
	public Future<Long> retrieveXPathQueryAggregateAsync(IContext context, String xpathQuery) {
		Preconditions.checkArgument(context != null, "Context should not be null");
		Preconditions.checkArgument(xpathQuery != null, "XPath query should not be null");

		// Uses the action manager's execute overload that takes an extra true argument, unlike the
		// Double variant above.
		return cm.actionManager().execute(
				cm.actionFactory().createRetrieveXPathAggregateActionLong(((Context) context), xpathQuery), true);
	}

	@Override
	public Future<List<IDravivoObject>> retrieveXPathQueryAsync(IContext context, String xPathQuery, int offset,
			int limit, Map<String, String> sort, int depth) {
		// Same checks as the synchronous XPath retrieve. Member depth is fixed to 0 when the
		// action is built.
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (xPathQuery == null) {
			throw new IllegalArgumentException("XPath query should not be null");
		}

		if (sort == null) {
			throw new IllegalArgumentException("Sort expression should not be null");
		}

		if (depth < 0) {
			throw new IllegalArgumentException("Depth should be greater than or equal to 0");
		}

		return cm.actionManager().execute(
				cm.actionFactory().createRetrieveXPathAction((Context) context, xPathQuery, offset, limit, sort, depth,
						0));
	}

	@Override
	public List<IDravivoObject> retrieveXPathSchema(IContext context, String xPathQuery, IRetrievalSchema schema,
			boolean withEvents, boolean includeCalculatedAttributes) throws CoreException {
		// Context, query and schema must all be non-null. withEvents and
		// includeCalculatedAttributes are passed through to the schema action.
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (xPathQuery == null) {
			throw new IllegalArgumentException("XPath query should not be null");
		}

		if (schema == null) {
			throw new IllegalArgumentException("Retrieval schema should not be null");
		}

		return cm.actionManager().<List<IDravivoObject>> executeSync(
				cm.actionFactory().createRetrieveXPathSchemaAction((Context) context, xPathQuery, schema, withEvents,
						includeCalculatedAttributes),
				true);
	}

	@Override
	public List<IDravivoObject> retrieveXPathQueryEscaped(IContext context, String xpathQuery, int limit, int offset,
			Map<String, String> sortExpression, int referenceDepth, String... escapes) throws CoreException {
		// Each argument is XML-escaped in place, so a caller that passes its own array sees the
		// escaped values afterwards. For example, a<b becomes a&lt;b before it is put into the
		// query.
		for (int i = 0; i < escapes.length; i++) {
			escapes[i] = StringEscapeUtils.escapeXml(escapes[i]);
		}
		// The escaped values fill the query's format placeholders through String.format. A query
		// such as //System.User[Name='%s'] with a<b becomes //System.User[Name='a&lt;b'].
		return retrieveXPathQuery(context, String.format(xpathQuery, (Object[]) escapes), limit, offset, sortExpression,
				referenceDepth);
	}

	@Override
	public List<IDravivoObject> retrieveXPathSchemaEscaped(IContext context, String xpathQuery,
			IRetrievalSchema schema, boolean withEvents, boolean includeCalculatedAttributes, String... escapes)
			throws CoreException {
		// Same in-place XML escaping and String.format substitution as retrieveXPathQueryEscaped,
		// but the formatted query goes to the schema-based retrieve.
		for (int i = 0; i < escapes.length; i++) {
			escapes[i] = StringEscapeUtils.escapeXml(escapes[i]);
		}
		return retrieveXPathSchema(context, String.format(xpathQuery, (Object[]) escapes), schema, withEvents,
				includeCalculatedAttributes);
	}

	@Override
	public IDataTable retrieveXPathSchemaRaw(IContext context, String xpathQuery, boolean withEvents,
			IRetrievalSchema retrievalSchema) throws CoreException {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (xpathQuery == null) {
			throw new IllegalArgumentException("XPath query should not be null");
		}

		if (retrievalSchema == null) {
			throw new IllegalArgumentException("Retrieval schema should not be null");
		}

		// Raw counterpart of retrieveXPathSchema. It returns a data table and passes withEvents to
		// the factory.
		return cm.actionManager().<IDataTable> executeSync(cm.actionFactory().createRetrieveXPathSchemaRawAction(
				((Context) context), xpathQuery, withEvents, retrievalSchema), true);
	}

	@Override
	public IDravivoObject rollback(IContext context, IDravivoObject object) throws CoreException {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (object == null) {
			throw new IllegalArgumentException("Object should not be null");
		}

		// Rollback runs in its own transaction through executeInTransactionSync with the flag
		// true, like instantiate.
		return cm.actionManager().<IDravivoObject> executeInTransactionSync(
				cm.actionFactory().createRollbackAction(((Context) context), object), true);
	}

	@Override
	public Future<IDravivoObject> rollbackAsync(IContext context, IDravivoObject object) {
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		if (object == null) {
			throw new IllegalArgumentException("Object should not be null");
		}

		// Queued rollback through execute, without the transaction wrapper the synchronous form
		// uses.
		return cm.actionManager().<IDravivoObject> execute(
				cm.actionFactory().createRollbackAction(((Context) context), object));
	}

	@Override
	public RunnableScheduledFuture<?> schedule(String jobName, Date fireTime) throws CoreException {
		// jobName is passed twice, with an empty string and a null for the remaining arguments.
		return cm.actionManager().schedule(jobName, fireTime, jobName, "", null);
	}

	@Override
	public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, long delay, TimeUnit unit) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		// Zero delay is accepted, while negative values are rejected before the action manager
		// sees them.
		if (delay < 0) {
			throw new IllegalArgumentException("Delay should be larger than or equal to zero");
		}

		if (unit == null) {
			throw new IllegalArgumentException("Time unit should not be null");
		}

		return cm.actionManager().schedule(action, delay, unit);
	}

	@Override
	public <R> void scheduleAtFixedRate(final CoreAction<R> action, final Date firstRun,
			final long subSequentDelay, final TimeUnit subSequentDelayUnit) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		if (action.getContext() == null) {
			throw new IllegalArgumentException("Action context should not be null");
		}

		if (firstRun == null) {
			throw new IllegalArgumentException("First run date should not be null");
		}

		// The period must be at least 1 unit, so a zero or negative period is rejected, while the
		// first run is given as an absolute Date.
		if (subSequentDelay < 1) {
			throw new IllegalArgumentException("Period should be larger than zero");
		}

		if (subSequentDelayUnit == null) {
			throw new IllegalArgumentException("Time unit should not be null");
		}

		cm.actionManager().scheduleAtFixedRate(action, firstRun, subSequentDelay, subSequentDelayUnit);
	}

	@Override
	public <R> void scheduleAtFixedRate(final CoreAction<R> action, final long firstRun, final long subSequentDelay,
			final TimeUnit unit) {
		if (action == null) {
			throw new IllegalArgumentException("Action should not be null");
		}

		if (action.getContext() == null) {
			throw new IllegalArgumentException("Action context should not be null");
		}

		// Here the first run is a delay in the same unit as the period. Zero is allowed, but the
		// period must still be at least 1.
		if (firstRun < 0) {
			throw new IllegalArgumentException("Initial delay should be larger than or equal to zero");
		}

		if (subSequentDelay < 1) {
			throw new IllegalArgumentException("Period should be larger than zero");
		}

		if (unit == null) {
			throw new IllegalArgumentException("Time unit should not be null");
		}

		cm.actionManager().scheduleAtFixedRate(action, firstRun, subSequentDelay, unit);
	}

	@Override
	public void scheduleAtFixedRate(String jobName, Date firstRun, long subSequentDelay,
			TimeUnit subSequentDelayUnit, String user, String password) {
		if (jobName == null) {
			throw new IllegalArgumentException("Action name should not be null");
		}

		if (firstRun == null) {
			throw new IllegalArgumentException("First run should not be null");
		}

		if (subSequentDelay < 1) {
			throw new IllegalArgumentException("Period should be larger than zero");
		}

		if (subSequentDelayUnit == null) {
			throw new IllegalArgumentException("Time unit should not be null");
		}

		cm.actionManager().scheduleAtFixedRate(jobName, firstRun, subSequentDelay,
				subSequentDelayUnit, user, password, null);
	}

	@Override
	public <R> void scheduleWithFixedDelay(final CoreAction<R> action, final long initialDelay, final long delay,
			final TimeUnit unit) {
		// No arguments are checked here. Validation, if any, is left to the action manager.
		cm.actionManager().scheduleWithFixedDelay(action, initialDelay, delay, unit);
	}

	@Override
	public void storeFileDocumentContent(IContext context, IDravivoObject fileDocument,
			InputStream fileContent) {
		// Only subtypes of System.FileDocument are accepted. Anything else raises
		// IllegalArgumentException before the processor is called.
		if (!isSubClassOf("System.FileDocument", fileDocument.getType())) {
			throw new IllegalArgumentException(
					"An instance of type '" + fileDocument.getType() + "' cannot be used to store a file document.");
		}

		cm.fileDocumentProcessor().storeFileDocument(context, fileDocument, fileContent);
	}

	@Override
	public void storeFileDocumentContent(IContext context, IDravivoObject fileDocument, String fileName,
			InputStream fileContent) {
		// This overload checks the meta object's own file-document flag instead of the
		// System.FileDocument subtype check used above.
		if (!fileDocument.getMetaObject().isFileDocument()) {
			throw new IllegalArgumentException(
					"An instance of type '" + fileDocument.getType() + "' cannot be used to store a file document.");
		}

		// The Name attribute is set only after the type check passes and before the content is
		// stored, so a rejected object is left unchanged.
		fileDocument.setValue(context, "Name", fileName);
		cm.fileDocumentProcessor().storeFileDocument(context, fileDocument, fileContent);
	}

	@Override
	public void storeImageDocumentContent(IContext context, IDravivoObject fileDocument, InputStream imageContent,
			int maxWidth, int maxHeight) {
		// The maximum width and height go to the processor as given. No type check is made at this
		// layer.
		cm.fileDocumentProcessor().storeImage(context, fileDocument, imageContent, maxWidth, maxHeight);
	}

	@Override
	public void unregisterProfiler() {
		// Clearing the field lets registerProfiler accept a new profiler again.
		this.profiler = null;
	}
}
