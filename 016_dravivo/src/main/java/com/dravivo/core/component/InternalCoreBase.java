/*
 * Gives callers one place to create, read, delete, roll back and schedule domain objects, and to
 * reach sessions, metadata, translations and file storage. Most methods check their arguments,
 * wrap the request in an action object and pass it to the action manager in one of three ways:
 * synchronously, synchronously inside a transaction, or asynchronously through executeAsync, which
 * turns the manager's Scala future into a Java Future. Every delegate reaches its collaborators
 * through cm(), which reads the main component from the runtime field. So setRuntime must run
 * before nearly any other call. The profiler field is the only state this class changes after
 * setup.
 */
package com.dravivo.core.component;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.dravivo.core.action.Context;
import com.dravivo.core.action.CustomActionFactory;
import com.dravivo.core.action.InternalXPathQuery;
import com.dravivo.core.action.user.CreateAction;
import com.dravivo.core.action.user.CreateLocalAction;
import com.dravivo.core.action.user.DeleteAction;
import com.dravivo.core.action.user.RetrieveByPathAction;
import com.dravivo.core.action.user.RetrieveIdAction;
import com.dravivo.core.action.user.RetrieveOQLDataTableAction;
import com.dravivo.core.action.user.RetrieveXPathAction;
import com.dravivo.core.action.user.RetrieveXPathAggregateActionDecimal;
import com.dravivo.core.action.user.RetrieveXPathAggregateActionDouble;
import com.dravivo.core.action.user.RetrieveXPathAggregateActionLong;
import com.dravivo.core.action.user.RetrieveXPathAggregateSchemaAction;
import com.dravivo.core.action.user.RetrieveXPathSchemaAction;
import com.dravivo.core.action.user.RollbackAction;
import com.dravivo.core.actionmanagement.ActionManager;
import com.dravivo.core.conf.Tokens;
import com.dravivo.core.connectionbus.data.DataTable;
import com.dravivo.core.connectionbus.requests.MetaAssociationSchema;
import com.dravivo.core.connectionbus.requests.RetrievalSchema;
import com.dravivo.core.connectionbus.requests.types.GetRequest;
import com.dravivo.core.connectionbus.requests.types.OQLTextGetRequest;
import com.dravivo.core.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.core.objectmanagement.DravivoIdentifier;
import com.dravivo.core.session.Session;
import com.dravivo.core.session.SessionFactory;
import com.dravivo.core.session.SystemSession;
import com.dravivo.core.session.User;
import com.dravivo.core.session.UserSession;
import com.dravivo.core.systemmodule.UserManager;
import com.dravivo.core.util.DataType;
import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.actionmanagement.ListenersRegistry;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.internal.ICore;
import com.dravivo.datastorage.XPathQuery;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.languages.LanguageParser;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.model.datasets.ModelDataSet;
import com.dravivo.model.datasets.ModelOqlDataSetSource;
import com.dravivo.model.projects.ModelModule;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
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
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import scala.Option;
import scala.collection.JavaConverters;
import scala.compat.java8.FutureConverters;

/**
 * Base class for the ICore implementations. It holds the runtime, the user manager and the one
 * registered profiler, and it routes calls to the main component's services and its action
 * manager.
 */
abstract class InternalCoreBase implements ICore {

    /**
     * Set by setRuntime. Every main-component lookup, and the configuration, translation, logger
     * and startup-time accessors, read this field, so it must be non-null before they run.
     */
    protected MxRuntime runtime;

    /**
     * Holds at most one profiler. registerProfiler fills this slot only while it is empty, and
     * unregisterProfiler empties it again.
     */
    private IProfiler profiler;

    /**
     * Injected through setUserManager and visible to subclasses.
     */
    protected UserManager userManager;

    protected void setRuntime(MxRuntime runtime) {
        this.runtime = runtime;
    }

    protected void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Looks up the main component again on every call instead of caching it. If setRuntime has not
     * run yet, this throws a NullPointerException.
     */
    protected LocalComponent cm() {
        return runtime.getMainComponent();
    }

    /**
     * Shortcut used by every method that submits an action. Each call goes through cm(), so it
     * resolves the current main component at that moment.
     */
    protected ActionManager actionManager() {
        return cm().actionManager();
    }

    protected CustomActionFactory actionFactory() {
        return cm().customActionFactory();
    }

    public ListenersRegistry getListenersRegistry() {
        return cm().listenersRegistry();
    }

    /**
     * Registers the class itself, not an instance, with the main component's action registry.
     */
    public void addUserAction(Class<? extends UserAction<?>> userActionClass) {
        cm().actionRegistry().registerUserAction(userActionClass);
    }

    @Override
    public void buildException(StringBuilder stringBuilder, Throwable t) {
        Exceptions.buildException(stringBuilder, t);
    }

    /**
     * Builds a data type bound to the main component from its textual name. The two-argument
     * overload also ties it to an entity by qualified name.
     */
    public IDataType createDataType(String dataType) {
        return new DataType(cm(), dataType);
    }

    public IDataType createDataType(String dataType, String entityQualifiedName) {
        return new DataType(cm(), dataType, entityQualifiedName);
    }

    /**
     * Builds an identifier from its numeric form. The String overload below parses the textual
     * form instead.
     */
    @Override
    public IDravivoIdentifier createDravivoIdentifier(long id) {
        return new DravivoIdentifier(cm(), id);
    }

    public IDravivoIdentifier createDravivoIdentifier(String id) {
        return new DravivoIdentifier(cm(), id);
    }

