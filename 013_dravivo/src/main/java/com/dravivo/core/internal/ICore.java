/*
 * Declares the runtime facade that extension code calls. It covers object lifecycle and storage,
 * retrieval by id, path, XPath and OQL, running actions directly, asynchronously or on a schedule,
 * sessions and login, model metadata and database names, translations, logging, profiling, and
 * registration of web handlers. Object reads and writes such as commit, delete, retrieveId and the
 * OQL queries take an IContext as their first argument, and createSystemContext is one way to get
 * one. Many operations come in overload families that differ by single object versus list, a
 * refresh argument, an event-free variant, or a Future-returning Async form.
 */
package com.dravivo.core.internal;

import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.ListenersRegistry;
import com.dravivo.core.actionmanagement.MicroflowCallBuilder;
import com.dravivo.core.actionmanagement.UserActionCallBuilder;
import com.dravivo.core.conf.Configuration;
import com.dravivo.datastorage.XPathQuery;
import com.dravivo.externalinterface.connector.IRequestHandler;
import com.dravivo.externalinterface.connector.WebSocketEndpointConfiguration;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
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

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;

public interface ICore {

	/**
	 * Deprecated here; the Configuration returned by getConfiguration declares a method of the
	 * same name.
	 */
	@Deprecated
	public boolean isInDevelopment();

	public Date getStartupDateTime();

	public UUID getProjectId();

	public String getModelVersion();

	public long getNamedUserCount();

	public long getConcurrentUserCount(boolean includeAnonymousSessions);

	public long getNumberConcurrentSessions();

	/**
	 * Gives access to the settings interface with paths, session timeouts, constants,
	 * scheduled-event selection and headers.
	 */
	public Configuration getConfiguration();

	public ListenersRegistry getListenersRegistry();

	/**
	 * Deprecated, and it returns void, so any result can reach the caller only through the
	 * supplied StringBuilder.
	 */
	@Deprecated
	public void buildException(final StringBuilder output, Throwable exception);

	/**
	 * Takes the class rather than an instance, bounded to UserAction subtypes.
	 */
	public void addUserAction(Class<? extends UserAction<?>> userActionClazz);

	public boolean change(IContext context, IDravivoObject object,
			Map<String, String> propertyValues)
			throws CoreException;

	/**
	 * Among the commit overloads, only this single-object form without an int argument declares
	 * the checked CoreException; the list and int-argument forms declare none.
	 */
	public IDravivoObject commit(IContext context, IDravivoObject object)
			throws CoreException;

	public IDravivoObject commit(IContext context, IDravivoObject object,
			int refreshInClientThre);

	public List<IDravivoObject> commit(IContext context,
			List<IDravivoObject> objects);

	public List<IDravivoObject> commit(IContext context,
			List<IDravivoObject> objects, int refreshInClientThre);

	/**
	 * The four commitWithoutEvents overloads mirror commit's single/list and with/without-int
	 * shapes, and none declares a checked exception.
	 */
	public IDravivoObject commitWithoutEvents(IContext context,
			IDravivoObject object, int refreshInClientThre);

	public List<IDravivoObject> commitWithoutEvents(IContext context,
			List<IDravivoObject> objects, int refreshInClientThre);

	public List<IDravivoObject> commitWithoutEvents(IContext context,
			List<IDravivoObject> objects);

	public IDravivoObject commitWithoutEvents(IContext context,
			IDravivoObject object);

	public IContext createSystemContext();

	/**
	 * The int comes before the objects because a varargs parameter must be last; the list forms
	 * take a boolean refreshInClient instead, and every delete variant returns boolean.
	 */
	public boolean delete(IContext context, int refreshInClientThre,
			IDravivoObject... objects);

	public boolean delete(IContext context, IDravivoObject... objects);

	public boolean delete(IContext context, List<IDravivoObject> objects);

	public boolean delete(IContext context, List<IDravivoObject> objects,
			boolean refreshInClient);

	public boolean deleteWithoutEvents(IContext context,
			List<IDravivoObject> objects, boolean refreshInClient);

