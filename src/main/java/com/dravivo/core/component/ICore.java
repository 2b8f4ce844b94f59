/*
 * Declares, with no state and no method bodies, the service surface for working with objects,
 * actions and sessions, with every call keyed by an IContext where one applies. Objects are
 * instantiated, changed, committed, deleted, rolled back and retrieved by id, path, XPath or OQL.
 * Named actions are executed, scheduled and described, and users log in and out. Many operations
 * form overload families that add a priority, paging, sort, depth, schema or escaped-parameter
 * argument, and many have an Async twin returning a Future. Nothing in these declarations enforces
 * an order of calls between members.
 */
package com.dravivo.core.component;

import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.session.User;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.systemwideinterfaces.DravivoException;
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

import java.io.InputStream;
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

/**
 * Every member is declared public abstract, which an interface implies anyway, so an implementing
 * class must supply each overload below.
 */
public interface ICore
{
  /**
   * The type parameter ties the listener to one CoreAction subtype, so a listener typed for one
   * action class cannot be registered as a listener for an unrelated action class.
   */
  public abstract <T extends CoreAction<?>> void addListener(ActionListener<T> listener);

  /**
   * Takes a Class object rather than an instance, bounded to UserAction subclasses.
   */
  public abstract void addUserAction(Class<? extends UserAction<?>> userActionClass);

  /**
   * A false result and a thrown CoreException are separate outcomes, and callers must handle both.
   */
  public abstract boolean authenticate(IContext context, IUser user, String password)
    throws CoreException;

  /**
   * Writes into the caller's StringBuilder instead of returning a String, so the caller owns the
   * buffer and can append several throwables to it.
   */
  public abstract void buildException(StringBuilder builder, Throwable throwable);

  /**
   * Values arrive as strings whatever the attribute's type.
   */
  public abstract boolean change(IContext context, IDravivoObject object, Map<String, String> changes)
    throws CoreException;

  /**
   * Declares no checked exception, so any failure can reach the caller only through Future.get,
   * which wraps it in an ExecutionException.
   */
  public abstract Future<Boolean> changeAsync(IContext context, IDravivoObject object, Map<String, String> changes);

  /**
   * Among the commit overloads, this single-object form without a priority is the one that
   * declares CoreException; the list, priority and WithoutEvents variants declare none.
   */
  public abstract IDravivoObject commit(IContext context, IDravivoObject object)
    throws CoreException;

  public abstract List<IDravivoObject> commit(IContext context, List<IDravivoObject> objects);

  public abstract IDravivoObject commit(IContext context, IDravivoObject object, int priority);

  /**
   * Returns a list of futures that each hold a list, so a caller wanting every committed object
   * must wait on each future and concatenate the results.
   */
  public abstract List<Future<List<IDravivoObject>>> commitAsync(IContext context, List<IDravivoObject> objects);

  public abstract List<IDravivoObject> commit(IContext context, List<IDravivoObject> objects, int priority);