    public MetaAssociationSchema createMetaAssociationSchema(String memberName, RetrievalSchema schema) {
        return cm().connectionBus().createMetaAssociationSchema(memberName, schema);
    }

    @Override
    public OQLTextGetRequest createOQLTextGetRequest() {
        return cm().connectionBus().createOQLTextGetRequest();
    }

    /**
     * Finds the data set by scanning every module of the model project in order and returns a
     * request carrying that data set's OQL text. The format check rejects a name with no dot
     * (indexOf gives -1) and a name that starts with a dot (indexOf gives 0). For example,
     * "Mod.Orders" passes with index 3, while ".Orders" and "ModOrders" both fail.
     */
    public IOQLTextGetRequest createOQLTextGetRequestFromDataSet(String qualifiedName) {
        if (qualifiedName == null) {
            throw new IllegalArgumentException("DataSet qualified name should not be null");
        } else if (qualifiedName.indexOf('.') < 1) {
            throw new IllegalArgumentException("DataSet qualified name has invalid format." + 
                  "It must include module and data set names separated by '.' character.");
        }
        // The modules iterator is untyped, so each element is cast to ModelModule when it is read.
        Iterator<?> modules = runtime.getModelProjectStore().getProject().getModules().iterator();
        while (modules.hasNext()) {
            ModelModule module = (ModelModule) modules.next();
            // The double cast through List<?> lets the documents be iterated as ModelDataSet. The
            // first data set whose qualified name equals the argument ends the search.
            for (ModelDataSet ds : (List<ModelDataSet>) (List<?>) module.getDocuments(ModelDataSet.class)) {
                if (qualifiedName.equals(ds.getQualifiedName())) {
                    // Casting to Object first lets the instanceof test and the later downcast
                    // compile whatever the declared type of getSource() is.
                    if ((Object) ds.getSource() instanceof ModelOqlDataSetSource) {
                        IOQLTextGetRequest request = createOQLTextGetRequest();
                        request.setQuery(((ModelOqlDataSetSource) (Object) ds.getSource()).getQuery());
                        return request;
                    } else {
                        // Any source that is not an OQL source reaches this branch, and the search
                        // ends here with no further modules scanned.
                        String msg = "OQL cannot be extracted from Java action source, defined in the '" + qualifiedName + "' DataSet.";
                        throw new IllegalArgumentException(msg);
                    }
                }
            }
        }
        // Reached only when no data set in any module has the given name.
        throw new IllegalArgumentException("DataSet with qualified name '" + qualifiedName + "' does not exist.");
    }

    @Override
    public RetrievalSchema createRetrievalSchema() {
        return cm().connectionBus().createRetrievalSchema();
    }

    @Override
    public Context createSystemContext() {
        return cm().sessionManager().createSystemContext();
    }

    public ISession getSessionById(UUID sessionID) {
        return cm().sessionManager().getSessionById(sessionID);
    }

    @Override
    public XPathTextGetRequest createXPathTextGetRequest() {
        return cm().connectionBus().createXPathTextGetRequest();
    }

    /**
     * Builds a query object tied to the action manager. It does not run the query.
     */
    @Override
    public XPathQuery createXPathQuery(String xpath) {
        return new InternalXPathQuery(xpath, actionManager());
    }

    /**
     * Depth 0 is the default depth passed to createDeleteActions.
     */
    @Override
    public boolean delete(final IContext c, IDravivoObject... objectsToDelete) {
        return delete(c, 0, objectsToDelete);
    }

    @Override
    public boolean delete(final IContext c, int depth, IDravivoObject... objectsToDelete) {
        if (c == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        for (IDravivoObject objectToDelete : objectsToDelete) {
            DeleteAction.validateSecurity(cm(), c, objectToDelete);
        }
        
        Boolean result = true;
        // The Java array is turned into an immutable Scala list for createDeleteActions, and the
        // Scala iterable it returns is viewed again as a Java Iterable of DeleteAction. The number
        // of actions comes from createDeleteActions and need not equal the number of objects.
        Iterable<DeleteAction> actions = (Iterable<DeleteAction>) (Iterable<?>) JavaConverters.asJavaIterable(DeleteAction.createDeleteActions(c, JavaConverters.asScalaBuffer(Arrays.asList(objectsToDelete)).toList(), true, depth));
        for (DeleteAction action : actions) {
            // Each action runs in its own transactional call. A later action still runs after an
            // earlier one returns false.
            Boolean actionResult = actionManager().executeInTransactionSync(action, true);
            // The non-short-circuit & combines the results, and a null result counts as false. For
            // example, the results true, null, true give false. An empty input creates no actions
            // and returns true.
            result = result & (actionResult == null ? false : actionResult.booleanValue());
        }
        return result;
    }

    @Override
    public boolean delete(final IContext c, List<IDravivoObject> objectsToDelete) {
        // Copies the list into an array and uses the varargs overload, so the list form also
        // checks security and uses depth 0.
        IDravivoObject[] arr = new IDravivoObject[objectsToDelete.size()];
        objectsToDelete.toArray(arr);
        return delete(c, arr);
    }

    /**
     * Wraps the single object in a one-element list and submits each delete action created from it
     * asynchronously. The caller gets one future per action. Failures only show up when those
     * futures are read.
     */
    public List<Future<Boolean>> deleteAsync(IContext context, IDravivoObject objectToDelete, boolean removeEvents) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (objectToDelete == null) {
            throw new IllegalArgumentException("Object should not be null");
        }
        List<Future<Boolean>> futures = Lists.newArrayList();
        // Unlike delete, this passes the caller's removeEvents flag as the third argument to
        // createDeleteActions. There is no validateSecurity pass here.
        Iterable<DeleteAction> actions = (Iterable<DeleteAction>) (Iterable<?>) JavaConverters.asJavaIterable(DeleteAction.createDeleteActions(context, JavaConverters.asScalaBuffer(Arrays.asList(new IDravivoObject[]{objectToDelete})).toList(), removeEvents, 0));
        for (DeleteAction deleteAction : actions) {
            Future<Boolean> future = executeAsync(deleteAction);
            futures.add(future);
        }
        return futures;
    }

