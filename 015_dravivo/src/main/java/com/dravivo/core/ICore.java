package com.dravivo.core;

import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.actionmanagement.ListenersRegistry;
import com.dravivo.core.conf.Configuration;
import com.dravivo.datastorage.XPathQuery;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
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
import java.math.BigDecimal;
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

/**
 * A major interface of the Dravivo Core that provides various core services in Dravivo.
 */
public interface ICore {

	ListenersRegistry getListenersRegistry();
	
	/**
	 * This registers an action listener with the core instance of the runtime. It is meant to intercept calls to actions
	 * and perform additional functions before and after the action execution.
	 * 
	 * @param listener
	 *            is the action listener that is registered to Core
	 * @deprecated Use {@link #getListenersRegistry()} instead
	 * 
	 */
	@Deprecated
	<T extends CoreAction<?>> void addListener(ActionListener<T> listener);
	
	/**
	 * This registers an action which can then be used during page and
	 * microflow processing
	 *
	 * @param userActionClass
	 *            the class of the action to register
	 */
	void addUserAction(Class<? extends UserAction<?>> userActionClass);

	/**
	 * This declares both a boolean result and CoreException, so callers handle a false return and
	 * a thrown exception as separate outcomes.
	 */
	boolean authenticate(IContext context, IUser user, String password)
			throws CoreException;

	/**
	 * Returns nothing, so whatever text it builds reaches the caller only through sb, which the
	 * caller supplies and keeps.
	 */
	void buildException(StringBuilder sb, Throwable throwableToStart);

	/**
	 * Every value is passed as a String whatever the attribute's type, and the Map allows only one
	 * value per attribute name.
	 */
	boolean change(IContext context, IDravivoObject object,
			Map<String, String> attrNameToValue) throws CoreException;

	/**
	 * Unlike change, this declares no CoreException. The Boolean and any failure of the
	 * asynchronous work come through the Future, with Future.get wrapping the failure in an
	 * ExecutionException.
	 */
	Future<Boolean> changeAsync(IContext context, IDravivoObject object,
			final Map<String, String> attrNameToValue);

	/**
	 * Commit a dravivo object. This does not include commits for referenced
	 * objects.
	 * 
	 * @param context
	 *            A commit without context is a system commit
	 * @param object
	 *            The object that needs to be committed.
	 */
	IDravivoObject commit(IContext context, IDravivoObject object)
			throws CoreException;

	/**
	 * Commit a list of objects, regardless of whether or not they are dirty.
	 * 
	 * @param context
	 *            A commit without context is a system commit
	 * @param objects
	 *            A list of objects that needs to be committed.
	 */
	List<IDravivoObject> commit(IContext context, List<IDravivoObject> objects);

	/**
	 * Commit a dravivo object. This does not include commits for referenced
	 * objects.
	 * 
	 * @param context
	 *            A commit without context is a system commit
	 * @param object
	 *            The object that needs to be committed.
	 * @param refSetType
	 *            How reference are to be committed
	 */
	IDravivoObject commit(IContext context, IDravivoObject object, int refSetType);

	/**
	 * Commit a list of objects, regardless of whether or not they are dirty.
	 * 
	 * @param context
	 *            A commit without context is a system commit
	 * @param objects
	 *            A list of objects that needs to be committed.
	 * @param refSetType
	 *            How references are to be committed
	 */
	List<IDravivoObject> commit(IContext context, List<IDravivoObject> objects,
			int refSetType);

	/**
	 * Each Future yields its own list. Having every object committed therefore means waiting on
	 * every Future in the returned list, not only the first.
	 */
	List<Future<List<IDravivoObject>>> commitAsync(IContext context,
			List<IDravivoObject> allObjects);