	/**
	 * Returns Object, so callers must cast to the type they expect.
	 */
	public Object evaluateExpression(IContext context,
			Map<String, Object> variables, String expression);

	public MicroflowCallBuilder microflowCall(String microflowName);

	/**
	 * Has no public modifier, but interface methods are implicitly public, so it is as visible as
	 * the rest.
	 */
	UserActionCallBuilder userActionCall(final String userAction);

	/**
	 * R is inferred from the action's own type parameter, so the Future is type-checked against
	 * the action; executeSync returns the same R directly and declares CoreException.
	 */
	public <T extends ICoreAction<R>, R> Future<R> execute(T action);

	/**
	 * Here R is chosen only by the caller's assignment, so the compiler cannot check it against
	 * the named action, and a wrong R fails with ClassCastException when the value is used; this
	 * form passes parameters by name, while the overload below passes them positionally.
	 */
	public <R> Future<R> executeAsync(IContext context,
			String dotSeparatedActionName, boolean doUpdate,
			Map<String, Object> parameterValues)
			throws CoreException;

	public <R> Future<R> executeAsync(IContext context,
			String dotSeparatedActionName, Object... params)
			throws CoreException;

	public <T extends ICoreAction<R>, R> R executeSync(T action)
			throws CoreException;

	@Deprecated
	public <T extends ICoreAction<R>, R> void executeVoid(T action);

	/**
	 * Among these pool and queue counters, getCompletedActionCount returns long and the others
	 * return int.
	 */
	public int getActionQueueSize();

	public int getActiveActionCount();

	/**
	 * Looks sessions up by String id; getSessionById takes a UUID instead.
	 */
	public ISession getActiveSession(String sessionId);

	public Collection<? extends ISession> getActiveSessions();

	public Iterable<IDravivoObject> getAllDravivoObjects();

	public long getCompletedActionCount();

	public int getCurrentPoolSize();

	public ILanguage getDefaultLanguage();

	public ILanguage getLanguage(IContext context);

	/**
	 * The fully qualified java.io.InputStream is the same type as the imported InputStream.
	 */
	public java.io.InputStream getFileDocumentContent(IContext context,
			IDravivoObject fileDocumentDravivoObject);

	public InputStream getImage(IContext context, IDravivoObject imageObject,
			boolean thumbnail);

	/**
	 * Resolves by context; the overload further down takes a language code string instead, and
	 * both accept varargs substitution parameters.
	 */
	public String getInternationalizedString(IContext context,
			String moduleDotVariableName, Object... params);

	public int getLargestPoolSize();

	public Locale getLocale(IContext context);

	public Locale getLocale(String languageCode);

	/**
	 * The only counter in this interface that declares the checked CoreException.
	 */
	public int getMaximumNumberConcurrentUsers()
			throws CoreException;

	public IMetaAssociation getMetaAssociation(String associationFullName);

	public Iterable<IMetaAssociation> getMetaAssociations();

	public IMetaObject getMetaObject(String entityFullName);

	public Iterable<IMetaObject> getMetaObjects();

	/**
	 * These lookups choose an overload by static argument type, for example
	 * getDatabaseTableName(IMetaObject) versus getDatabaseTableName(IMetaAssociation), resolved at
	 * compile time.
	 */
	public String getDatabaseColumnName(
			IMetaPrimitive metaPrimitive) ;

	public String getDatabaseChildColumnName(
			IMetaAssociation metaAssociation) ;

	public String getDatabaseParentColumnName(
			IMetaAssociation metaAssociation) ;

	public String getDatabaseTableName(
			IMetaAssociation association);

	public String getDatabaseTableName(
			IMetaObject entity);

	public IMetaPrimitive getMetaPrimitive(String attributeFullName);

	public Set<String> getMicroflowNames();

	public IProfiler getProfiler();

	public int getScheduledActionCount();

	public List<String> getSubtypesOf(String objectType);