    /**
     * The list form of deleteAsync: same rules, but the list is passed straight to asScalaBuffer
     * without copying.
     */
    public List<Future<Boolean>> deleteAsync(final IContext c, List<IDravivoObject> objectsToDelete, boolean removeEvents) {
        if (c == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (objectsToDelete == null) {
            throw new IllegalArgumentException("List should not be null");
        }
        List<Future<Boolean>> futures = Lists.newArrayList();
        Iterable<DeleteAction> actions = (Iterable<DeleteAction>) (Iterable<?>) JavaConverters.asJavaIterable(DeleteAction.createDeleteActions(c, JavaConverters.asScalaBuffer(objectsToDelete).toList(), removeEvents, 0));
        for (DeleteAction action : actions) {
            Future<Boolean> future = executeAsync(action);
            futures.add(future);
        }
        return futures;        
    }

    @Override
    public boolean deleteWithoutEvents(final IContext c, List<IDravivoObject> objectsToDelete, boolean constrainsCheck) {
        if (c == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        Boolean result = true;
        Iterable<DeleteAction> actions = (Iterable<DeleteAction>) (Iterable<?>) JavaConverters.asJavaIterable(DeleteAction.createDeleteActions(c, JavaConverters.asScalaBuffer(objectsToDelete).toList(), constrainsCheck, 0));
        for (DeleteAction action : actions) {
            Boolean actionResult = actionManager().executeInTransactionSync(action, false);
            result = result & (actionResult == null ? false : actionResult.booleanValue());
        }
        return result;
    }

    public Object evaluateExpression(IContext context, Map<String, Object> variables, String expression) {
        // Parses the expression again on every call. The context must actually be a Context, or
        // the cast throws ClassCastException.
        return LanguageParser.parseMxExpression(cm(), expression).evaluate((Context) context, variables);
    }

    /**
     * Finds a user action by name with the action factory and runs it synchronously. An unknown
     * name throws DravivoRuntimeException inside the try, so callers receive it wrapped in a
     * CoreException.
     */
    @Deprecated
    public <R> R execute(final IContext c, final String action, final Object... actionArgs) throws CoreException {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (c == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        try {
            // getOrElse on the Scala Option runs the lambda only when no action was created, so
            // the throw happens only when the lookup fails.
            UserAction<R> userAction = (UserAction<R>) actionFactory().createUserAction(c, action, actionArgs, true).getOrElse(
            		() -> {throw new DravivoRuntimeException(String.format("Can not find user action with name '%s'", action));});
        	return actionManager().executeSync(userAction, true);
        } catch (MicroflowException mfe) {
        	throw mfe;
        } catch (Exception e) {
        	throw new CoreException(e);
        }
    }

    /**
     * Asynchronous form. It checks the action and its context, then returns the future from
     * executeAsync without waiting.
     */
    public <T extends CoreAction<R>, R> Future<R> execute(final T action) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        }
        return executeAsync(action);
    }

    /**
     * Any ICoreAction is accepted, but it is cast to CoreAction. An implementation that is not a
     * CoreAction fails with ClassCastException.
     */
    public <T extends ICoreAction<R>, R> R executeSync(T action) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        }
        return (R) actionManager().executeSync((CoreAction<R>) action, true);
    }

    /**
     * Fire-and-forget. The future goes to the action manager through addFuture instead of back to
     * the caller.
     */
    public <T extends CoreAction<R>, R> void executeVoid(final T action) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        }
        Future<R> future = executeAsync(action);
        actionManager().addFuture(future);
    }

    public int getActionQueueSize() {
        return actionManager().getActionQueueSize();
    }

    public int getActiveActionCount() {
        return actionManager().getActiveActionCount();
    }

    /**
     * Scans all sessions in order and returns the first non-system session whose user name matches
     * exactly, using case-sensitive String.equals. It returns null when none match.
     */
    public ISession getActiveSession(String username) {
        Collection<? extends ISession> sessions = getActiveSessions();
        for (ISession session : sessions) {
            if (!session.isSystemSession() && session.getUserName().equals(username)) {
                return session;
            }
        }
        return null;
    }

    public Collection<? extends ISession> getActiveSessions() {
        return cm().sessionManager().getSessions();
    }

    public Iterable<IDravivoObject> getAllDravivoObjects() {
        return cm().schemeManager().getAllDravivoObjects();
    }

    public long getCompletedActionCount() {
        return actionManager().getCompletedActionCount();
    }

    @Override
    public long getConcurrentUserCount(boolean activeOnly) {
        return cm().sessionManager().getConcurrentUserCount(activeOnly);
    }

    @Override
    public Configuration getConfiguration() {
        return runtime.getConfiguration();
    }

    public int getCurrentPoolSize() {
        return actionManager().getCurrentPoolSize();
    }

    /**
     * This and the next four methods reject a null metadata argument themselves, then return the
     * database name the connection bus reports for it.
     */
    public String getDatabaseChildColumnName(IMetaAssociation association) {
        if (association == null) {
            throw new IllegalArgumentException("IMetaAssociation should not be null");
        }
        return cm().connectionBus().getDatabaseChildColumnName(association);
    }

    public String getDatabaseColumnName(IMetaPrimitive attribute) {
        if (attribute == null) {
            throw new IllegalArgumentException("IMetaPrimitive should not be null");
        }
        return cm().connectionBus().getDatabaseColumnName(attribute);
    }

    public String getDatabaseParentColumnName(IMetaAssociation association) {
        if (association == null) {
            throw new IllegalArgumentException("IMetaAssociation should not be null");
        }
        return cm().connectionBus().getDatabaseParentColumnName(association);
    }

    public String getDatabaseTableName(IMetaObject object) {
        if (object == null) {
            throw new IllegalArgumentException("IMetaObject should not be null");
        }
        return cm().connectionBus().getDatabaseTableName(object);
    }

    public String getDatabaseTableName(IMetaAssociation association) {
        if (association == null) {
            throw new IllegalArgumentException("IMetaAssociation should not be null");
        }
        return cm().connectionBus().getDatabaseTableName(association);
    }

    public ILanguage getDefaultLanguage() {
        return runtime.getI18NModule().getDefaultLanguage(cm());
    }

    /**
     * The check is by type name through the entity hierarchy, so subtypes of System.FileDocument
     * pass. Here a mismatch throws DravivoRuntimeException. The matching store method throws
     * IllegalArgumentException for the same mismatch.
     */
    public InputStream getFileDocumentContent(IContext context, IDravivoObject fileDocument) {
        if (!isSubClassOf("System.FileDocument", fileDocument.getType())) {
            throw new DravivoRuntimeException("An instance of type '" + fileDocument.getType() + "' cannot be used to store a file document.");
        }
        return cm().fileDocumentProcessor().getFileDocument(context, fileDocument);
    }
    
    /**
     * Unlike getFileDocumentContent, this performs no type check before handing the image to the
     * processor.
     */
    public InputStream getImage(IContext context, final IDravivoObject image, boolean useThumbnail) {
        return cm().fileDocumentProcessor().getImage(context, image, useThumbnail);
    }

    /**
     * With no arguments, the overload without format arguments is chosen. Otherwise the arguments
     * are forwarded for substitution.
     */
    public String getInternationalizedString(IContext context, String key, Object... args) {
        if (args.length == 0) {
            return runtime.getI18NModule().getInternationalizedString(context, key);
        } else {
            return runtime.getI18NModule().getInternationalizedString(context, key, args);
        }
    }

    /**
     * Same branching as the context overload, but the language comes from a locale string.
     */
    public String getInternationalizedString(String locale, String key, Object... args) {
        if (args.length == 0) {
            return runtime.getI18NModule().getInternationalizedString(locale, key);
        } else {
            return runtime.getI18NModule().getInternationalizedString(locale, key, args);
        }
    }

    public int getLargestPoolSize() {
        return actionManager().getLargestPoolSize();
    }

    public Locale getLocale(IContext context) {
        return runtime.getI18NModule().retrieveLocale(context);
    }

    public Locale getLocale(String locale) {
        return runtime.getI18NModule().retrieveLocale(locale);
    }

    public int getMaximumNumberConcurrentUsers() {
        // Narrows the long count to int. Counts above Integer.MAX_VALUE wrap around, so 2147483648
        // would become -2147483648.
        return (int)getConcurrentUserCount(false);
    }

    @Override
    public IMetaAssociation getMetaAssociation(String associationName) {
        return cm().schemeManager().getMetaAssociation(associationName);
    }

    /**
     * Casts the scheme manager's iterable to the interface element type. getMetaObjects below does
     * the same.
     */
    public Iterable<IMetaAssociation> getMetaAssociations() {
    	return (Iterable<IMetaAssociation>) cm().schemeManager().getMetaAssociations();
    }

    @Override
    public IMetaObject getMetaObject(String entityName) {
        if (entityName == null) {
            throw new IllegalArgumentException("Meta object name should not be null");
        }
        return cm().schemeManager().getMetaObject(entityName);
    }

    public Iterable<IMetaObject> getMetaObjects() {
    	return (Iterable<IMetaObject>) cm().schemeManager().getMetaObjects();
    }

    /**
     * Expects a qualified attribute name. Null is rejected here, and any other name is passed on
     * to the scheme manager unchanged.
     */
    public IMetaPrimitive getMetaPrimitive(String attributeName) {
        if (attributeName == null) {
            throw new IllegalArgumentException("Qualified attribute name should not be null");
        }
        return cm().schemeManager().getMetaPrimitive(attributeName);
    }

    /**
     * Returns the key set of the map from the store as it is, without copying.
     */
    public Set<String> getMicroflowNames() {
        return cm().store().getMicroflows().keySet();
    }

    @Override
    public long getNamedUserCount() {
        // Opens a system session only for this count. try-with-resources closes it even if the
        // query throws.
        try (SystemSession system = SessionFactory.createSystemSession(cm())) {
            // With admin name "Admin", the built query reads COUNT(//System.User[IsAnonymous=
            // false()][Name!= 'Admin'][Active= true()]). It counts active, non-anonymous users
            // other than the configured admin.
            StringBuilder xpathQuery = new StringBuilder("COUNT(//System.User[IsAnonymous= false()][Name!= '");
            xpathQuery.append(getConfiguration().getAdminUserName());
            xpathQuery.append("'][");
            xpathQuery.append("Active");
            xpathQuery.append("= true()])");
            // The Long from the aggregate is unboxed to the long return type.
            return this.retrieveXPathQueryAggregate(system.createContext(), xpathQuery.toString());
        }
    }

    @Override
    public long getNumberConcurrentSessions() {
        long sessionsCount;
        // Without persistent sessions, the count is the size of the in-memory session cache. With
        // persistence, the System.Session records are counted by an XPath aggregate under a system
        // context.
        if(!getConfiguration().enablePersistentSessions()){
            sessionsCount = cm().sessionManager().getCachedSessions().size();
        } else {
            sessionsCount =  this.retrieveXPathQueryAggregate(this.createSystemContext(),
                    "COUNT(//System.Session)");
        }
        return sessionsCount;
    }

    @Override
    public IProfiler getProfiler() {
        // Null when no profiler is registered, or after unregisterProfiler.
        return profiler;
    }

    public int getScheduledActionCount() {
        return actionManager().getScheduledActionCount();
    }

    public Date getStartupDateTime() {
        return runtime.getStartupDateTime();
    }

    /**
     * Rejects both null and the empty string before asking the scheme manager for subtype names.
     */
    public List<String> getSubtypesOf(String parentName) {
        if (parentName == null || "".equals(parentName)) {
            throw new IllegalArgumentException("Object type should should not be null or empty");
        }
        return cm().schemeManager().getSubNames(parentName);
    }

    @Override
    public User getUser(IContext context, String name) {
        // Returns null instead of an empty Optional when no user with that name is found.
        return (User) User.findUser(cm(), context, name).orElse(null);
    }

    public String getXASId() {
        return runtime.getConfiguration().getXASId();
    }

    @Override
    public ILogNode getLogger(String name) {
        return runtime.getLogger(name);
    }

    @Override
    public Session initializeGuestSession() throws CoreException {
        // A null language is passed on to the guest-user factory.
        return initializeGuestSession(null);
    }

    public Session initializeGuestSession(ILanguage language) throws CoreException {
        // The session id is null, so the session manager receives no caller-chosen id for the
        // guest.
        return initializeSession(User.createGuestUser(cm(), language), null);
    }

    @Override
    public Session initializeSession(IUser user, String sessionId) throws CoreException {
        // The user must be a User, or the cast throws ClassCastException.
        return cm().sessionManager().initializeSession((User) user, sessionId);
    }

    /**
     * Creates a new object of the named entity through a CreateAction, run synchronously in a
     * transaction.
     */
    @Override
    public IDravivoObject instantiate(IContext context, String entityName) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (entityName == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }
        CreateAction action = new CreateAction((Context)context, entityName, cm().schemeManager());
        return actionManager().executeInTransactionSync(action, true);
    }

    /**
     * Same checks as instantiate, but it runs a CreateLocalAction that also carries
     * makeFromSystemObject.
     */
    public IDravivoObject instantiateLocal(IContext context, String entityName, boolean makeFromSystemObject) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (entityName == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }
        CreateLocalAction action = new CreateLocalAction((Context)context, entityName, cm().schemeManager(), makeFromSystemObject);
        return actionManager().executeInTransactionSync(action, true);
    }

    /**
     * Builds the same CreateAction as instantiate but submits it through executeAsync instead of
     * executeInTransactionSync.
     */
    public Future<IDravivoObject> instantiateAsync(IContext context, String entityName) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (entityName == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }
        CreateAction action = new CreateAction((Context)context, entityName, cm().schemeManager());
        return executeAsync(action);
    }

    public boolean isInDevelopment() {
        return runtime.getConfiguration().isInDevelopment();
    }

    /**
     * Compares by entity name. Neither argument is null-checked, so a null meta object throws
     * NullPointerException.
     */
    public boolean isSubClassOf(IMetaObject superType, IMetaObject type) {
        return cm().schemeManager().isSubClassOf(superType.getName(), type.getName());
    }

    public boolean isSubClassOf(String superType, short typeId) {
        if (superType == null) {
            throw new IllegalArgumentException("Super class should not be null");
        }
        // Boxing to Short picks the scheme manager overload that takes a type id rather than a
        // type name.
        return cm().schemeManager().isSubClassOf(superType, Short.valueOf(typeId));
    }

    @Override
    public boolean isSubClassOf(String superType, String type) {
        if (superType == null) {
            throw new IllegalArgumentException("Super class should not be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }
        return cm().schemeManager().isSubClassOf(superType, type);
    }

    /**
     * Only UserSession instances can be destroyed here. A null session or any other session type,
     * system sessions included, is rejected before the session manager is called.
     */
    public void logout(ISession session) {
        if (session == null) {
            throw new IllegalArgumentException("Session should not be null or empty");
        }
        if (!(session instanceof UserSession)) {
            throw new IllegalArgumentException("Session to logout should be a user session");
        }
        cm().sessionManager().destroy((UserSession)session);
    }

    public void registerLogSubscriber(LogSubscriber logSubscriber) {
        runtime.registerLogSubscriber(logSubscriber);
    }

    /**
     * Single slot: a second registration fails until unregisterProfiler clears the current
     * profiler.
     */
    public void registerProfiler(IProfiler profiler) throws DravivoException {
        if (this.profiler != null) {
            throw new DravivoException("Cannot register more than one performance profiler");
        }
        this.profiler = profiler;
    }

    public boolean removeScheduledFuture(RunnableScheduledFuture<?> future) {
        return actionManager().removeScheduledFuture(future);
    }

    /**
     * Passes the existing future, the action and the new delay to the action manager, and returns
     * the future it produces.
     */
    public <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> future, CoreAction<R> action, long delay, TimeUnit unit) {
        return actionManager().reschedule(future, action, delay, unit);
    }

    public Object resolveTokens(IContext context, String expression) {
        // The context must be a Context for the cast to succeed.
        return Tokens.resolveTokens(cm(), (Context)context, expression);
    }

    /**
     * Passes this core, no sort attribute and ascending order. The Scala result is copied into a
     * new ArrayList, so the caller gets a mutable Java list.
     */
    public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject startObject, String path) {
        RetrieveByPathAction action = new RetrieveByPathAction(this, (Context)context, startObject, path, Option.empty(), false);
        return new ArrayList<>(JavaConverters.asJavaCollection((scala.collection.Iterable<IDravivoObject>)actionManager().executeSync(action, false)));
    }

    public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject startObject, String path, String sortAttribute, boolean descending) {
        // Option.apply maps a null sortAttribute to None, so null behaves like the unsorted
        // overloads.
        RetrieveByPathAction action = new RetrieveByPathAction(this, (Context)context, startObject, path, Option.apply(sortAttribute), descending);
        return new ArrayList<>(JavaConverters.asJavaCollection((scala.collection.Iterable<IDravivoObject>)actionManager().executeSync(action, false)));
    }

    /**
     * Sort direction without a sort attribute. The attribute option stays empty.
     */
    public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject startObject, String path, boolean descending) {
        RetrieveByPathAction action = new RetrieveByPathAction(this, (Context)context, startObject, path, Option.empty(), descending);
        return new ArrayList<>(JavaConverters.asJavaCollection((scala.collection.Iterable<IDravivoObject>)actionManager().executeSync(action, false)));
    }
    
    /**
     * Loads a single object by identifier through a RetrieveIdAction and casts the result to
     * IDravivoObject.
     */
    @Override
    public IDravivoObject retrieveId(IContext context, IDravivoIdentifier id) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (id == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }
        return (IDravivoObject) actionManager().executeSync(new RetrieveIdAction(cm(), (Context)context, id), true);
    }

    /**
     * Same action and checks as retrieveId, submitted asynchronously.
     */
    public Future<IDravivoObject> retrieveIdAsync(IContext context, IDravivoIdentifier id) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (id == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }
        return executeAsync(new RetrieveIdAction(cm(), (Context)context, id));
    }

    /**
     * Offset and limit go to the action unchanged. The short overloads pass -1 for both.
     */
    @Override
    public DataTable retrieveOQLDataTable(IContext context, String oqlQuery, int offset, int limit) {
        if (context == null) {
            throw new IllegalArgumentException("Context isn't set");
        }
        if (oqlQuery == null) {
            throw new IllegalArgumentException("oqlQuery should be != null");
        }
        return (DataTable)actionManager().executeSync(new RetrieveOQLDataTableAction((Context)context, oqlQuery, offset, limit), true);
    }

    @Override
    public DataTable retrieveOQLDataTable(IContext context, IGetRequest request) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (request == null) {
            throw new IllegalArgumentException("Request should not be null");
        }
        // The request must actually be a GetRequest, or the cast throws ClassCastException.
        return (DataTable)actionManager().executeSync(new RetrieveOQLDataTableAction((Context)context, (GetRequest) request), true);
    }

    @Override
    public DataTable retrieveOQLDataTable(IContext context, String oqlQuery) {
        // Passes -1 for both offset and limit, so it shares the checks of the paged overload.
        return retrieveOQLDataTable(context, oqlQuery, -1, -1);
    }

    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery) {
        return retrieveOQLDataTableAsync(context, oqlQuery, -1, -1);
    }

    /**
     * Asynchronous form of the request overload. The GetRequest cast rule is the same.
     */
    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, IGetRequest request) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (request == null) {
            throw new IllegalArgumentException("request should not be null");
        }
        return executeAsync(new RetrieveOQLDataTableAction((Context)context, (GetRequest) request));
    }

    /**
     * Asynchronous form of the paged OQL retrieval. It is also the target of the two-argument
     * async overload above.
     */
    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery, int offset, int limit) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (oqlQuery == null) {
            throw new IllegalArgumentException("Oql query should not be null");
        }
        return executeAsync(new RetrieveOQLDataTableAction((Context)context, oqlQuery, offset, limit));
    }

    /**
     * Unlike the Long and Double variants, this performs no argument checks before building the
     * action.
     */
    public BigDecimal retrieveXPathQueryAggregateDecimal(IContext context, String xpathQuery) {
        return (BigDecimal) actionManager().executeSync(new RetrieveXPathAggregateActionDecimal(context, xpathQuery, cm().connectionBus()), true);        
    }

    /**
     * Depth 0 is the default for this overload.
     */
    public List<IDravivoObject> retrieveXPathQuery(IContext context, String xPathConstraint, int amount, int offset, java.util.Map<String, String> sort) {
        return retrieveXPathQuery(context, xPathConstraint, amount, offset, sort, 0);
    }

    @Override
    public List<IDravivoObject> retrieveXPathQuery(IContext context, String xPathConstraint) {
        // Passes -1 for both amount and offset. The empty LinkedHashMap means no sort keys and
        // depth 0.
        return retrieveXPathQuery(context, xPathConstraint, -1, -1, new LinkedHashMap<>(), 0);
    }

    /**
     * Every other retrieveXPathQuery overload funnels into this method. A negative depth is
     * rejected, and zero is allowed.
     */
    public List<IDravivoObject> retrieveXPathQuery(IContext context, String xPathConstraint, int amount, int offset, java.util.Map<String, String> sort, int depth) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (xPathConstraint == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (sort == null) {
            throw new IllegalArgumentException("Sort expression should not be null");
        }
        if (depth < 0) {
            throw new IllegalArgumentException("Depth should be greater than or equal to 0");
        }
        // Builds the action with an empty map in the slot after the constraint and 0 as the last
        // argument.
        final RetrieveXPathAction action = new RetrieveXPathAction((Context)context, xPathConstraint, Collections.emptyMap(), amount, offset, sort, depth, 0);
        return (java.util.List<IDravivoObject>) actionManager().executeSync(action, true);
    }

    /**
     * distinct defaults to false.
     */
    public Long retrieveXPathQueryAggregateSchema(IContext context, String xpathQuery, IRetrievalSchema schema) {
        return retrieveXPathQueryAggregateSchema(context, xpathQuery, schema, false);
    }

    public Long retrieveXPathQueryAggregateSchema(IContext context, String xpathQuery, IRetrievalSchema schema, boolean distinct) {
        // Preconditions.checkArgument throws IllegalArgumentException with the given message.
        // Callers see the same exception type as with the hand-written checks elsewhere.
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xpathQuery != null, "XPath query should not be null");
        Preconditions.checkArgument(schema != null, "Retrieval schema should not be null");
        return (Long) actionManager().executeSync(new RetrieveXPathAggregateSchemaAction((Context)context, xpathQuery, schema, distinct), true);
    }

    public Double retrieveXPathQueryAggregateDouble(IContext context, String xPathQuery) {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xPathQuery != null, "XPath query should not be null");
        // Built like the Long and Decimal variants, but the result is cast to Double.
        RetrieveXPathAggregateActionDouble action = new RetrieveXPathAggregateActionDouble(context, xPathQuery, cm().connectionBus());
        return (Double) actionManager().executeSync(action, true);        
    }
    
    public Future<Double> retrieveXPathQueryAggregateAsyncDouble(IContext context, String xPathQuery) {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xPathQuery != null, "XPath query should not be null");
        RetrieveXPathAggregateActionDouble action = new RetrieveXPathAggregateActionDouble(context, xPathQuery, cm().connectionBus());
        return executeAsync(action);        
    }

    /**
     * getNamedUserCount and getNumberConcurrentSessions use this Long variant for their counts.
     */
    @Override
    public Long retrieveXPathQueryAggregate(IContext context, String xPathQuery) {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xPathQuery != null, "XPath query should not be null");
        RetrieveXPathAggregateActionLong action = new RetrieveXPathAggregateActionLong(context, xPathQuery, cm().connectionBus());
        return (Long) actionManager().executeSync(action, true);
    }
    
    public Future<Long> retrieveXPathQueryAggregateAsync(IContext context, String xPathQuery) {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xPathQuery != null, "XPath query should not be null");
        RetrieveXPathAggregateActionLong action = new RetrieveXPathAggregateActionLong(context, xPathQuery, cm().connectionBus());
        // Unlike the other async submissions, this passes true as an extra action argument to
        // executeAsync.
        return executeAsync(action, true);
    }

    /**
     * Same checks and action as the synchronous retrieveXPathQuery, but it returns the future
     * without waiting.
     */
    public Future<List<IDravivoObject>> retrieveXPathQueryAsync(IContext context, String xPathConstraint, int amount, int offset, java.util.Map<String, String> sort, int depth) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (xPathConstraint == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (sort == null) {
            throw new IllegalArgumentException("Sort expression should not be null");
        }
        if (depth < 0) {
            throw new IllegalArgumentException("Depth should be greater than or equal to 0");
        }
        final RetrieveXPathAction action = new RetrieveXPathAction((Context)context, xPathConstraint, Collections.emptyMap(), amount, offset, sort, depth, 0);
        return executeAsync(action);
    }

    /**
     * The schema must be a RetrievalSchema, or the cast throws ClassCastException. amendObject and
     * preventDuplicates are passed to the action unchanged.
     */
    public List<IDravivoObject> retrieveXPathSchema(IContext context, String xpathQuery, IRetrievalSchema schema, boolean amendObject, boolean preventDuplicates) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (xpathQuery == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (schema == null) {
            throw new IllegalArgumentException("Retrieval schema should not be null");
        }
        return (java.util.List<IDravivoObject>) actionManager().executeSync(new RetrieveXPathSchemaAction((Context)context, xpathQuery, Collections.emptyMap(), (RetrievalSchema)schema, amendObject, preventDuplicates), true);
    }

    /**
     * The second parameter, named context, is the object to roll back. The action runs
     * synchronously inside a transaction.
     */
    public IDravivoObject rollback(IContext c, IDravivoObject context) {
        final RollbackAction action = createRollbackAction((Context)c, context);
        return actionManager().executeInTransactionSync(action, true);
    }
    
    /**
     * Builds the same rollback action, but submits it asynchronously.
     */
    public Future<IDravivoObject> rollbackAsync(IContext c, IDravivoObject context) {
        final RollbackAction action = createRollbackAction((Context)c, context);
        return executeAsync(action);
    }

    /**
     * Shared by rollback and rollbackAsync, so both validate their arguments and prepare the
     * context the same way before anything is submitted.
     */
    private RollbackAction createRollbackAction(final Context c, IDravivoObject context) {
        if (c == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("Object should not be null");
        }
        // Changes the caller's Context by setting its current identifier to the object's id. Later
        // use of the same context sees this id.
        c.setCurrentIdentifier(context.getId());
        // The rolled-back object is the only event object attached to the action.
        java.util.List<IDravivoObject> eventObjects = new java.util.ArrayList<IDravivoObject>();
        eventObjects.add(context);
        RollbackAction action = new RollbackAction(c, context, this);
        action.setEventObjects(eventObjects);
        return action;
    }

    /**
     * Forwards actionName both as the action to run and in the third position, with an empty
     * string and null in the last two.
     */
    public <R> RunnableScheduledFuture<?> schedule(String actionName, Date firstExecution) {
        return actionManager().schedule(actionName, firstExecution, actionName, "", null);
    }

    /**
     * One-shot delayed run. A delay of 0 is allowed. Unlike the fixed-rate methods, the action's
     * context is not checked.
     */
    public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, long interval, TimeUnit unit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (interval < 0) {
            throw new IllegalArgumentException("Delay should be larger than or equal to zero");
        }
        if (unit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        }
        return actionManager().schedule(action, interval, unit);
    }

    /**
     * The period must be at least 1 in the given unit, so 0 is rejected. The first run is given as
     * an absolute date.
     */
    public <R> void scheduleAtFixedRate(CoreAction<R> action, Date initialExecutionTime, long interval, TimeUnit unit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        }
        if (initialExecutionTime == null) {
            throw new IllegalArgumentException("First run date should not be null");
        }
        if (interval < 1) {
            throw new IllegalArgumentException("Period should be larger than zero");
        }
        if (unit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        }
        actionManager().scheduleAtFixedRate(action, initialExecutionTime, interval, unit);
    }

    /**
     * A relative initial delay of 0 is allowed, but the period must still be at least 1.
     */
    public <R> void scheduleAtFixedRate(CoreAction<R> action, long initialDelay, long interval, TimeUnit unit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        }
        if (initialDelay < 0) {
            throw new IllegalArgumentException("Initial delay should be larger than or equal to zero");
        }
        if (interval < 1) {
            throw new IllegalArgumentException("Period should be larger than zero");
        }
        if (unit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        }
        actionManager().scheduleAtFixedRate(action, initialDelay, interval, unit);
    }

    /**
     * Name-based fixed-rate scheduling. group and name are forwarded, and a trailing null follows
     * them.
     */
    public <R> void scheduleAtFixedRate(String actionName, Date firstExecution, long interval, TimeUnit unit, String group, String name) {
        if (actionName == null) {
            throw new IllegalArgumentException("Action name should not be null");
        }
        if (firstExecution == null) {
            throw new IllegalArgumentException("First run should not be null");
        }
        if (interval < 1) {
            throw new IllegalArgumentException("Period should be larger than zero");
        }
        if (unit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        }
        actionManager().scheduleAtFixedRate(actionName, firstExecution, interval, unit, group, name, null);
    }

    /**
     * Checks the type by name through the entity hierarchy and throws IllegalArgumentException on
     * a mismatch, then streams the content to the file document processor.
     */
    public void storeFileDocumentContent(IContext context, IDravivoObject fileDocument, InputStream fileDocumentContent) {
        if (!isSubClassOf("System.FileDocument", fileDocument.getType())) {
            throw new IllegalArgumentException("An instance of type '" + fileDocument.getType() + "' cannot be used to store a file document.");
        }
        cm().fileDocumentProcessor().storeFileDocument(context, fileDocument, fileDocumentContent);
    }

    /**
     * Uses the meta object's own file-document flag instead of a name-based hierarchy check.
     */
    public void storeFileDocumentContent(IContext context, IDravivoObject fileMxObject, String filename, InputStream input) {
        if (!fileMxObject.getMetaObject().isFileDocument())
            throw new IllegalArgumentException("An instance of type '" + fileMxObject.getType() + "' cannot be used to store a file document.");
        // Sets Name before the content is stored, so the name is already set even if storing the
        // stream then fails.
        fileMxObject.setValue(context, "Name", filename);
        cm().fileDocumentProcessor().storeFileDocument(context, fileMxObject, input);
    }

    /**
     * No type check here. Width and height go to the processor together with the stream.
     */
    public void storeImageDocumentContent(IContext context, IDravivoObject image, InputStream file, int width, int height) {
        cm().fileDocumentProcessor().storeImage(context, image, file, width, height);
    }

    /**
     * Clearing the slot lets registerProfiler accept a new profiler.
     */
    public void unregisterProfiler() {
        this.profiler = null;
    }

    /**
     * Reaches the connector through the main component's runtime() rather than through the runtime
     * field.
     */
    public void addRequestHandler(String path, RequestHandler requestHandler) {
        cm().runtime().getConnector().addRequestHandler(path, requestHandler);
    }

    /**
     * Reads the project id from the main component's project store.
     */
    public UUID getProjectId() {
        return cm().projectStore().getProject().getId();
    }

    public String getModelVersion() {
        return cm().projectStore().getProject().getModelVersion();
    }

    /**
     * The action manager returns a Scala future. FutureConverters.toJava turns it into a
     * CompletionStage, and the cast to Future depends on that stage also implementing Future.
     * actionArgs are forwarded to the action manager unchanged.
     */
    protected <T extends CoreAction<R>, R> Future<R> executeAsync(final T action, final Object... actionArgs) {
        return (Future<R>) FutureConverters.toJava(actionManager().execute(action, actionArgs));
    }
}