  /**
   * The WithoutEvents variants repeat the commit pattern: single object or list, each with or
   * without an int priority.
   */
  public abstract IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object);

  public abstract IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object, int priority);

  public abstract List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> objects);

  public abstract List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> objects, int priority);

  public abstract IDataType createDataType(String type);

  public abstract IDataType createDataType(String objectType, String attributeName);

  public abstract IDravivoIdentifier createDravivoIdentifier(long guid);

  public abstract IDravivoIdentifier createDravivoIdentifier(String guid);

  public abstract IMetaAssociationSchema createMetaAssociationSchema(String associationName, IRetrievalSchema retrievalSchema);

  public abstract IOQLTextGetRequest createOQLTextGetRequest();

  public abstract IRetrievalSchema createRetrievalSchema();

  public abstract IContext createSystemContext();

  public abstract IXPathTextGetRequest createXPathTextGetRequest();

  /**
   * A varargs call with no objects compiles and passes an empty array.
   */
  public abstract boolean delete(IContext context, IDravivoObject... objects);

  /**
   * The priority sits before the objects because a varargs parameter must come last.
   */
  public abstract boolean delete(IContext context, int priority, IDravivoObject... objects);

  public abstract boolean delete(IContext context, List<IDravivoObject> objects);

  /**
   * Even for a single object the result is a list of futures.
   */
  public abstract List<Future<Boolean>> deleteAsync(IContext context, IDravivoObject object, boolean useDeleteBehavior);

  public abstract List<Future<Boolean>> deleteAsync(IContext context, List<IDravivoObject> objects, boolean useDeleteBehavior);

  /**
   * Unlike delete, this form comes in a list variant that takes useDeleteBehavior.
   */
  public abstract boolean deleteWithoutEvents(IContext context, List<IDravivoObject> objects, boolean useDeleteBehavior);

  /**
   * The result is typed Object, so the caller casts it to the expected type.
   */
  public abstract Object evaluateExpression(IContext context, Map<String, Object> variables, String expression);

  /**
   * R is inferred from the call site; because of erasure the cast is placed in the caller's code,
   * so a mismatched result type fails there with ClassCastException.
   */
  public abstract <R> R execute(IContext context, String actionName, boolean startTransaction, Map<String, Object> params)
    throws CoreException;

  public abstract <R> R execute(IContext context, String actionName, Map<String, Object> params)
    throws CoreException;

  /**
   * A call passing a single Map, such as execute(ctx, "A", map), binds to the Map overload above,
   * because Java tries non-varargs overloads before varargs ones.
   */
  public abstract <R> R execute(IContext context, String actionName, Object... params)
    throws CoreException;

  /**
   * Accepts a CoreAction and returns a Future without declaring CoreException, whereas executeSync
   * takes an ICoreAction, returns R directly and declares CoreException.
   */
  public abstract <T extends CoreAction<R>, R> Future<R> execute(T action);

  /**
   * The delay is a bare long with no TimeUnit, unlike schedule, which takes one.
   */
  public abstract <R> Future<R> executeAsync(IContext context, String actionName, long delay, boolean startTransaction, Map<String, Object> params)
    throws CoreException;

  public abstract <R> Future<R> executeAsync(IContext context, String actionName, long delay, Object... params)
    throws CoreException;

  public abstract <R> Future<R> executeAsync(IContext context, String actionName, Object... params)
    throws CoreException;

  public abstract <T extends ICoreAction<R>, R> R executeSync(T action)
    throws CoreException;

  /**
   * Returns nothing, so this method gives the caller no completion or failure signal.
   */
  public abstract <T extends CoreAction<R>, R> void executeVoid(T action);

  /**
   * Queue size, active count, scheduled count and pool sizes are int, while the completed-action
   * count is long.
   */
  public abstract int getActionQueueSize();

  public abstract int getActiveActionCount();

  public abstract ISession getActiveSession(String userName);

  /**
   * The wildcard element type lets the caller read ISession values but add nothing except null.
   */
  public abstract Collection<? extends ISession> getActiveSessions();

  public abstract Iterable<IDravivoObject> getAllDravivoObjects();

  public abstract long getCompletedActionCount();

  /**
   * The boolean picks which group of users is counted; both groups share the one long result type.
   */
  public abstract long getConcurrentUserCount(boolean anonymous);

  public abstract Configuration getConfiguration();

  public abstract int getCurrentPoolSize();

  /**
   * Child and parent column names are separate lookups for the same association.
   */
  public abstract String getDatabaseChildColumnName(IMetaAssociation association);

  public abstract String getDatabaseColumnName(IMetaPrimitive primitive);

  public abstract String getDatabaseParentColumnName(IMetaAssociation association);

  /**
   * The two getDatabaseTableName overloads are chosen by the argument's static type, so a bare
   * null argument fails to compile as ambiguous.
   */
  public abstract String getDatabaseTableName(IMetaObject metaObject);

  public abstract String getDatabaseTableName(IMetaAssociation association);

  public abstract ILanguage getDefaultLanguage();

  public abstract InputStream getFileDocumentContent(IContext context, IDravivoObject fileDocument);

  /**
   * The boolean selects between the full image and its thumbnail in one call.
   */
  public abstract InputStream getImage(IContext context, IDravivoObject imageDocument, boolean retrieveThumbnail);

  /**
   * Together with getReturnType, this describes a named action's inputs and output as IDataType
   * values, which can be checked before calling execute.
   */
  public abstract Map<String, IDataType> getInputParameters(String actionName);

  /**
   * The message can be resolved from a context or from a bare language code; both accept format
   * arguments as varargs.
   */
  public abstract String getInternationalizedString(IContext context, String key, Object... args);

  public abstract String getInternationalizedString(String languageCode, String key, Object... args);

  public abstract int getLargestPoolSize();

  public abstract Locale getLocale(IContext context);

  public abstract Locale getLocale(String languageCode);

  /**
   * Unlike the other user and session counters, this one declares CoreException.
   */
  public abstract int getMaximumNumberConcurrentUsers()
    throws CoreException;

  public abstract IMetaAssociation getMetaAssociation(String associationName);

  public abstract Iterable<IMetaAssociation> getMetaAssociations();

  public abstract IMetaObject getMetaObject(String objectType);

  public abstract Iterable<IMetaObject> getMetaObjects();

  public abstract IMetaPrimitive getMetaPrimitive(String qualifiedAttributeName);

  /**
   * Returned as a Set, so the type promises no duplicates and no order.
   */
  public abstract Set<String> getMicroflowNames();

  public abstract long getNamedUserCount();

  public abstract long getNumberConcurrentSessions();

  public abstract IProfiler getProfiler();

  public abstract IDataType getReturnType(String actionName);

  public abstract int getScheduledActionCount();

  public abstract Date getStartupDateTime();

  public abstract List<String> getSubtypesOf(String objectType);

  /**
   * Returns the concrete User class, whereas authenticate and initializeSession accept the IUser
   * interface.
   */
  public abstract User getUser(IContext context, String userName)
    throws CoreException;

  public abstract String getXASId();

  public abstract ILogNode getLogger(String name);

  public abstract ISession initializeGuestSession()
    throws CoreException;

  public abstract ISession initializeSession(IUser user, String currentSessionId)
    throws CoreException;

  public abstract IDravivoObject instantiate(IContext context, String objectType);

  public abstract Future<IDravivoObject> instantiateAsync(IContext context, String objectType);

  public abstract boolean isInDevelopment();

  /**
   * The supertype argument comes first and the subtype second in every isSubClassOf overload; the
   * others identify types by name or by a short hash.
   */
  public abstract boolean isSubClassOf(IMetaObject superObject, IMetaObject subObject);

  public abstract boolean isSubClassOf(String superClassName, short typeHash);

  public abstract boolean isSubClassOf(String superClassName, String typeName);

  /**
   * The wildcard on the value type makes this the same as Map<String, ?>, so any map keyed by
   * String is accepted.
   */
  public abstract ISession login(Map<String, ? extends Object> params)
    throws CoreException;

  public abstract ISession login(String userName, String password)
    throws CoreException;

  /**
   * The three-argument login forms differ by their last parameter type, an IMxRuntimeRequest or a
   * session id string.
   */
  public abstract ISession login(String userName, String password, IMxRuntimeRequest request)
    throws CoreException;

  public abstract ISession login(String userName, String password, String currentSessionId)
    throws CoreException;

  /**
   * Declares no checked exception, unlike every login overload.
   */
  public abstract void logout(ISession session);

  public abstract void registerLogSubscriber(LogSubscriber subscriber);

  /**
   * Declares DravivoException, not CoreException like the other checked methods of this interface.
   */
  public abstract void registerProfiler(IProfiler profiler)
    throws DravivoException;

  /**
   * The boolean result reports whether the future was removed.
   */
  public abstract boolean removeScheduledFuture(RunnableScheduledFuture<?> future);

  /**
   * Takes both the existing future and the action, and returns the broader ScheduledFuture type
   * rather than RunnableScheduledFuture.
   */
  public abstract <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> future, CoreAction<R> action, long delay, TimeUnit timeUnit);

  /**
   * Returns Object, so the caller must cast the resolved result.
   */
  public abstract Object resolveTokens(IContext context, String text);

  public abstract List<IDravivoObject> retrieveByIdWithSchema(IContext context, IDravivoIdentifier id, IRetrievalSchema schema);

  public abstract List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path);

  public abstract List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path, boolean isSelfReference);

  /**
   * The fullest retrieveByPath form adds an XPath constraint ahead of the self-reference flag.
   */
  public abstract List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path, String xpathConstraint, boolean isSelfReference);

  public abstract IDravivoObject retrieveId(IContext context, IDravivoIdentifier id)
    throws CoreException;

  public abstract Future<IDravivoObject> retrieveIdAsync(IContext context, IDravivoIdentifier id);

  public abstract List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids)
    throws CoreException;

  /**
   * Adds amount, offset and a sort map keyed by String to the id-list retrieval.
   */
  public abstract List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids, int amount, int offset, Map<String, String> sort)
    throws CoreException;

  public abstract Future<List<IDravivoObject>> retrieveIdListAsync(IContext context, List<IDravivoIdentifier> ids);

  public abstract IDataTable retrieveOQLDataTable(IContext context, String oqlQuery, int amount, int offset)
    throws CoreException;

  /**
   * Takes a prepared IGetRequest, such as one from createOQLTextGetRequest, instead of raw query
   * text.
   */
  public abstract IDataTable retrieveOQLDataTable(IContext context, IGetRequest request)
    throws CoreException;

  public abstract IDataTable retrieveOQLDataTable(IContext context, String oqlQuery)
    throws CoreException;

  public abstract Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery);

  public abstract Future<IDataTable> retrieveOQLDataTableAsync(IContext context, IGetRequest request);

  public abstract Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery, int amount, int offset);

  public abstract List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery, int amount, int offset, Map<String, String> sort)
    throws CoreException;

  /**
   * Aggregates come back boxed, as Long or Double, so a null result is expressible by the type.
   */
  public abstract Long retrieveXPathQueryAggregate(IContext context, String xpathQuery)
    throws CoreException;

  public abstract Double retrieveXPathQueryAggregateDouble(IContext context, String xpathQuery)
    throws CoreException;

  public abstract IDataTable retrieveXPathQueryRaw(IContext context, String xpathQuery, int amount, int offset, Map<String, String> sort, int depth)
    throws CoreException;

  /**
   * The Escaped forms take a format string plus String params instead of a finished query.
   */
  public abstract List<IDravivoObject> retrieveXPathQueryEscaped(IContext context, String xpathFormat, String... params)
    throws CoreException;

  public abstract List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery)
    throws CoreException;

  public abstract List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery, int amount, int offset, Map<String, String> sort, int depth)
    throws CoreException;

  /**
   * Extends the depth overload with an int mode; the values mode accepts are not given by this
   * interface.
   */
  public abstract List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery, int amount, int offset, Map<String, String> sort, int depth, int mode)
    throws CoreException;

  public abstract Long retrieveXPathQueryAggregateSchema(IContext context, String xpathQuery, IRetrievalSchema schema)
    throws CoreException;

  /**
   * The extra boolean lets the caller request the aggregate with security disabled.
   */
  public abstract Long retrieveXPathQueryAggregateSchema(IContext context, String xpathQuery, IRetrievalSchema schema, boolean disableSecurity)
    throws CoreException;

  public abstract Future<Double> retrieveXPathQueryAggregateAsyncDouble(IContext context, String xpathQuery);

  public abstract Future<Long> retrieveXPathQueryAggregateAsync(IContext context, String xpathQuery);

  public abstract Future<List<IDravivoObject>> retrieveXPathQueryAsync(IContext context, String xpathQuery, int amount, int offset, Map<String, String> sort, int depth);

  public abstract List<IDravivoObject> retrieveXPathSchema(IContext context, String xpathQuery, IRetrievalSchema schema, boolean shouldRetrieveCount, boolean disableSecurity)
    throws CoreException;

  /**
   * Paging, sort and depth come before the params because varargs must be the last parameter.
   */
  public abstract List<IDravivoObject> retrieveXPathQueryEscaped(IContext context, String xpathFormat, int amount, int offset, Map<String, String> sort, int depth, String... params)
    throws CoreException;

  public abstract List<IDravivoObject> retrieveXPathSchemaEscaped(IContext context, String xpathFormat, IRetrievalSchema schema, boolean shouldRetrieveCount, boolean disableSecurity, String... params)
    throws CoreException;

  /**
   * Returns a raw IDataTable rather than objects, alongside retrieveXPathQueryRaw.
   */
  public abstract IDataTable retrieveXPathSchemaRaw(IContext context, String xpathQuery, boolean shouldRetrieveCount, IRetrievalSchema schema)
    throws CoreException;

  public abstract IDravivoObject rollback(IContext context, IDravivoObject object)
    throws CoreException;

  public abstract Future<IDravivoObject> rollbackAsync(IContext context, IDravivoObject object);

  public abstract <R> RunnableScheduledFuture<?> schedule(String actionName, Date date)
    throws CoreException;

  /**
   * Returns the scheduled future, which can later be passed to reschedule or
   * removeScheduledFuture.
   */
  public abstract <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, long delay, TimeUnit timeUnit);

  /**
   * The fixed-rate and fixed-delay methods return void, so unlike schedule these calls hand back
   * no future.
   */
  public abstract <R> void scheduleAtFixedRate(CoreAction<R> action, Date firstRun, long period, TimeUnit timeUnit);

  public abstract <R> void scheduleAtFixedRate(CoreAction<R> action, long initialDelay, long period, TimeUnit timeUnit);

  /**
   * The action-name form also carries a name and description for the schedule.
   */
  public abstract <R> void scheduleAtFixedRate(String actionName, Date firstRun, long period, TimeUnit timeUnit, String name, String description);

  public abstract <R> void scheduleWithFixedDelay(CoreAction<R> action, long initialDelay, long delay, TimeUnit timeUnit);

  public abstract void storeFileDocumentContent(IContext context, IDravivoObject fileDocument, InputStream content);

  /**
   * The extra String supplies a file name alongside the stream content.
   */
  public abstract void storeFileDocumentContent(IContext context, IDravivoObject fileDocument, String fileName, InputStream content);

  /**
   * The two ints give the thumbnail width and height.
   */
  public abstract void storeImageDocumentContent(IContext context, IDravivoObject imageDocument, InputStream content, int thumbnailWidth, int thumbnailHeight);

  /**
   * Takes no argument and declares no exception, unlike registerProfiler.
   */
  public abstract void unregisterProfiler();

}