	public String getInternationalizedString(String langCode,
			String moduleDotVariableName, Object... params);

	/**
	 * Needs a context and declares CoreException, unlike the metadata getters around it.
	 */
	public IUser getUser(IContext context, String userName)
			throws CoreException;

	public String getXASId();

	public ILogNode getLogger(String loggerName);

	public ISession initializeGuestSession() throws CoreException;

	public ISession initializeSession(IUser user, String locale) throws CoreException;

	public IDravivoObject instantiate(IContext context,	String entityFullName);

	public Map<String, IDataType> getInputParameters(
			String dotSeparatedName);

	public IDataType getReturnType(String microflowName);

	/**
	 * Of the login overloads, login(u, p, null) does not compile without a cast, because both the
	 * IMxRuntimeRequest and String third-parameter forms apply and neither is more specific.
	 */
	public ISession login(Map<String, ?> initParams) throws CoreException;

	public ISession login(String username, String password) throws CoreException;

	public ISession login(String usr, String psw, IMxRuntimeRequest request) throws CoreException;

	public ISession login(String userRole, String guestAccountInitials,
			String locale) throws CoreException;

	public void logout(ISession session);

	public boolean authenticate(IContext context, IUser user,
			String password) throws CoreException;

	public void registerLogSubscriber(LogSubscriber subscriber);

	/**
	 * Registering declares the checked DravivoException; unregisterProfiler takes no argument.
	 */
	public void registerProfiler(IProfiler profiler)
			throws DravivoException;

	public void unregisterProfiler();

	/**
	 * In these retrieveByPath overloads, refreshInClientThre is a boolean, while the commit
	 * overloads use an int of the same name; the widest form adds an XPath constraint before that
	 * flag.
	 */
	public List<IDravivoObject> retrieveByPath(IContext context,	IDravivoObject startingObject, 
			String relativeDravivoPath);

	public List<IDravivoObject> retrieveByPath(IContext context,	IDravivoObject startingObject, 
			String relativeDravivoPath, boolean refreshInClientThre);

	public List<IDravivoObject> retrieveByPath(IContext context,	IDravivoObject startingObject, 
			String relativeDravivoPath, String xpathConstraint, boolean refreshInClientThre);

	/**
	 * The synchronous id retrievals declare CoreException, while their Async counterparts return
	 * Futures and declare none.
	 */
	public IDravivoObject retrieveId(IContext context,
			IDravivoIdentifier idOfObjectToRetrieve)
			throws CoreException;

	public Future<IDravivoObject> retrieveIdAsync(IContext context,
			IDravivoIdentifier id);

	public List<IDravivoObject> retrieveIdList(IContext context,	List<IDravivoIdentifier> dravivoIdentifierList) 
			throws CoreException;

	/**
	 * Adds paging by offset and amount plus a map of sort orders to the plain list retrieval.
	 */
	public List<IDravivoObject> retrieveIdList(IContext context,	List<IDravivoIdentifier> dravivoIdentifierList, 
			int offset, int amount, Map<String, String> sortOrders)
			throws CoreException;

	public Future<List<IDravivoObject>> retrieveIdListAsync(
			IContext context, List<IDravivoIdentifier> identifiers);

	/**
	 * Each OQL retrieval accepts either a built IGetRequest or raw query text; the synchronous
	 * forms declare CoreException and the Future forms do not.
	 */
	public IDataTable retrieveOQLDataTable(IContext context,
			IGetRequest request) throws CoreException;

	public IDataTable retrieveOQLDataTable(IContext context,
			String oqlQueryText) throws CoreException;