	/**
	 * Commit a dravivo object without triggering events.
	 * 
	 * @param context
	 *            A commit without context is a system commit
	 * @param object
	 *            The object that needs to be committed.
	 */
	IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object);

	/**
	 * Commit a dravivo object without triggering events.
	 * 
	 * @param context
	 *            A commit without context is a system commit
	 * @param object
	 *            The object that needs to be committed.
	 * @param refSetType
	 *            The ref set type which indicates how to commit references
	 */
	IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object,
			int refSetType);

	/**
	 * Commit a list of objects without triggering events.
	 * 
	 * @param context
	 *            A commit without context is a system commit
	 * @param objects
	 *            A list of objects to commit.
	 * @return A list of committed objects.
	 */
	List<IDravivoObject> commitWithoutEvents(IContext context,
			List<IDravivoObject> objects);

	/**
	 * Commit a list of objects without triggering events.
	 * 
	 * @param context
	 *            A commit without context is a system commit
	 * @param objects
	 *            A list of objects to commit.
	 * @param refSetType
	 *            The ref set type which tells how to commit references
	 * @return A list of committed objects
	 */
	List<IDravivoObject> commitWithoutEvents(IContext context,
			List<IDravivoObject> objects, int refSetType);

	IDataType createDataType(String className);

	IDataType createDataType(String className, String dataTypeString);

	IDravivoIdentifier createDravivoIdentifier(long id);

	IDravivoIdentifier createDravivoIdentifier(String guidString);

	IOQLTextGetRequest createOQLTextGetRequest();

	IOQLTextGetRequest createOQLTextGetRequestFromDataSet(String name);

	IRetrievalSchema createRetrievalSchema();

	IContext createSystemContext();

	ISession getSessionById(UUID sessionId);

	IXPathTextGetRequest createXPathTextGetRequest();

	XPathQuery createXPathQuery(String query);

	/**
	 * As varargs, a call with no objects passes an empty array, and an existing IDravivoObject[] is
	 * passed as that array rather than wrapped. A List argument selects the List overload instead.
	 */
	boolean delete(IContext context, IDravivoObject... object);

	/**
	 * Permanently remove a list of objects.
	 * 
	 * @param context
	 *            The context to use.
	 * @param objects
	 *            A list of objects that need to be removed.
	 * 
	 * @return If the objects where successfully removed or not.
	 */
	boolean delete(IContext context, int maxSize, IDravivoObject... objects);
	/**
	 * Permanently remove a list of objects.
	 * 
	 * @param context
	 *            The context to use.
	 * @param objectList
	 *            A list of objects that need to be removed.
	 * 
	 * @return If the objects where successfully removed or not.
	 */
	boolean delete(IContext context, List<IDravivoObject> objectList);

	/**
	 * A list of futures comes back even for a single object. Each Boolean has to be read, and a
	 * failure in the asynchronous work surfaces from Future.get as an ExecutionException.
	 */
	List<Future<Boolean>> deleteAsync(IContext context, IDravivoObject object,
			boolean transaction);

	/**
	 * This has the same list-of-futures result as the single-object form, so every Future has to
	 * be read.
	 */
	List<Future<Boolean>> deleteAsync(IContext context,
			final List<IDravivoObject> objList, final boolean transaction);

	/**
	 * Permanently remove a list of objects without triggering events.
	 * 
	 * @param context
	 *            The context to use.
	 * @param objList
	 *            A list of objects that need to be removed.
	 * @return If the object(s) where successfully removed.
	 */
	boolean deleteWithoutEvents(IContext context,
			List<IDravivoObject> objList, boolean doLifecycle);

	/**
	 * The result type depends on the expression, so callers cast the returned Object. The params
	 * Map binds each name to one value.
	 */
	Object evaluateExpression(IContext context, Map<String, Object> params,
			String expression);

	<R> R execute(IContext context, String actionName, boolean synchronously, Map<String, Object> params)
			throws CoreException;

	<R> R execute(IContext context, String actionName, Map<String, Object> params)
			throws CoreException;

	<R> R execute(IContext context, String actionName, Object... params)
			throws CoreException;

	/**
	 * Executes the specified action asynchronously and returns a future that
	 * provides access to the result of the execution.
	 * 
	 * @param action
	 *            the action to execute
	 * @return a future that provides access to the result of the execution
	 * @param <T>
	 *            the action type
	 * @param <R>
	 *            the action result type
	 */
	<T extends CoreAction<R>, R> Future<R> execute(T action);

	<R> Future<R> executeAsync(IContext context, String microflowName,
			long timeout, boolean doLifecycle, Map<String, Object> params) throws CoreException;

	<R> Future<R> executeAsync(IContext context, String microflowName,
			long timeout, Object... params) throws CoreException;

	<R> Future<R> executeAsync(IContext context, String actionName,
			Object... params) throws CoreException;

	/**
	 * Executes the specified action synchronously and returns the result of the execution.
	 * 
	 * @param action
	 *            the action to execute
	 * @return the result of the execution
	 * @param <T>
	 *            the action type
	 * @param <R>
	 *            the action result type
	 */	
	<T extends ICoreAction<R>, R> R executeSync(T action) throws CoreException;
	
	/**
	 * Executes the specified action asynchronously.
	 * 
	 * @param action
	 *            the action to execute
	 * @param <T>
	 *		      the action type
	 * @param <R>
	 *            the action result type
	 */
	<T extends CoreAction<R>, R> void executeVoid(T action);

	int getActionQueueSize();

	int getActiveActionCount();

	/**
	 * Sessions can also be looked up by UUID through getSessionById.
	 */
	@Deprecated
	ISession getActiveSession(String guid);

	/**
	 * With a wildcard element type, nothing but null can be added to the returned collection
	 * through this reference.
	 */
	@Deprecated
	Collection<? extends ISession> getActiveSessions();

	Iterable<IDravivoObject> getAllDravivoObjects();

	long getCompletedActionCount();

	long getConcurrentUserCount(boolean anonymous);

	Configuration getConfiguration();

	int getCurrentPoolSize();

	String getDatabaseChildColumnName(IMetaAssociation metaAssociation);

	String getDatabaseColumnName(IMetaPrimitive metaPrimitive);

	String getDatabaseParentColumnName(IMetaAssociation metaAssociation);

	String getDatabaseTableName(IMetaObject metaObject);

	String getDatabaseTableName(IMetaAssociation metaAssociation);

	ILanguage getDefaultLanguage();

	/**
	 * No method of this interface takes the stream back, so closing it falls to the caller.
	 */
	InputStream getFileDocumentContent(IContext context, IDravivoObject object);

	/**
	 * As with file content, closing the returned stream falls to the caller.
	 */
	InputStream getImage(IContext context, IDravivoObject object,
			boolean createThumbnails);

	Map<String, IDataType> getInputParameters(String microflowName);

	/**
	 * With no parameters given, an empty array is passed. This overload takes the language from
	 * the context, while the String overload names it directly.
	 */
	String getInternationalizedString(IContext context, String key,
			Object... parameters);

	String getInternationalizedString(String language, String key,
			Object... parameters);

	int getLargestPoolSize();

	Locale getLocale(IContext context);

	Locale getLocale(String language);

	int getMaximumNumberConcurrentUsers() throws CoreException;

	IMetaAssociation getMetaAssociation(String associationName);

	Iterable<IMetaAssociation> getMetaAssociations();

	IMetaObject getMetaObject(String objectName);

	Iterable<IMetaObject> getMetaObjects();

	IMetaPrimitive getMetaPrimitive(String primitiveName);

	Set<String> getMicroflowNames();

	long getNamedUserCount();

	long getNumberConcurrentSessions();

	IProfiler getProfiler();

	IDataType getReturnType(String microflowName);

	int getScheduledActionCount();

	Date getStartupDateTime();

	List<String> getSubtypesOf(String entityType);

	IUser getUser(IContext context, String name) throws CoreException;

	String getXASId();

	ILogNode getLogger(String name);

	ISession initializeGuestSession() throws CoreException;

	ISession initializeSession(IUser user, String ipAddress)
			throws CoreException;

	/**
	 * Create a new dravivo object. Tries to create it based on objectType.
	 * 
	 * @param context
	 *            The context this object gets created in.
	 * @param objectType
	 *            The (fully qualified) type of the object (e.g.
	 *            MyModule.MyEntity).
	 * @return The newly created object.
	 */
	IDravivoObject instantiate(IContext context, String objectType);

	Future<IDravivoObject> instantiateAsync(IContext context, String entityName);

	boolean isInDevelopment();

	/**
	 * Argument order differs between the overloads. The base type comes first here and in the
	 * String, String form, but second in the String, short form. Swapped arguments still compile
	 * and ask the reverse question.
	 */
	boolean isSubClassOf(IMetaObject baseType, IMetaObject childType);

	/**
	 * Checks whether the given entity type is a subclass of the given base type.
	 * 
	 * @param entityType
	 *            the entity type to check
	 * @param baseType
	 *            the base type
	 * @return whether the entity type is a subclass of the base type
	 */
	boolean isSubClassOf(String entityType, short baseType);

	/**
	 * Base type first, child type second, as in the IMetaObject form; the String, short form
	 * reverses this order.
	 */
	boolean isSubClassOf(String baseType, String childType);

	/**
	 * Because of ? extends Object, a Map<String, String> is accepted as well as a Map<String,
	 * Object>.
	 */
	ISession login(Map<String, ? extends Object> propertyMap)
			throws CoreException;

	ISession login(String userName, String password) throws CoreException;

	ISession login(String userName, String password, IMxRuntimeRequest request)
			throws CoreException;

	ISession login(String userName, String password, String ipAddress)
			throws CoreException;

	void logout(ISession session);

	/**
	 * This interface offers no method to remove a subscriber once it is registered.
	 */
	void registerLogSubscriber(LogSubscriber subscriber);

	void registerProfiler(IProfiler profiler) throws DravivoException;

	/**
	 * Only schedule hands back a RunnableScheduledFuture. The scheduleAtFixedRate and
	 * scheduleWithFixedDelay methods return void, so tasks started through them give the caller no
	 * future to pass here.
	 */
	boolean removeScheduledFuture(RunnableScheduledFuture<?> future);

	<R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> future,
			CoreAction<R> runnable, long delay, TimeUnit unit);

	Object resolveTokens(IContext context, String expression);

	List<IDravivoObject> retrieveByIdWithSchema(IContext context, IDravivoIdentifier dravivoIdentifier, IRetrievalSchema schema);

	List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object,
			String path);

	List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object,
			String path, boolean withinTransaction);

	List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object,
			String path, String schema, boolean withinTransaction);

	IDravivoObject retrieveId(IContext context, IDravivoIdentifier id) throws CoreException;

	Future<IDravivoObject> retrieveIdAsync(IContext context,
			IDravivoIdentifier id);

	List<IDravivoObject> retrieveIdList(IContext context,
			List<IDravivoIdentifier> ids) throws CoreException;

	/**
	 * When several sort keys are given, the call can only observe the Map's iteration order. A
	 * HashMap therefore gives no defined precedence, while a LinkedHashMap keeps insertion order.
	 * A Map also holds only one direction per attribute.
	 */
	List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids, int offset, int amount, Map<String, String> sort) throws CoreException;
	
	Future<List<IDravivoObject>> retrieveIdListAsync(IContext context,
			List<IDravivoIdentifier> ids);

	IDataTable retrieveOQLDataTable(IContext context, IGetRequest request)
			throws CoreException;

	IDataTable retrieveOQLDataTable(IContext context, String OQLQuery)
			throws CoreException;

	IDataTable retrieveOQLDataTable(IContext context, String OQLQuery,
			int maxParamLength, int rows) throws CoreException;

	Future<IDataTable> retrieveOQLDataTableAsync(IContext context, IGetRequest request);

	Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String OQL);

	Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String OQL,
			int maxParamLength, int rows);

	List<IDravivoObject> retrieveXPathQuery(IContext context, String xPathQuery) throws CoreException;

	/**
	 * The same sort Map rule applies here and in the other sorted overloads: only iteration order
	 * can express precedence, and each attribute appears once.
	 */
	List<IDravivoObject> retrieveXPathQuery(IContext context, String xPathQuery,
			int maxParamLength, int rows, Map<String, String> sortOrders)
			throws CoreException;

	List<IDravivoObject> retrieveXPathQuery(IContext context, String xPathQuery,
			int offset, int amount, Map<String, String> sortOrders, int maxdepth)
			throws CoreException;

	List<IDravivoObject> retrieveXPathQuery(IContext context, String xPathQuery,
			int offset, int amount, Map<String, String> sortAttributes,
			int getMask, int customDataGetTypeId) throws CoreException;

	/**
	 * A Long cannot hold a fractional aggregate; the Double and BigDecimal variants can. Unboxing
	 * the result into a long throws NullPointerException if null is returned.
	 */
	Long retrieveXPathQueryAggregate(IContext context, String xpath) throws CoreException;

	Double retrieveXPathQueryAggregateDouble(IContext context, String xPathQuery) throws CoreException;

	/**
	 * Unlike the Long and Double variants, this declares no CoreException, so callers have no
	 * checked exception to catch here.
	 */
	BigDecimal retrieveXPathQueryAggregateDecimal(IContext context, String xPathQuery);

	IDataTable retrieveXPathQueryRaw(IContext context, String xPathQuery,
			int maxParamLength, int rows, Map<String, String> sortOrders, int maxDepth) throws CoreException;


	/**
	 * Low-level XPath query retrieval method.
	 * 
	 * @deprecated Only use if you don't have any other option.
	 */
	@Deprecated
	List<IDravivoObject> retrieveXPathQueryEscaped(IContext context, String xPathQuery, String... arguments) throws CoreException;

	/**
	 * Low-level XPath query retrieval method.
	 * 
	 * @deprecated Only use if you don't have any other option.
	 */
	@Deprecated
	List<IDravivoObject> retrieveXPathQueryEscaped(IContext context, String xPathQuery, int offset, int amount,
			Map<String, String> sortAttributes, int maxdepth, String... arguments) throws CoreException;

	/**
	 * This retrieves an aggregate with a given schema.
	 */
	Long retrieveXPathQueryAggregateSchema(IContext context, String queryText,
			IRetrievalSchema retrievalSchema) throws CoreException;
	
	/**
	 * This retrieves an aggregate with a given schema.
	 */
	Long retrieveXPathQueryAggregateSchema(IContext context, String queryText, IRetrievalSchema retrievalSchema,
			boolean excludeQueryText) throws CoreException;

	Future<Double> retrieveXPathQueryAggregateAsyncDouble(IContext context, String xPathQuery);

	Future<Long> retrieveXPathQueryAggregateAsync(IContext context, String xPathQuery);

	Future<List<IDravivoObject>> retrieveXPathQueryAsync(IContext context,
			String xPathQuery, int offset, int amount,
			Map<String, String> sortAttributes, int maxdepth);

	List<IDravivoObject> retrieveXPathSchema(IContext context, String xPath,
			IRetrievalSchema retrievalSchema, boolean raw, boolean hasAggregate)
			throws CoreException;

	/**
	 * Method for retrieving objects using xpath and retrievalschema.
	 * 
	 * @deprecated Only use if you don't have any other option.
	 */
	@Deprecated
	List<IDravivoObject> retrieveXPathSchemaEscaped(IContext context, String xPath,
			IRetrievalSchema retrievalSchema, boolean raw, boolean hasAggregate, String ... arguments)
					throws CoreException;

	IDataTable retrieveXPathSchemaRaw(IContext context, String xPath,
			boolean refresh, IRetrievalSchema schema) throws CoreException;

	IDravivoObject rollback(IContext context, IDravivoObject object)
			throws CoreException;

	Future<IDravivoObject> rollbackAsync(IContext context, IDravivoObject object);

	<R> RunnableScheduledFuture<?> schedule(String microflow, Date firstTime)
			throws CoreException;

	<R> RunnableScheduledFuture<?> schedule(CoreAction<R> runnable, long delay,
			TimeUnit unit);

	<R> void scheduleAtFixedRate(CoreAction<R> runnable, Date initialTime,
			long period, TimeUnit unit);

	<R> void scheduleAtFixedRate(CoreAction<R> runnable, long initialDelay,
			long delay, TimeUnit unit);

	<R> void scheduleAtFixedRate(String microflow, Date initialTime,
			long delay, TimeUnit unit, String paramName, String xpath);

	<R> void scheduleWithFixedDelay(CoreAction<R> runnable, long initialDelay,
			long delay, TimeUnit unit);

	void storeFileDocumentContent(IContext context, IDravivoObject object,
			InputStream stream);

	void storeFileDocumentContent(IContext context, IDravivoObject object,
			String fileName, InputStream stream);

	void storeImageDocumentContent(IContext context, IDravivoObject object,
			InputStream stream, int desiredWidth, int desiredHeight);

	/**
	 * Takes no argument, so it cannot choose among profilers; it is the counterpart of
	 * registerProfiler.
	 */
	void unregisterProfiler();

	/**
	 * Add a requesthandler to the Dravivo Runtime for the given application
	 * relative URL.
	 * 
	 * @param appRelativeURL
	 *            the URL to route
	 * @param handler
	 *            the handler that will handle the requests
	 * 
	 */
	void addRequestHandler(String appRelativeURL, final RequestHandler handler);

	UUID getProjectId();
	String getModelVersion();
}
