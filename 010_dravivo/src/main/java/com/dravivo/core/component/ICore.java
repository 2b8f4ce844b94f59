/*
 * Declares the runtime's service contract. It covers metadata lookup, object creation, change,
 * commit, delete, rollback and retrieval by id, XPath or OQL, file and image content, and login
 * and sessions. It also covers named action execution and scheduling, logging, and action pool
 * statistics. Most data operations come as a blocking call and a Future-returning Async call, and
 * most take an IContext as the first argument. Retrievals share paging parameters: amount, offset
 * and a string-to-string sort map, sometimes with a depth and an int option. Actions run either by
 * name with a params map or varargs, or as CoreAction objects, and the result comes synchronously,
 * as a Future, discarded, or on a schedule set by delay, date or fixed rate.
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

public interface ICore {
   /**
    * This is the only member declared to throw DravivoException, so callers must handle a
    * registration failure.
    */
   void registerProfiler(IProfiler profiler) throws DravivoException;

   void unregisterProfiler();

   IProfiler getProfiler();

   /**
    * Takes the same kind of actionName string as the name-based execute and executeAsync
    * overloads, and pairs with getReturnType.
    */
   Map<String, IDataType> getInputParameters(String actionName);

   IDataType getReturnType(String actionName);

   /**
    * The language comes either from a code string or from an IContext. The trailing varargs allow
    * any number of extra arguments, including none.
    */
   String getInternationalizedString(String languageCode, String key, Object... args);

   String getInternationalizedString(IContext context, String key, Object... args);

   /**
    * Offers the same two lookup forms as getInternationalizedString: from a context or from a
    * language code.
    */
   Locale getLocale(IContext context);

   Locale getLocale(String languageCode);

   ILanguage getDefaultLanguage();

   /**
    * One form works from an object type plus an attribute name, the other from a single type
    * string.
    */
   IDataType createDataType(String objectType, String attributeName);

   IDataType createDataType(String type);

   IOQLTextGetRequest createOQLTextGetRequest();

   IRetrievalSchema createRetrievalSchema();

   IXPathTextGetRequest createXPathTextGetRequest();

   /**
    * Deprecated and declares CoreException. instantiate takes the same context and objectType
    * parameters with no checked exception.
    */
   @Deprecated
   IDravivoObject create(IContext context, String objectType) throws CoreException;

   IContext createSystemContext();

   /**
    * Objects and associations each have a by-name lookup and an Iterable over all of them.
    * Primitives have only the by-name form.
    */
   IMetaObject getMetaObject(String name);

   Iterable<IMetaObject> getMetaObjects();

   IMetaAssociation getMetaAssociation(String name);

   Iterable<IMetaAssociation> getMetaAssociations();

   IMetaPrimitive getMetaPrimitive(String name);

   /**
    * Pairs an association name with a retrieval schema, such as one returned by
    * createRetrievalSchema.
    */
   IMetaAssociationSchema createMetaAssociationSchema(String associationName, IRetrievalSchema schema);

   /**
    * Returns a List even though it takes one identifier, so callers should not assume exactly one
    * element.
    */
   List<IDravivoObject> retrieveByIdWithSchema(IContext context, IDravivoIdentifier id, IRetrievalSchema schema);

   IDataTable retrieveOQLDataTable(IContext context, IGetRequest request) throws CoreException;

   IDravivoObject instantiate(IContext context, String objectType);

   /**
    * None of instantiateAsync, changeAsync or commitAsync declares a checked exception, so
    * failures can only surface through the Future or as unchecked exceptions.
    */
   Future<IDravivoObject> instantiateAsync(IContext context, String objectType);

   Future<Boolean> changeAsync(IContext context, IDravivoObject object, Map<String, String> changes);

   /**
    * Unlike changeAsync, this blocking form declares CoreException.
    */
   boolean change(IContext context, IDravivoObject object, Map<String, String> changes) throws CoreException;

   /**
    * Returns a list of Futures, each yielding a list of objects, rather than one Future for the
    * whole batch.
    */
   List<Future<List<IDravivoObject>>> commitAsync(IContext context, List<IDravivoObject> objects);

   /**
    * Commit varies along three axes: a list or a single object, with or without events, and with
    * or without an int option. Only the single-object form without an option declares
    * CoreException.
    */
   List<IDravivoObject> commit(IContext context, List<IDravivoObject> objects);

   List<IDravivoObject> commit(IContext context, List<IDravivoObject> objects, int option);

   List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> objects);

   List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> objects, int option);

   IDravivoObject commit(IContext context, IDravivoObject object) throws CoreException;

   IDravivoObject commit(IContext context, IDravivoObject object, int option);

   IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object);

   IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object, int option);

   /**
    * Deprecated identifier-based removal. It still declares CoreException, while deleteAsync,
    * which takes objects, does not.
    */
   @Deprecated
   Future<Boolean> removeAsync(IContext context, IDravivoIdentifier id, boolean flag) throws CoreException;

   /**
    * Returns a list of Futures even for a single object.
    */
   List<Future<Boolean>> deleteAsync(IContext context, List<IDravivoObject> objects, boolean flag);

   List<Future<Boolean>> deleteAsync(IContext context, IDravivoObject object, boolean flag);

   /**
    * Blocking delete comes in list, varargs, and option-plus-varargs forms. The varargs forms also
    * compile when called with no objects.
    */
   boolean delete(IContext context, List<IDravivoObject> objects);

   boolean delete(IContext context, IDravivoObject... objects);

   boolean delete(IContext context, int option, IDravivoObject... objects);

   /**
    * Deleting without events exists only as a list form, and it carries an extra boolean.
    */
   boolean deleteWithoutEvents(IContext context, List<IDravivoObject> objects, boolean flag);

   /**
    * Both identifier-based rollback forms are deprecated and declare CoreException. Of the
    * object-based forms, only the blocking one declares it.
    */
   @Deprecated
   Future<IDravivoObject> rollbackAsync(IContext context, IDravivoIdentifier id) throws CoreException;

   Future<IDravivoObject> rollbackAsync(IContext context, IDravivoObject object);

   @Deprecated
   IDravivoObject rollback(IContext context, IDravivoIdentifier id) throws CoreException;

   IDravivoObject rollback(IContext context, IDravivoObject object) throws CoreException;

   /**
    * The blocking id lookup declares CoreException, but retrieveIdAsync does not.
    */
   IDravivoObject retrieveId(IContext context, IDravivoIdentifier id) throws CoreException;

   Future<IDravivoObject> retrieveIdAsync(IContext context, IDravivoIdentifier id);

   List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids) throws CoreException;

   Future<List<IDravivoObject>> retrieveIdListAsync(IContext context, List<IDravivoIdentifier> ids);

   /**
    * Takes amount, offset and a string-to-string sort map, the same paging parameters that the
    * XPath overloads use.
    */
   List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids, int amount, int offset, Map<String, String> sort) throws CoreException;

   /**
    * Takes a format string plus varargs params. The shorter overload drops amount, offset, sort
    * and depth.
    */
   List<IDravivoObject> retrieveXPathQueryEscaped(IContext context, String xpathFormat, int amount, int offset, Map<String, String> sort, int depth, String... params) throws CoreException;

   List<IDravivoObject> retrieveXPathQueryEscaped(IContext context, String xpathFormat, String... params) throws CoreException;

   /**
    * Only the form with amount, offset, sort and depth has an async XPath query version here.
    */
   Future<List<IDravivoObject>> retrieveXPathQueryAsync(IContext context, String xpath, int amount, int offset, Map<String, String> sort, int depth);

   /**
    * The XPath query overloads add amount, offset and sort, then depth, then an int option. Every
    * one declares CoreException.
    */
   List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath) throws CoreException;

   List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath, int amount, int offset, Map<String, String> sort) throws CoreException;

   List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath, int amount, int offset, Map<String, String> sort, int depth) throws CoreException;

   /**
    * Both schema overloads take two booleans after the schema. The Escaped form adds a format
    * string and varargs params.
    */
   List<IDravivoObject> retrieveXPathSchema(IContext context, String xpath, IRetrievalSchema schema, boolean firstFlag, boolean secondFlag) throws CoreException;

   List<IDravivoObject> retrieveXPathSchemaEscaped(IContext context, String xpathFormat, IRetrievalSchema schema, boolean firstFlag, boolean secondFlag, String... params) throws CoreException;

   /**
    * Aggregates come as Long or Double. The Double variants put Double at the end of the name,
    * including the async one, where it follows Async.
    */
   Long retrieveXPathQueryAggregate(IContext context, String xpath) throws CoreException;

   Double retrieveXPathQueryAggregateDouble(IContext context, String xpath) throws CoreException;

   IDataTable retrieveXPathSchemaRaw(IContext context, String xpath, boolean flag, IRetrievalSchema schema) throws CoreException;

   /**
    * Schema-based aggregates return only Long. One overload adds a boolean.
    */
   Long retrieveXPathQueryAggregateSchema(IContext context, String xpath, IRetrievalSchema schema) throws CoreException;

   Long retrieveXPathQueryAggregateSchema(IContext context, String xpath, IRetrievalSchema schema, boolean flag) throws CoreException;

   Future<Long> retrieveXPathQueryAggregateAsync(IContext context, String xpath);

   Future<Double> retrieveXPathQueryAggregateAsyncDouble(IContext context, String xpath);

   List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath, int amount, int offset, Map<String, String> sort, int depth, int option) throws CoreException;

   /**
    * Starts from a given object and a path string. Unlike most retrievals, it declares no checked
    * exception.
    */
   List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path);

   List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path, boolean flag);

   /**
    * Returns an IDataTable instead of objects, with the same paging and depth parameters as
    * retrieveXPathQuery.
    */
   IDataTable retrieveXPathQueryRaw(IContext context, String xpath, int amount, int offset, Map<String, String> sort, int depth) throws CoreException;

   /**
    * OQL retrieval takes either query text or an IGetRequest, and the text form can also take
    * amount and offset. Each blocking form declares CoreException and each async form does not.
    */
   IDataTable retrieveOQLDataTable(IContext context, String oqlQuery) throws CoreException;

   Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery);

   Future<IDataTable> retrieveOQLDataTableAsync(IContext context, IGetRequest request);

   IDataTable retrieveOQLDataTable(IContext context, String oqlQuery, int amount, int offset) throws CoreException;

   Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery, int amount, int offset);

   List<String> getSubtypesOf(String objectType);

   /**
    * The three overloads name the types as two strings, as a superclass name plus a short type
    * hash, or as two IMetaObjects. The superclass always comes first.
    */
   boolean isSubClassOf(String superClass, String type);

   boolean isSubClassOf(String superClass, short typeHash);

   boolean isSubClassOf(IMetaObject superObject, IMetaObject type);

   /**
    * Registers by Class object, not by instance.
    */
   void addUserAction(Class<? extends UserAction<?>> userActionClass);

   ILogNode getLogger(String name);

   void registerLogSubscriber(LogSubscriber subscriber);

   /**
    * Reading and storing are keyed by the fileDocument object. Storing has an overload that also
    * takes a file name.
    */
   InputStream getFileDocumentContent(IContext context, IDravivoObject fileDocument);

   void storeFileDocumentContent(IContext context, IDravivoObject fileDocument, InputStream content);

   void storeFileDocumentContent(IContext context, IDravivoObject fileDocument, String fileName, InputStream content);

   /**
    * Reading an image takes a boolean, while storing an image takes integer width and height.
    */
   InputStream getImage(IContext context, IDravivoObject imageDocument, boolean flag);

   void storeImageDocumentContent(IContext context, IDravivoObject imageDocument, InputStream content, int width, int height);

   /**
    * There are four login overloads: name and password alone, name and password with a runtime
    * request or a session id, or a parameter map. All of them declare CoreException.
    */
   ISession login(String userName, String password) throws CoreException;

   ISession login(Map<String, ? extends Object> params) throws CoreException;

   ISession login(String userName, String password, IMxRuntimeRequest request) throws CoreException;

   ISession login(String userName, String password, String sessionId) throws CoreException;

   /**
    * Declares no exception, unlike login.
    */
   void logout(ISession session);

   boolean authenticate(IContext context, IUser user, String password) throws CoreException;

   ISession getActiveSession(String userName);

   Collection<? extends ISession> getActiveSessions();

   /**
    * Builds a session from an IUser and a session id with no password. initializeGuestSession
    * takes neither.
    */
   ISession initializeSession(IUser user, String sessionId) throws CoreException;

   ISession initializeGuestSession() throws CoreException;

   long getNumberConcurrentSessions();

   long getNamedUserCount();

   <T extends CoreAction<?>> void addListener(ActionListener<T> listener);

   /**
    * Appends to the caller's builder rather than returning a string.
    */
   void buildException(StringBuilder builder, Throwable throwable);

   /**
    * An identifier can be made from either a long or a string.
    */
   IDravivoIdentifier createDravivoIdentifier(long id);

   IDravivoIdentifier createDravivoIdentifier(String id);

   /**
    * The variables map supplies named values by string key, and the result comes back as an
    * untyped Object.
    */
   Object evaluateExpression(IContext context, Map<String, Object> variables, String expression);

   <R> R execute(IContext context, String actionName, boolean flag, Map<String, Object> params) throws CoreException;

   <R> R execute(IContext context, String actionName, Map<String, Object> params) throws CoreException;

   <R> R execute(IContext context, String actionName, Object... params) throws CoreException;

   <T extends CoreAction<R>, R> Future<R> execute(T action);

   <R> Future<R> executeAsync(IContext context, String actionName, long value, Object... params) throws CoreException;

   <R> Future<R> executeAsync(IContext context, String actionName, Object... params) throws CoreException;

   <T extends ICoreAction<R>, R> R executeSync(T action) throws CoreException;

   <T extends CoreAction<R>, R> void executeVoid(T action);

   /**
    * Action pool statistics: queue size, active count, completed count, current and largest pool
    * size, and scheduled action count.
    */
   int getActionQueueSize();

   int getActiveActionCount();

   Iterable<IDravivoObject> getAllDravivoObjects();

   long getCompletedActionCount();

   /**
    * Takes a boolean and returns a long, like the other session counters.
    */
   long getConcurrentUserCount(boolean flag);

   Configuration getConfiguration();

   int getCurrentPoolSize();

   String getDatabaseChildColumnName(IMetaAssociation association);

   String getDatabaseColumnName(IMetaPrimitive primitive);

   String getDatabaseParentColumnName(IMetaAssociation association);

   String getDatabaseTableName(IMetaObject metaObject);

   String getDatabaseTableName(IMetaAssociation association);

   int getLargestPoolSize();

   /**
    * Unlike the other counters, it declares CoreException.
    */
   int getMaximumNumberConcurrentUsers() throws CoreException;

   Set<String> getMicroflowNames();

   int getScheduledActionCount();

   Date getStartupDateTime();

   /**
    * Returns the concrete User class rather than IUser.
    */
   User getUser(IContext context, String userName) throws CoreException;

   String getXASId();

   boolean isInDevelopment();

   /**
    * Its parameter type matches the RunnableScheduledFuture returned by the schedule overloads. It
    * reports the outcome as a boolean.
    */
   boolean removeScheduledFuture(RunnableScheduledFuture<?> future);

   <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> future, CoreAction<R> action, long delay, TimeUnit unit);

   /**
    * Takes a context and a token string, and returns an untyped Object.
    */
   Object resolveTokens(IContext context, String token);

   <R> RunnableScheduledFuture<?> schedule(String actionName, Date date) throws CoreException;

   <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, long delay, TimeUnit unit);

   <R> void scheduleAtFixedRate(CoreAction<R> action, Date firstRun, long period, TimeUnit unit);

   <R> void scheduleAtFixedRate(CoreAction<R> action, long initialDelay, long period, TimeUnit unit);

   <R> void scheduleAtFixedRate(String actionName, Date firstRun, long period, TimeUnit unit, String name, String description);

   <R> void scheduleWithFixedDelay(CoreAction<R> action, long initialDelay, long delay, TimeUnit unit);
}