	public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, IGetRequest getRequest);

	public Future<IDataTable> retrieveOQLDataTableAsync(IContext context,
			String oql);

	/**
	 * Aggregates come back as Long here or as Double from the next method.
	 */
	public Future<Long> retrieveXPathQueryAggregateAsync(IContext context, String xpathQueryText);

	public Future<Double> retrieveXPathQueryAggregateAsyncDouble(IContext context, String xpathQueryText);

	public Future<List<IDravivoObject>> retrieveXPathQueryAsync(
			IContext context, String xpathQueryText, int chunksize, int sortBy,
			Map<String, String> variables, int offset);

	public IDataTable retrieveOQLDataTable(IContext context, String oqlQueryText,
			int offset, int amount) throws CoreException;

	public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oql, int offset, int amount);

	public IDravivoObject rollback(IContext context, IDravivoObject object) throws CoreException;

	/**
	 * Only the two schedule methods return RunnableScheduledFuture, which is the type
	 * removeScheduledFuture and reschedule accept; every scheduleAtFixedRate and
	 * scheduleWithFixedDelay overload returns void and gives the caller no handle to remove or
	 * reschedule later.
	 */
	public RunnableScheduledFuture<?> schedule(String dotSeparatedName, Date execution)
			throws CoreException;

	public RunnableScheduledFuture<?> schedule(ICoreAction<?> action, long delay, TimeUnit unit);

	public void scheduleAtFixedRate(ICoreAction<?> action, Date execution, long offest, TimeUnit timeUnit);

	public void scheduleAtFixedRate(final ICoreAction<?> action, long delay, final long offset, TimeUnit timeUnit);

	public void scheduleAtFixedRate(final String dotSeparatedName,
			final Date firsttime,
			final long schedulingPeriodUnits, TimeUnit timeUnit, final String previousDateVar, final String currentDateVar);

	public void scheduleWithFixedDelay(ICoreAction<?> action, long initialDelay, long delay, TimeUnit timeUnit);

	public boolean removeScheduledFuture(RunnableScheduledFuture<?> removeFrom);

	/**
	 * Returns a plain ScheduledFuture, so its result cannot be passed back to
	 * removeScheduledFuture or reschedule without a cast.
	 */
	public ScheduledFuture<?> reschedule(RunnableScheduledFuture<?> scheduledFuture, ICoreAction<?> action, long date,
			TimeUnit milis);

	public void storeFileDocumentContent(IContext context, final IDravivoObject fileDocument,
			InputStream stream);

	/**
	 * Same as the overload above but also takes a file name.
	 */
	public void storeFileDocumentContent(IContext context, final IDravivoObject fileDocument,
			String fileName, InputStream file);

	public void storeImageDocumentContent(IContext context, final IDravivoObject image,
			java.io.InputStream byteStream, int preferredThumbnailWidth,
			int preferredThumbnailHeight);

	public ISession getSessionById(UUID sessionId);

	/**
	 * Deprecated, and it returns an untyped Object.
	 */
	@Deprecated
	public Object resolveTokens(IContext context, String text);

	/**
	 * Identifiers can be built from a long or from a String.
	 */
	public IDravivoIdentifier createDravivoIdentifier(long id);

	public IDravivoIdentifier createDravivoIdentifier(String id);
	
	public IDataType createDataType(String moduleName, String name);
	
	public IDataType createDataType(String name);

	public XPathQuery createXPathQuery(String pathQuery);

	public IXPathTextGetRequest createXPathTextGetRequest();

	public IRetrievalSchema createRetrievalSchema();

	public IOQLTextGetRequest createOQLTextGetRequest();
	
	public IOQLTextGetRequest createOQLTextGetRequestFromDataSet(String pathQuery);

	/**
	 * DeploymentException comes from the javax.websocket API; the overload below also takes a
	 * WebSocketEndpointConfiguration.
	 */
	public void addWebSocketEndpoint(String path, Endpoint endpoint) throws DeploymentException;

	public void addWebSocketEndpoint(String path, Endpoint endpoint, WebSocketEndpointConfiguration configuration)
			throws DeploymentException;

	/**
	 * Adds dravivo session cookies and sets a new one if not present yet.
	 * 
	 * @param request incoming request
	 */
	public void addDravivoCookies(IMxRuntimeRequest request, IMxRuntimeResponse response, ISession session, boolean isLoggedIn);

	public void addRequestHandler(String folder, IRequestHandler requestHandler);
}
