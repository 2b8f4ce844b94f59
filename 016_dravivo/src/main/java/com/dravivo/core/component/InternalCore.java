/*
 * Exposes the runtime's core operations as one facade. Nearly every method checks its arguments,
 * builds an action through the main component's action factory, and runs it on the action manager,
 * either inline (executeSync, executeInTransactionSync) or as a Future (execute). The component
 * framework must inject the runtime through setRuntime before any other call, because every
 * delegation reads that field. The commit path is the most involved: it works out which objects
 * are auto-committed, snapshots the batch, runs every commit action in one transaction, and on an
 * abort or exception rolls back and writes the snapshots back onto the live objects. The only
 * mutable state held here is the runtime reference and at most one registered profiler.
 */
package com.dravivo.core.component;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.action.Context;
import com.dravivo.core.action.user.AutoCommitUtil;
import com.dravivo.core.action.user.ChangeAction;
import com.dravivo.core.action.user.CommitAction;
import com.dravivo.core.action.user.DeleteAction;
import com.dravivo.core.action.user.RetrieveXPathAction;
import com.dravivo.core.actionmanagement.BackgroundJobInfo;
import com.dravivo.core.conf.Tokens;
import com.dravivo.core.connectionbus.data.DataTable;
import com.dravivo.core.connectionbus.requests.MetaAssociationSchema;
import com.dravivo.core.connectionbus.requests.RetrievalSchema;
import com.dravivo.core.connectionbus.requests.types.GetRequest;
import com.dravivo.core.connectionbus.requests.types.OQLTextGetRequest;
import com.dravivo.core.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.core.objectmanagement.DravivoIdentifier;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.core.objectmanagement.DravivoObjectMember;
import com.dravivo.core.objectmanagement.member.DravivoHashStringImpl;
import com.dravivo.core.session.Session;
import com.dravivo.core.session.SessionFactory;
import com.dravivo.core.session.SystemSession;
import com.dravivo.core.session.User;
import com.dravivo.core.session.UserSession;
import com.dravivo.core.util.DataType;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.ICore;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.objectmanagement.member.DravivoAutoNumber;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.languages.LanguageParser;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * Published under both the concrete class and the ICore interface, so a consumer can bind to
 * either type and get this same component.
 */
@Component(provide = {InternalCore.class, ICore.class})
public class InternalCore implements ICore {
    // Set once by setRuntime and read by every delegating method, directly or through cm(). A call
    // made before injection fails with a NullPointerException.
    private MxRuntime runtime;
    // Holds at most one profiler. registerProfiler refuses a second one while this is non-null,
    // unregisterProfiler clears it, and getProfiler returns null when none is registered.
    private IProfiler profiler;

    // Called by the component framework to inject the runtime that every method here delegates to.
    @Reference
    public void setRuntime(MxRuntime runtime) {
        this.runtime = runtime;
    }

    // Resolved on every call rather than cached, so each operation uses whatever main component
    // the runtime holds at that moment. The action factory, action manager, session manager,
    // scheme manager, connection bus and store are all reached through it.
    private LocalComponent cm() {
        return runtime.getMainComponent();
    }

    // Registers the listener with the action manager. The generic bound ties each listener to one
    // CoreAction subtype.
    public <T extends CoreAction<?>> void addListener(ActionListener<T> listener) {
        cm().actionManager().register(listener);
    }

    // Registers the class itself, not an instance, in the action registry.
    public void addUserAction(Class<? extends UserAction<?>> userAction) {
        cm().actionRegistry().registerUserAction(userAction);
    }

    @Override
    public boolean authenticate(IContext context, IUser user, String clientpwd) throws CoreException {
        // The context is cast to the concrete Context, so only contexts of this runtime's own type
        // are accepted. The boolean comes straight from the authenticate action, which runs
        // synchronously.
        return cm().actionManager().executeSync(cm().actionFactory().createAuthenticateAction((Context) context, user, clientpwd), true);
    }

    @Override
    public void buildException(StringBuilder builder, Throwable exception) {
        // Appends a rendering of the exception into the caller's builder through the shared
        // Exceptions helper. Nothing is returned.
        Exceptions.buildException(builder, exception);
    }

    // The context and the changes map are checked before the change action is built, so neither
    // reaches the action as null. The object itself is not checked here.
    public boolean change(IContext context, IDravivoObject obj, Map<String, String> changes) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (changes == null) {
            throw new IllegalArgumentException("Changes should not be null");
        }
        return cm().actionManager().executeSync(cm().actionFactory().createChangeAction(cm(), (Context) context, obj, changes), true);
    }

    // Same validation as change, but the action is handed to the action manager's execute and its
    // Future is returned instead of a boolean.
    public Future<Boolean> changeAsync(IContext context, IDravivoObject mendixobject, Map<String, String> changes) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (changes == null) {
            throw new IllegalArgumentException("Changes should not be null");
        }
        ChangeAction action = cm().actionFactory().createChangeAction(cm(), (Context) context, mendixobject, changes);
        return cm().actionManager().execute(action);
    }

    @Override
    public IDravivoObject commit(IContext context, IDravivoObject obj) throws CoreException {
        // Delegates with outOfOrderExceptionBehaviour 0. That is the default every overload in
        // this class uses when none is given, and this path fires events.
        return commit(context, obj, 0);
    }

    @Override
    public List<IDravivoObject> commit(IContext context, List<IDravivoObject> objsToCommit) {
        return commit(context, objsToCommit, 0);
    }

    // Wraps the object in a one-element list and unwraps the first result. An aborted commit
    // returns an empty list, and so does a result filtered down to nothing, so in those cases this
    // returns null rather than the object.
    public IDravivoObject commit(IContext context, IDravivoObject obj, int outOfOrderExceptionBehaviour) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        List<IDravivoObject> objs = new ArrayList<IDravivoObject>();
        objs.add(obj);
        List<IDravivoObject> result = commit(context, objs, outOfOrderExceptionBehaviour);
        if (result != null && result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    // Wraps the whole synchronous list commit in one anonymous CoreAction. The result is a
    // single-element list holding one Future for the entire batch, not one per object.
    public List<Future<List<IDravivoObject>>> commitAsync(final IContext context, final List<IDravivoObject> objsToCommit) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        CoreAction<List<IDravivoObject>> action = new CoreAction<List<IDravivoObject>>(context) {
            @Override
            public List<IDravivoObject> execute() {
                // Runs the event-firing list commit with the action's own context when the action
                // manager executes it.
                return commit(getContext(), objsToCommit);
            }
        };
        return Collections.singletonList(cm().actionManager().execute(action));
    }

    // Fixes fireEvents to true. The commitWithoutEvents overloads reach the same private commit
    // with false.
    public List<IDravivoObject> commit(IContext context, List<IDravivoObject> objsToCommit, int outOfOrderExceptionBehaviour) {
        return commit(context, objsToCommit, outOfOrderExceptionBehaviour, true);
    }

    // Copies the Java list into an immutable Scala list for AutoCommitUtil. asScalaBuffer gives a
    // wrapper and toList turns it into a standalone immutable list.
    private static <A> scala.collection.immutable.List<A> asScala(List<A> l) {
        return JavaConversions.asScalaBuffer(l).toList();
    }

    // Returns a Java view over the Scala set, not a copy. It is only read here, by removeAll.
    private static <A> Set<A> asJava(scala.collection.Set<A> s) {
        return scala.collection.JavaConversions.setAsJavaSet(s);
    }

    // Returns a Java list view over the Scala sequence, which the private commit passes straight
    // to delete.
    private static <A> List<A> asJava(Seq<A> seq) {
        return JavaConversions.seqAsJavaList(seq);
    }

    // Pairs each object in a commit batch with the clone taken before the commit, grouped by
    // identifier. A lookup matches by reference inside the identifier's bucket, so two distinct
    // instances that share an id each keep their own snapshot.
    private static class OriginalMapper {
        static class OriginalMapping {
            private final IDravivoObject object;
            /**
             * Package-visible so that get can read the snapshot directly once a reference match is
             * found.
             */
            final IDravivoObject originalState;

            OriginalMapping(IDravivoObject o, IDravivoObject c) {
                this.object = o;
                this.originalState = c;
            }

            /**
             * Reference identity, not equals. An equal but distinct instance does not match, which
             * keeps same-id instances apart.
             */
            boolean matches(IDravivoObject o) {
                return o == object;
            }

            IDravivoIdentifier getId() {
                return object.getId();
            }
        }
        /**
         * A list per identifier because groupingBy collects every mapping whose object has that
         * id.
         */
        private final Map<IDravivoIdentifier, List<OriginalMapping>> mapping;

        OriginalMapper(Map<IDravivoIdentifier, List<OriginalMapping>> mapping) {
            this.mapping = mapping;
        }

        /**
         * Finds the identifier's bucket, then the first mapping whose object is this exact
         * instance. For example, with instances A and B both of id 5, the bucket is [A→A', B→B'],
         * and get(B) skips A and returns B'. It returns null when the id is absent or no instance
         * matches.
         */
        IDravivoObject get(IDravivoObject o) {
            List<OriginalMapping> candidates = mapping.get(o.getId());
            if (candidates != null) {
                return candidates.stream()
                        .filter(m -> m.matches(o))
                        .findFirst()
                        .map(m -> m.originalState).orElse(null);
            }
            return null;
        }
    }

    // Writes each object's pre-commit snapshot back onto the live instance, then stores the
    // instance again in the context's internal state. Members are read and written through a sudo
    // clone of the context, not the caller's context. Every object in the list must have a
    // snapshot from the same cloneObjectsToMap call; otherwise original is null and
    // original.getState() throws.
    private static void undoCommit(Context context, List<IDravivoObject> objsToCommit, OriginalMapper originals) {
        Context sudoContext = context.createSudoClone();
        objsToCommit.forEach(o -> {
            DravivoObject original = (DravivoObject) originals.get(o);
            DravivoObject object = (DravivoObject) o;
            // Reset state and copy original values back
            object.setState(original.getState());
            // Only non-virtual members are restored. Virtual members keep whatever value the
            // failed commit left, and each member is matched to the snapshot's member of the same
            // name.
            object.getMembers(sudoContext).forEach((name, member) -> {
                if (!member.isVirtual()) {
                    DravivoObjectMember<?> originalMember = original.getMember(sudoContext, name);
                    // Hashed-string members are restored through their hash-specific setters. The
                    // initial hash, the value state and the member state are copied first, and
                    // then setHash receives the snapshot's current value as a String.
                    if (member instanceof DravivoHashStringImpl) {
                        DravivoHashStringImpl hm = (DravivoHashStringImpl) member;
                        hm.setInitialHash((String) originalMember.getOriginalValue(sudoContext));
                        hm.setMemberValueState(originalMember.getMemberValueState(sudoContext));
                        hm.setState(originalMember.getState());
                        hm.setHash(sudoContext, (String) originalMember.getValue(sudoContext));
                    } else {
                        // Unchecked cast so that the Object-typed setters accept whatever the
                        // snapshot member holds. It relies on the live object and its clone having
                        // members of the same type under each name.
                        DravivoObjectMember<Object> typedMember = (DravivoObjectMember<Object>) member;
                        typedMember.setInitialValue(originalMember.getOriginalValue(sudoContext));
                        typedMember.setMemberValueState(originalMember.getMemberValueState(sudoContext));
                        typedMember.setState(originalMember.getState());
                        // Autonumber values are not restored
                        if (!(member instanceof DravivoAutoNumber)) {
                            typedMember.setValue(sudoContext, originalMember.getValue(sudoContext), false);
                        }
                    }
                }
            });
            // Stored through the caller's context, not the sudo clone, after all members of this
            // object have been reset.
            context.internalState().store(object);
        });
    }

    // Clones every object in the batch and groups the pairs by id. For example, [A(id 1), B(id 2),
    // C(id 1)] gives {1: [A→A', C→C'], 2: [B→B']}. It runs before the transaction starts, so a
    // CloneNotSupportedException, wrapped in a RuntimeException, aborts the commit before any
    // action runs or any rollback is needed.
    private static OriginalMapper cloneObjectsToMap(List<IDravivoObject> objsToCommit) {
        return new OriginalMapper(objsToCommit.stream().map(o -> {
            try {
                return new OriginalMapper.OriginalMapping(o, (IDravivoObject) o.clone());
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.groupingBy(OriginalMapper.OriginalMapping::getId)));
    }

    // Shared body of every commit overload. It computes the auto-commit set, snapshots the batch,
    // then runs the factory's commit actions one by one inside one transaction. Results are
    // gathered in action order, obsolete auto-commit entries are deleted, auto-committed objects
    // are dropped from the result, and the rest are marked committed. An abort or exception rolls
    // back and restores the objects.
    private List<IDravivoObject> commit(IContext context, List<IDravivoObject> objsToCommit, int outOfOrderExceptionBehaviour, boolean fireEvents) {
        if (context == null) {
            throw new IllegalArgumentException("Context isn't set");
        }
        // A non-null empty list returns a fresh mutable list at once, before any auto-commit
        // analysis, cloning or transaction.
        if (objsToCommit != null && objsToCommit.size() == 0) {
            return Lists.newArrayList();
        }

        List<IDravivoObject> objectsToReturn = Lists.newArrayList();

        // Computed from the batch together with everything the context's internal state currently
        // holds. The set is later subtracted from the returned list, and on abort its auto-commit
        // entries are removed again.
        scala.collection.immutable.Set<IDravivoObject> objectsToBeAutoCommitted =
                AutoCommitUtil.determineToBeAutoCommittedObjects((Context) context, asScala(objsToCommit), ((Context) context).internalState().retrieve());
        // Loaded once and used twice: when the commit actions are built and when the obsolete
        // auto-commit entries are worked out afterwards.
        AutoCommitUtil.AutoCommitEntryMapper wrapper = AutoCommitUtil.loadAutoCommitEntryWrapper((Context) context);

        // Stash original contents of objects in case we have to rollback
        OriginalMapper originals = cloneObjectsToMap(objsToCommit);

        // Everything from here to endTransaction runs in this one transaction: every commit
        // action, the deletion of obsolete auto-commit entries and markAsCommitted. endTransaction
        // is reached only when all of them succeed.
        context.startTransaction();
        try {
            // The factory may split the batch into several actions. outOfOrderExceptionBehaviour,
            // the auto-commit set and the wrapper pass through unchanged.
            List<CommitAction> actions = cm().actionFactory().createCommitActions((Context) context, objsToCommit, outOfOrderExceptionBehaviour, objectsToBeAutoCommitted, wrapper);
    
            for (CommitAction action : actions) {
                // Events fire only when the caller asked for them and this action has event
                // objects. An action with none runs with false even in an event-firing commit.
                boolean fireEventsForThisAction = fireEvents && action.getEventObjects().size() > 0;
                // The boolean passed here is the fire-events flag; commitWithoutEvents and
                // deleteWithoutEvents reach this same call with false.
                Collection<IDravivoObject> result = (Collection<IDravivoObject>) cm().actionManager().executeInTransactionSync(action, fireEventsForThisAction);
                if (result == null) {
                    // A null result aborts the whole commit and restores the objects
                    context.rollbackTransAction();
                    undoCommit((Context) context, objsToCommit, originals);
                    ((Context) context).internalState().removeAutoCommitEntries(context.createSudoClone(), objectsToBeAutoCommitted.toList());
                    // The abort path returns the immutable Collections.emptyList, unlike the
                    // mutable list returned for empty input. Earlier actions' results are
                    // discarded, and the objects have already been restored from their snapshots.
                    return Collections.emptyList();
                }
                // Results are appended in action order, so the returned list follows the order in
                // which the factory arranged the actions.
                objectsToReturn.addAll(result);    
            }

            // Runs only after every action succeeded. The wrapper and the committed objects decide
            // which auto-commit entries are now obsolete, and they are deleted through a sudo
            // clone inside the same transaction.
            List<IDravivoObject> autoCommitEntriesToBeDeleted = asJava(AutoCommitUtil.determineAutoCommitEntriesToBeDeleted(wrapper, asScala(objectsToReturn)));
            delete(context.createSudoClone(), autoCommitEntriesToBeDeleted);

            // Auto-committed objects must not show up in the returned list.
            List<IDravivoObject> objectsToReturnFiltered = new ArrayList<>(objectsToReturn);
            // removeAll drops every element equal to a member of the auto-commit set, duplicates
            // included. For example, results [A, B, X] with X auto-committed become [A, B].
            objectsToReturnFiltered.removeAll(asJava(objectsToBeAutoCommitted));
            ((Context) context).markAsCommitted(objectsToReturnFiltered);
            // Called only after markAsCommitted, so the objects are marked before the transaction
            // ends.
            context.endTransaction();
    
            return objectsToReturnFiltered; 
        } catch (Exception e) {
            context.rollbackTransAction();
            undoCommit((Context) context, objsToCommit, originals);
            ((Context) context).internalState().removeAutoCommitEntries(context.createSudoClone(), objectsToBeAutoCommitted.toList());
            throw e;
        }
    }

    // Single-object entry without events, using the default outOfOrderExceptionBehaviour of 0.
    public IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object) {
        return commitWithoutEvents(context, object, 0);
    }

    // Same wrap-and-unwrap as the single-object commit. An aborted or empty result gives null, but
    // here no action fires events.
    public IDravivoObject commitWithoutEvents(IContext context, IDravivoObject object, int outOfOrderExceptionBehavior) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        List<IDravivoObject> toCommit = new ArrayList<IDravivoObject>();
        toCommit.add(object);
        List<IDravivoObject> result = commitWithoutEvents(context, toCommit, outOfOrderExceptionBehavior);
        if (result != null && result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    @Override
    public List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> objsToCommit) {
        return commitWithoutEvents(context, objsToCommit, 0);
    }

    // Reaches the shared commit with fireEvents false, so no action fires events whatever its
    // event objects. Snapshot, rollback and auto-commit handling are the same as in commit.
    public List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> objsToCommit, int outOfOrderExceptionBehaviour) {
        return commit(context, objsToCommit, outOfOrderExceptionBehaviour, false);
    }

    // Builds the data type against the main component from its type name. The next overload also
    // gives it a value string.
    public IDataType createDataType(String type) {
        return new DataType(cm(), type);
    }

    public IDataType createDataType(String type, String value) {
        return new DataType(cm(), type, value);
    }

    // Identifiers are bound to the main component, from either a long or, in the next overload, a
    // String.
    @Override
    public IDravivoIdentifier createDravivoIdentifier(long id) {
        return new DravivoIdentifier(cm(), id);
    }

    public IDravivoIdentifier createDravivoIdentifier(String id) {
        return new DravivoIdentifier(cm(), id);
    }

    // Schema and request factories delegate to the connection bus, so the objects they return are
    // tied to it.
    public MetaAssociationSchema createMetaAssociationSchema(String associationName, RetrievalSchema sourceSchema) {
        return cm().connectionBus().createMetaAssociationSchema(associationName, sourceSchema);
    }

    @Override
    public OQLTextGetRequest createOQLTextGetRequest() {
        return cm().connectionBus().createOQLTextGetRequest();
    }

    @Override
    public RetrievalSchema createRetrievalSchema() {
        return cm().connectionBus().createRetrievalSchema();
    }

    // Returns the concrete Context from the session manager, which the ICore signature allows as a
    // covariant return.
    @Override
    public Context createSystemContext() {
        return cm().sessionManager().createSystemContext();
    }

    // The session manager's checked CoreException is rewrapped in the unchecked
    // DravivoRuntimeException, so callers need not declare it.
    public ISession getSessionById(UUID sessionId) {
        try {
            return cm().sessionManager().getSessionById(sessionId);
        } catch (CoreException e) {
            throw new DravivoRuntimeException(e);
        }
    }

    @Override
    public XPathTextGetRequest createXPathTextGetRequest() {
        return cm().connectionBus().createXPathTextGetRequest();
    }

    // Varargs entry that uses the default outOfOrderExceptionBehaviour of 0.
    @Override
    public boolean delete(IContext context, IDravivoObject... mendixobjects) {
        return delete(context, 0, mendixobjects);
    }

    // Security is checked for every object before any delete action is created or run. Each action
    // then runs in its own executeInTransactionSync call with events on.
    @Override
    public boolean delete(IContext context, int outOfOrderExceptionBehaviour, IDravivoObject... mendixobjects) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        for (IDravivoObject object : mendixobjects) {
            DeleteAction.validateSecurity(cm(), context, object);
        }
        Boolean result = true;
        List<DeleteAction> actions = cm().actionFactory().createDeleteActions(context, Lists.newArrayList(mendixobjects), true, outOfOrderExceptionBehaviour);
        for (DeleteAction action : actions) {
            Boolean actionResult = (Boolean) cm().actionManager().executeInTransactionSync(action, true);
            // A null action result counts as false, and &= keeps running the remaining actions
            // after a false. The method returns true only if every action returned true. For
            // example, results true, null, true give false, but all three actions still run.
            result &= actionResult == null ? false : actionResult;
        }
        return result;
    }

    // Copies the list into an array and reuses the varargs overload, so the security checks and
    // the default of 0 apply unchanged.
    @Override
    public boolean delete(IContext context, List<IDravivoObject> mendixobjects) {
        IDravivoObject[] input = new IDravivoObject[mendixobjects.size()];
        mendixobjects.toArray(input);
        return delete(context, input);
    }

    // Returns one Future per delete action, in the factory's order. A single object can yield
    // several Futures when the factory creates several actions for it.
    public List<Future<Boolean>> deleteAsync(IContext context, IDravivoObject obj, boolean deleteChildren) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (obj == null) {
            throw new IllegalArgumentException("Object should not be null");
        }

        List<Future<Boolean>> futures = Lists.newArrayList();
        List<DeleteAction> actions = cm().actionFactory().
                createDeleteActions(context, Lists.newArrayList(obj), deleteChildren);

        for (DeleteAction action : actions) {
            Future<Boolean> future = cm().actionManager().execute(action);
            futures.add(future);
        }
        return futures;
    }

    // Same as the single-object form, but the caller's list is passed to the factory as given, not
    // copied.
    public List<Future<Boolean>> deleteAsync(IContext context, List<IDravivoObject> objs, boolean deleteChildren) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (objs == null) {
            throw new IllegalArgumentException("List should not be null");
        }

        List<Future<Boolean>> futures = Lists.newArrayList();
        List<DeleteAction> actions = cm().actionFactory().createDeleteActions(context, objs, deleteChildren);

        for (DeleteAction action : actions) {
            Future<Boolean> future = cm().actionManager().execute(action);
            futures.add(future);
        }
        return futures;
    }

    // Runs every action with events off. A null action result counts as false, the remaining
    // actions still run, and the method returns true only if all returned true.
    @Override
    public boolean deleteWithoutEvents(IContext context, List<IDravivoObject> objs, boolean deleteChildren) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        Boolean result = true;
        List<DeleteAction> actions = cm().actionFactory().createDeleteActions(context, Lists.newArrayList(objs), deleteChildren);
        for (DeleteAction action : actions) {
            Boolean actionResult = (Boolean) cm().actionManager().executeInTransactionSync(action, false);
            result &= actionResult == null ? false : actionResult;
        }
        return result;
    }

    // Parses the expression text on every call, then evaluates it against the variables map in the
    // concrete Context.
    public Object evaluateExpression(IContext context, Map<String, Object> variables, String expression) {
        return LanguageParser.parseMxExpression(cm(), expression).evaluate((Context) context, variables);
    }

    @SuppressWarnings("unchecked")
    public <R> R execute(IContext context, String microflow, boolean enableSecurity, Map<String, Object> parameters) throws CoreException {
        if (microflow == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        R result = null;
        try {
            CoreAction microflowAction = (CoreAction) cm().microflowEngine().createMicroflow(context, microflow, enableSecurity, parameters);
            // Runs synchronously. If the microflow's own context ended with a current identifier,
            // that identifier is copied onto the caller's context; a null identifier leaves the
            // caller's context as it was.
            result = (R) cm().actionManager().executeSync(microflowAction, true);
            // Take over the current identifier set by the microflow
            if (microflowAction.getContext().getCurrentIdentifier() != null) {
                ((Context) context).setCurrentIdentifier(microflowAction.getContext().getCurrentIdentifier());
            }

        } catch (Exception e) {
            throw new CoreException(e);
        }

        return result;
    }

    // Security is on by default.
    public <R> R execute(IContext context, String microflow, Map<String, Object> parameters) throws CoreException {
        return execute(context, microflow, true, parameters);
    }

    @SuppressWarnings("unchecked")
    public <R> R execute(IContext context, String action, Object... params) throws CoreException {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        R result = null;
        try {
            UserAction<?> useraction = (UserAction<?>) cm().actionFactory().createUserAction(context, action, params);
            result = (R) cm().actionManager().executeSync(useraction, true);
        } catch (MicroflowException e) {
            throw e;
        } catch (Exception e) {
            throw new CoreException(e);
        }
        return result;
    }

    // Requires both the action and its context, then returns the action manager's Future rather
    // than a result.
    public <T extends CoreAction<R>, R> Future<R> execute(T action) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        }
        return cm().actionManager().execute(action);
    }

    @SuppressWarnings("unchecked")
    public <R> Future<R> executeAsync(IContext context, String microflow, long asyncId, boolean enableSecurity, Map<String, Object> parameters) throws CoreException {
        if (microflow == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        Future<R> result = null;
        try {
            CoreAction microflowAction = (CoreAction) cm().microflowEngine().createMicroflow(context, microflow, enableSecurity, parameters);
            result = cm().actionManager().executeWithAsyncId(microflowAction, asyncId);
        } catch (Exception e) {
            throw new CoreException(e);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <R> Future<R> executeAsync(IContext context, String action, long asyncId, Object... params) throws CoreException {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        Future<R> result = null;
        try {
            UserAction<?> useraction = (UserAction<?>) cm().actionFactory().createUserAction(context, action, params);
            result = cm().actionManager().executeWithAsyncId(useraction, asyncId);
        } catch (Exception e) {
            throw new CoreException(e);
        }

        return result;
    }

    // Uses the id from BackgroundJobInfo.NonClientBackgroundJobId() as the asyncId.
    public <R> Future<R> executeAsync(IContext context, String action, Object... params) throws CoreException {
        return executeAsync(context, action, BackgroundJobInfo.NonClientBackgroundJobId(), params);
    }

    @SuppressWarnings("unchecked")
    public <T extends ICoreAction<R>, R> R executeSync(T action) throws CoreException {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        }
        return cm().actionManager().executeSync((CoreAction<R>) action, true);
    }

    // Fire-and-forget: nothing is returned. The Future from execute is handed back to the action
    // manager through addFuture.
    public <T extends CoreAction<R>, R> void executeVoid(T action) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        }

        Future<R> future = cm().actionManager().execute(action);
        cm().actionManager().addFuture(future);
    }

    // These counters, like the ones below, are read straight from the action manager at call time;
    // nothing is cached here.
    public int getActionQueueSize() {
        return cm().actionManager().getActionQueueSize();
    }

    public int getActiveActionCount() {
        return cm().actionManager().getActiveActionCount();
    }

    @Deprecated
    public ISession getActiveSession(String userName) {
        for (ISession session : getActiveSessions()) {
            if (!session.isSystemSession()) {
                if (session.getUserName().equals(userName)) {
                    return session;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public Collection<? extends ISession> getActiveSessions() {
        // The session manager's collection is returned as is, behind an unchecked cast.
        return cm().sessionManager().getSessions();
    }

    public Iterable<IDravivoObject> getAllDravivoObjects() {
        return cm().schemeManager().getAllDravivoObjects();
    }

    public long getCompletedActionCount() {
        return cm().actionManager().getCompletedActionCount();
    }

    public long getConcurrentUserCount(boolean namedOnly) {
        return cm().sessionManager().getConcurrentUserCount(namedOnly);
    }

    // Read from the runtime, not from the main component.
    @Override
    public Configuration getConfiguration() {
        return runtime.getConfiguration();
    }

    public int getCurrentPoolSize() {
        return cm().actionManager().getCurrentPoolSize();
    }

    // Each database-name lookup here rejects a null argument with IllegalArgumentException before
    // asking the connection bus for the physical name.
    public String getDatabaseChildColumnName(IMetaAssociation association) {
        if (association == null) {
            throw new IllegalArgumentException("IMetaAssociation should not be null");
        }
        return cm().connectionBus().getDatabaseChildColumnName(association);
    }

    public String getDatabaseColumnName(IMetaPrimitive primitive) {
        if (primitive == null) {
            throw new IllegalArgumentException("IMetaPrimitive should not be null");
        }
        return cm().connectionBus().getDatabaseColumnName(primitive);
    }

    public String getDatabaseParentColumnName(IMetaAssociation association) {
        if (association == null) {
            throw new IllegalArgumentException("IMetaAssociation should not be null");
        }
        return cm().connectionBus().getDatabaseParentColumnName(association);
    }

    public String getDatabaseTableName(IMetaObject objectType) {
        if (objectType == null) {
            throw new IllegalArgumentException("IMetaObject should not be null");
        }
        return cm().connectionBus().getDatabaseTableName(objectType);
    }

    public String getDatabaseTableName(IMetaAssociation association) {
        if (association == null) {
            throw new IllegalArgumentException("IMetaAssociation should not be null");
        }
        return cm().connectionBus().getDatabaseTableName(association);
    }

    // The I18N module is asked for the main component's default language.
    public ILanguage getDefaultLanguage() {
        return runtime.getI18NModule().getDefaultLanguage(cm());
    }

    public InputStream getFileDocumentContent(IContext context, IDravivoObject obj) {
        // Accepts only subtypes of System.FileDocument, checked by type name. Any other type
        // raises DravivoRuntimeException, and a null obj fails on obj.getType().
        if (isSubClassOf("System.FileDocument", obj.getType())) {
            return cm().fileDocumentProcessor().getFileDocument(context, obj);
        } else {
            throw new DravivoRuntimeException("An instance of type '" + obj.getType() + "' cannot be used to store a file document.");
        }
    }

    // Passed to the file document processor as is; no type check is made at this level.
    public InputStream getImage(IContext context, IDravivoObject obj, boolean thumb) {
        return cm().fileDocumentProcessor().getImage(context, obj, thumb);
    }

    public Map<String, IDataType> getInputParameters(String microflowOrJavaAction) {
        // Microflows are checked first, so a name that is both a microflow and a Java action
        // resolves as a microflow. An unknown name gives an empty mutable map, never null.
        if (cm().store().getMicroflows().containsKey(microflowOrJavaAction)) {
            return cm().microflowEngine().getMicroflowInputParameterTypes(microflowOrJavaAction);
        }
        if (cm().store().getJavaActions().containsKey(microflowOrJavaAction)) {
            return cm().actionFactory().getJavaActionInputParameters(microflowOrJavaAction);
        }
        return Maps.newHashMap();
    }

    public String getInternationalizedString(IContext context, String key, Object... args) {
        // With no arguments the overload without format arguments is called; otherwise the args
        // are passed on.
        if (args.length == 0) {
            return runtime.getI18NModule().getInternationalizedString(context, key);
        } else {
            return runtime.getI18NModule().getInternationalizedString(context, key, args);
        }
    }

    public String getInternationalizedString(String module, String key, Object... args) {
        if (args.length == 0) {
            return runtime.getI18NModule().getInternationalizedString(module, key);
        } else {
            return runtime.getI18NModule().getInternationalizedString(module, key, args);
        }
    }

    public int getLargestPoolSize() {
        return cm().actionManager().getLargestPoolSize();
    }

    public Locale getLocale(IContext context) {
        return runtime.getI18NModule().retrieveLocale(context);
    }

    public Locale getLocale(String languageCode) {
        return runtime.getI18NModule().retrieveLocale(languageCode);
    }

    // Returns the current count over all users (namedOnly false), narrowed by a plain int cast. A
    // count above Integer.MAX_VALUE wraps, for example 2147483648 becomes -2147483648.
    public int getMaximumNumberConcurrentUsers() throws CoreException {
        return (int) getConcurrentUserCount(false);
    }

    public IMetaAssociation getMetaAssociation(String qualifiedName) {
        return cm().schemeManager().getMetaAssociation(qualifiedName);
    }

    @SuppressWarnings("unchecked")
    public Iterable<IMetaAssociation> getMetaAssociations() {
        return (Iterable<IMetaAssociation>) cm().schemeManager().getMetaAssociations();
    }

    @Override
    public IMetaObject getMetaObject(String qualifiedName) {
        if (qualifiedName == null) {
            throw new IllegalArgumentException("Meta object name should not be null");
        }
        return cm().schemeManager().getMetaObject(qualifiedName);
    }

    @SuppressWarnings("unchecked")
    public Iterable<IMetaObject> getMetaObjects() {
        return (Iterable<IMetaObject>) cm().schemeManager().getMetaObjects();
    }

    public IMetaPrimitive getMetaPrimitive(String qualifiedName) {
        if (qualifiedName == null) {
            throw new IllegalArgumentException("Qualified attribute name should not be null");
        }
        return cm().schemeManager().getMetaPrimitive(qualifiedName);
    }

    public Set<String> getMicroflowNames() {
        // Returns the keySet of the store's microflow map without copying it, so it is a view of
        // that map.
        return cm().store().getMicroflows().keySet();
    }

    public long getNamedUserCount() {
        // Counts active, non-anonymous users whose name differs from the configured admin name.
        // The admin name is placed inside single quotes in the query, e.g.
        // COUNT(//System.User[IsAnonymous= false()][Name!= 'Admin'][Active= true()]). The system
        // session is closed by try-with-resources once the query returns.
        try (SystemSession session = SessionFactory.createSystemSession(cm())) {
            return retrieveXPathQueryAggregate(session.createContext(), 
                    "COUNT(//System.User[IsAnonymous= false()]" + "[Name!= '" + getConfiguration().getAdminUserName() + "']" + "[Active= true()])");               
        } catch (CoreException e) {
            throw new CoreRuntimeException("Error while retrieving user count", e);
        }

    }

    public long getNumberConcurrentSessions() {
        // Without persistent sessions, the in-memory sessions are counted. With them,
        // System.Session records are counted through an aggregate query on a new system context,
        // and a CoreException becomes a CoreRuntimeException.
        if (!getConfiguration().enablePersistentSessions()) {
            return cm().sessionManager().getSessions().size();
        }
        try {
            return retrieveXPathQueryAggregate(createSystemContext(), "COUNT(//System.Session)");
        } catch (CoreException e) {
            throw new CoreRuntimeException("Failed to retrieve number of concurrent users");
        }
    }

    @Override
    public IProfiler getProfiler() {
        return profiler;
    }

    public IDataType getReturnType(String microflowOrJavaAction) {
        // Microflows are checked first; any other name is treated as a Java action, with no empty
        // fallback as in getInputParameters.
        if (cm().store().getMicroflows().containsKey(microflowOrJavaAction)) {
            return cm().microflowEngine().getMicroflowReturnType(microflowOrJavaAction);
        } else {
            return cm().actionFactory().getJavaActionReturnType(microflowOrJavaAction);
        }
    }

    public int getScheduledActionCount() {
        return cm().actionManager().getScheduledActionCount();
    }

    public Date getStartupDateTime() {
        return runtime.getStartupDateTime();
    }

    public List<String> getSubtypesOf(String entityName) {
        // Rejects both null and the empty name before asking the scheme manager for subtype names.
        if (entityName == null || "".equals(entityName)) {
            throw new IllegalArgumentException("Object type should should not be null or empty");
        }
        return cm().schemeManager().getSubNames(entityName);
    }

    @Override
    public User getUser(IContext context, String username) throws CoreException {
        User dravivoUser = new User(cm(), context, username);
        // A User is always built, but it is only returned when it has a backing Dravivo object;
        // otherwise the result is null.
        return dravivoUser.getDravivoObject() == null ? null : dravivoUser;
    }

    // Read from the runtime's configuration.
    public String getXASId() {
        return runtime.getConfiguration().getXASId();
    }

    @Override
    public ILogNode getLogger(String loggerName) {
        return runtime.getLogger(loggerName);
    }

    @Override
    public Session initializeGuestSession() throws CoreException {
        // A fresh guest user is created for each call and passed on with a null session id.
        return initializeSession(User.createGuestUser(cm()), null);
    }

    @Override
    public Session initializeSession(IUser user, String sessionId) throws CoreException {
        // The user is cast to the concrete User the session manager expects.
        return cm().sessionManager().initializeSession((User) user, sessionId);
    }

    @Override
    public IDravivoObject instantiate(IContext context, String entity) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (entity == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }
        return (IDravivoObject) cm().actionManager().executeInTransactionSync(
                cm().actionFactory().createCreateAction((Context) context, entity, cm().schemeManager()), true);
    }

    // Same create action as instantiate, but passed to execute, and its Future is returned.
    public Future<IDravivoObject> instantiateAsync(IContext context, String entity) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (entity == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }

        return cm().actionManager().execute(
                cm().actionFactory().createCreateAction((Context) context, entity, cm().schemeManager()));
    }

    public boolean isInDevelopment() {
        return runtime.getConfiguration().isInDevelopment();
    }

    // Both arguments must be non-null; the scheme manager then compares the two types by name.
    public boolean isSubClassOf(IMetaObject superClassType, IMetaObject objectType) {
        if (superClassType == null) {
            throw new IllegalArgumentException("Super class should not be null");
        }

        if (objectType == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }

        return cm().schemeManager().isSubClassOf(superClassType.getName(), objectType.getName());
    }

    // Takes the object type as a short rather than a name, and checks only superClass for null.
    public boolean isSubClassOf(String superClass, short objectType) {
        if (superClass == null) {
            throw new IllegalArgumentException("Super class should not be null");
        }
        return cm().schemeManager().isSubClassOf(superClass, objectType);
    }

    @Override
    public boolean isSubClassOf(String superClass, String objectType) {
        if (superClass == null) {
            throw new IllegalArgumentException("Super class should not be null");
        }

        if (objectType == null) {
            throw new IllegalArgumentException("Object type should not be null");
        }

        return cm().schemeManager().isSubClassOf(superClass, objectType);
    }

    // The params map goes both to the login action factory and, as a third argument, to
    // executeSync. The result is cast to ISession.
    public ISession login(Map<String, ? extends Object> params) throws CoreException {
        ISession session = (ISession) cm().actionManager().executeSync(
                (CoreAction) cm().actionFactory().createLoginAction(params), true, params);
        return session;
    }

    public ISession login(String username, String clientpwd) throws CoreException {
        // Passes an empty string as the current session id.
        return login(username, clientpwd, "");
    }

    public ISession login(String username, String clientpwd, IMxRuntimeRequest request) throws CoreException {
        // Reads the current session id from the request cookie whose name comes from
        // configuration, and adds the request itself to the parameters. The request must be
        // non-null, since getCookie is called on it.
        if (username == null) {
            throw new IllegalArgumentException("User name should not be null");
        }
        if (clientpwd == null) {
            throw new IllegalArgumentException("Password should not be null");
        }

        String sessionIdCookieName = cm().configuration().getSessionIdCookieName();

        Map<String, Object> params = Maps.newHashMap();

        params.put("sessionManager", cm().sessionManager());
        params.put("userName", username);
        params.put("password", clientpwd);
        params.put("currentSessionId", request.getCookie(sessionIdCookieName));
        params.put("request", request);
        return login(params);
    }

    // Builds the same sessionManager, userName, password and currentSessionId keys as the request
    // overload, without the request entry.
    public ISession login(String username, String clientpwd, String currentSessionId) throws CoreException {
        if (username == null) {
            throw new IllegalArgumentException("User name should not be null");
        }
        if (clientpwd == null) {
            throw new IllegalArgumentException("Password should not be null");
        }

        Map<String, Object> params = Maps.newHashMap();

        params.put("sessionManager", cm().sessionManager());
        params.put("userName", username);
        params.put("password", clientpwd);
        params.put("currentSessionId", currentSessionId);
        return login(params);
    }

    public void logout(ISession session) {
        // Only UserSession instances are destroyed. Null and every other kind of session are
        // rejected with IllegalArgumentException.
        if (session != null) {
            if (session instanceof UserSession) {
                cm().sessionManager().destroy((UserSession) session);
            } else {
                throw new IllegalArgumentException("Session to logout should be a user session");
            }
        } else {
            throw new IllegalArgumentException("Session should not be null or empty");
        }
    }

    // Registered with the runtime.
    public void registerLogSubscriber(LogSubscriber subscriber) {
        runtime.registerLogSubscriber(subscriber);
    }

    @Override
    public void registerProfiler(IProfiler profiler) throws DravivoException {
        if (this.profiler != null) {
            throw new DravivoException("Cannot register more than one performance profiler");
        }
        this.profiler = profiler;
    }

    // Cancels the scheduled future through the action manager and returns whether it was removed.
    public boolean removeScheduledFuture(RunnableScheduledFuture<?> future) {
        return cm().actionManager().removeScheduledFuture(future);
    }

    @SuppressWarnings("unchecked")
    public <R> ScheduledFuture<?> reschedule(RunnableScheduledFuture<R> scheduledFuture, CoreAction<R> action, long delay, TimeUnit timeUnit) {
        return cm().actionManager().reschedule(scheduledFuture, action, delay, timeUnit);
    }

    // Token resolution runs against the main component with the concrete Context.
    public Object resolveTokens(IContext context, String tokenKey) {
        return Tokens.resolveTokens(cm(), (Context) context, tokenKey);
    }

    @SuppressWarnings("unchecked")
    public List<IDravivoObject> retrieveByIdWithSchema(IContext context, IDravivoIdentifier id, IRetrievalSchema schema) {
        return (List<IDravivoObject>) cm().actionManager().executeSync(
                cm().actionFactory().createRetrieveByIdWithSchemaAction((Context) context, id, (RetrievalSchema) schema), true);
    }

    @SuppressWarnings("unchecked")
    public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path) {
        return (List<IDravivoObject>) cm().actionManager().executeSync(
                cm().actionFactory().createRetrieveByPathAction((Context) context, object, path, null, false), false);
    }

    @SuppressWarnings("unchecked")
    public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path, String entityName, boolean fetchFromVirtual) {
        return (List<IDravivoObject>) cm().actionManager().executeSync(
                cm().actionFactory().createRetrieveByPathAction((Context) context, object, path, entityName, fetchFromVirtual), false);
    }

    // Uses a null entity name with the caller's fetchFromVirtual choice.
    public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path, boolean fetchFromVirtual) {
        return (List<IDravivoObject>) cm().actionManager().executeSync(
                cm().actionFactory().createRetrieveByPathAction((Context) context, object, path, null, fetchFromVirtual), false);

    }

    @Override
    public IDravivoObject retrieveId(IContext context, IDravivoIdentifier id) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (id == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }

        return (IDravivoObject) cm().actionManager().executeSync(
                cm().actionFactory().createRetrieveIdAction((Context) context, id), true);
    }

    // Same checks as retrieveId, but returns the action manager's Future.
    public Future<IDravivoObject> retrieveIdAsync(IContext context, IDravivoIdentifier id) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        if (id == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }

        return cm().actionManager().execute(cm().actionFactory().createRetrieveIdAction((Context) context, id));
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (ids == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }

        return (List<IDravivoObject>) cm().actionManager().executeSync(
                cm().actionFactory().createRetrieveIdListAction((Context) context, ids, -1, -1, new LinkedHashMap<String, String>()), true);
    }

    @SuppressWarnings("unchecked")
    public List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids, int offset, int limit, Map<String, String> sortOrder) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (ids == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }

        return (List<IDravivoObject>) cm().actionManager().executeSync(
                cm().actionFactory().createRetrieveIdListAction((Context) context, ids, offset, limit, sortOrder), true);
    }

    // The Future form of the unpaged id-list retrieval, with the same -1, -1 and empty sort map.
    public Future<List<IDravivoObject>> retrieveIdListAsync(IContext context, List<IDravivoIdentifier> ids) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (ids == null) {
            throw new IllegalArgumentException("Ids should not be null");
        }

        return cm().actionManager().execute(
                cm().actionFactory().createRetrieveIdListAction((Context) context, ids, -1, -1, new LinkedHashMap<String, String>()));
    }

    @Override
    public DataTable retrieveOQLDataTable(IContext context, String oqlQuery, int offset, int limit) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context isn't set");
        }

        if (oqlQuery == null) {
            throw new IllegalArgumentException("oqlQuery should be != null");
        }

        DataTable result = (DataTable) cm().actionManager().executeSync(
                cm().actionFactory().createRetrieveOQLDataTableAction((Context) context, oqlQuery, offset, limit), true);
        return result;
    }

    @Override
    public DataTable retrieveOQLDataTable(IContext context, IGetRequest request) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (request == null) {
            throw new IllegalArgumentException("Request should not be null");
        }
        return (DataTable) cm().actionManager().executeSync(
                cm().actionFactory().createRetrieveOQLDataTableAction((Context) context, (GetRequest) request), true);
    }

    // Uses -1, -1 for offset and limit, like the other unpaged overloads.
    @Override
    public DataTable retrieveOQLDataTable(IContext context, String oqlQuery) throws CoreException {
        return retrieveOQLDataTable(context, oqlQuery, -1, -1);
    }

    // Asynchronous counterpart, again with -1, -1.
    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery) {
        return retrieveOQLDataTableAsync(context, oqlQuery, -1, -1);
    }

    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, IGetRequest request) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (request == null) {
            throw new IllegalArgumentException("request should not be null");
        }
        return cm().actionManager().execute(
                cm().actionFactory().createRetrieveOQLDataTableAction((Context) context, (GetRequest) request));
    }

    public Future<IDataTable> retrieveOQLDataTableAsync(IContext context, String oqlQuery, int offset, int limit) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (oqlQuery == null) {
            throw new IllegalArgumentException("Oql query should not be null");
        }
        return cm().actionManager().execute(
                cm().actionFactory().createRetrieveOQLDataTableAction((Context) context, oqlQuery, offset, limit));
    }

    // Delegates with queryFlags 0.
    public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQueryString, int offset, int limit, Map<String, String> sortOptions) throws CoreException {
        return this.retrieveXPathQuery(context, xpathQueryString, offset, limit, sortOptions, 0);
    }

    @Override
    public Long retrieveXPathQueryAggregate(IContext context, String query) throws CoreException {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(query != null, "XPath query should not be null");
        return cm().actionManager().executeSync(cm().actionFactory().createRetrieveXPathAggregateActionLong((Context) context, query), true);
    }

    // Same checks as the Long variant, with a Double result.
    public Double retrieveXPathQueryAggregateDouble(IContext context, String query) throws CoreException {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(query != null, "XPath query should not be null");
        return cm().actionManager().executeSync(cm().actionFactory().createRetrieveXPathAggregateActionDouble((Context) context, query), true);
    }

    // Decimal aggregate, run synchronously, returning the BigDecimal from the action.
    public BigDecimal retrieveXPathQueryAggregateDecimal(IContext context, String query) {
        return cm().actionManager().executeSync(cm().actionFactory().createRetrieveXPathAggregateActionDecimal((Context) context, query), true);    
    }

    public IDataTable retrieveXPathQueryRaw(IContext context, String query, int offset, int limit, Map<String, String> sortOrder, int queryFlags) throws CoreException {
        // Applies the same four checks as retrieveXPathQuery. Negative queryFlags are rejected,
        // while offset and limit pass through unchecked.
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (query == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (sortOrder == null) {
            throw new IllegalArgumentException("Sort expression should not be null");
        }
        if (queryFlags < 0) {
            throw new IllegalArgumentException("Depth should be greater than or equal to 0");
        }
        return (IDataTable) cm().actionManager().executeSync(
            cm().actionFactory().createRetrieveXPathRawAction((Context) context, query, offset, limit, sortOrder, queryFlags), true);
    }
    
    @Override
    public List<IDravivoObject> retrieveXPathQueryEscaped(IContext context, String xpathQuery, String... params) throws CoreException {
        return retrieveXPathQueryEscaped(context, xpathQuery, -1, -1, new LinkedHashMap<String, String>(), 0, params);
    }

    @Override
    public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQueryString) throws CoreException {
        return retrieveXPathQuery(context, xpathQueryString, -1, -1, new LinkedHashMap<String, String>(), 0);
    }

    // Delegates with optimizationFlags 0.
    public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQueryString, int offset, int limit, Map<String, String> sortOptions, int queryFlags) throws CoreException {
        return retrieveXPathQuery(context, xpathQueryString, offset, limit, sortOptions, queryFlags, 0);
    }

    // The core XPath retrieval: the context, query and sort map must be non-null and queryFlags
    // must not be negative. optimizationFlags is passed to the action unchecked.
    public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQueryString, int offset, int limit, Map<String, String> sortOptions, int queryFlags, int optimizationFlags) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (xpathQueryString == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (sortOptions == null) {
            throw new IllegalArgumentException("Sort expression should not be null");
        }
        if (queryFlags < 0) {
            throw new IllegalArgumentException("Depth should be greater than or equal to 0");
        }
        RetrieveXPathAction action = cm().actionFactory().createRetrieveXPathAction((Context) context, xpathQueryString, offset, limit, sortOptions, queryFlags, optimizationFlags);
        return (List<IDravivoObject>) cm().actionManager().executeSync(action, true);
    }

    public Long retrieveXPathQueryAggregateSchema(IContext context, String xpathExpression, IRetrievalSchema schema) throws CoreException {
        // Uses sudo false. The four-argument overload below lets the caller choose it and makes no
        // argument checks.
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(xpathExpression != null, "XPath query should not be null");
        return cm().actionManager().executeSync(cm().actionFactory().createRetrieveXPathAggregateActionSchema((Context) context, xpathExpression, schema, false), true);
    }

    public Long retrieveXPathQueryAggregateSchema(IContext context, String xpathExpression, IRetrievalSchema schema, boolean sudo) throws CoreException {
        return (Long) cm().actionManager().executeSync(cm().actionFactory().createRetrieveXPathAggregateActionSchema((Context) context, xpathExpression, schema, sudo), true);
    }

    // The Future form of the Double aggregate, with the same argument checks.
    public Future<Double> retrieveXPathQueryAggregateAsyncDouble(IContext context, String query) {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(query != null, "XPath query should not be null");
        return cm().actionManager().execute(cm().actionFactory().createRetrieveXPathAggregateActionDouble((Context) context, query));
    }

    // Same checks as the synchronous Long aggregate; execute is called with an extra true argument
    // here.
    public Future<Long> retrieveXPathQueryAggregateAsync(IContext context, String query) {
        Preconditions.checkArgument(context != null, "Context should not be null");
        Preconditions.checkArgument(query != null, "XPath query should not be null");
        return cm().actionManager().execute(cm().actionFactory().createRetrieveXPathAggregateActionLong((Context) context, query), true);
    }

    // Same checks as the synchronous XPath retrieval, with optimizationFlags fixed at 0, and a
    // Future is returned.
    public Future<List<IDravivoObject>> retrieveXPathQueryAsync(IContext context, String xpathQueryString, int offset, int limit, Map<String, String> sortOptions, int queryFlags) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (xpathQueryString == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (sortOptions == null) {
            throw new IllegalArgumentException("Sort expression should not be null");
        }
        if (queryFlags < 0) {
            throw new IllegalArgumentException("Depth should be greater than or equal to 0");
        }
        return cm().actionManager().execute(
                cm().actionFactory().createRetrieveXPathAction((Context) context, xpathQueryString, offset, limit, sortOptions, queryFlags, 0));
    }

    // The schema is cast to the concrete RetrievalSchema. ignoreNoResults and suppressEvent go to
    // the action unchanged.
    public List<IDravivoObject> retrieveXPathSchema(IContext context, String xpathQuery, IRetrievalSchema schema, boolean ignoreNoResults, boolean suppressEvent) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (xpathQuery == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (schema == null) {
            throw new IllegalArgumentException("Retrieval schema should not be null");
        }

        return (List<IDravivoObject>) cm().actionManager().executeSync(
                cm().actionFactory().createRetrieveXPathSchemaAction((Context) context, xpathQuery, (RetrievalSchema) schema, ignoreNoResults, suppressEvent), true);
    }

    // Every parameter is XML-escaped and then placed into xpathQuery with String.format. The query
    // therefore has to use format placeholders such as %s, one for each parameter. For example,
    // the parameter a<b becomes a&lt;b before it is substituted.
    public List<IDravivoObject> retrieveXPathQueryEscaped(IContext context, String xpathQuery, int offset, int limit, Map<String, String> sortOrder, int depth, String... params) throws CoreException {
        // Escapes in place. Under Java varargs, if the caller passed an array, that same array is
        // overwritten with the escaped values.
        for (int i = 0; i < params.length; i++) {
            params[i] = StringEscapeUtils.escapeXml(params[i]);
        }

        // The cast spreads the array as separate format arguments instead of passing it as one
        // Object.
        return retrieveXPathQuery(context, String.format(xpathQuery, (Object[]) params), offset, limit, sortOrder, depth);
    }

    // Same escape-in-place and String.format step as retrieveXPathQueryEscaped, feeding the schema
    // retrieval.
    public List<IDravivoObject> retrieveXPathSchemaEscaped(IContext context, String xpathQuery, IRetrievalSchema schema, boolean ignoreNoResults, boolean suppressEvent, String... params) throws CoreException {
        for (int i = 0; i < params.length; i++) {
            params[i] = StringEscapeUtils.escapeXml(params[i]);
        }
        return retrieveXPathSchema(context, String.format(xpathQuery, (Object[]) params), schema, ignoreNoResults, suppressEvent);
    }

    @Override
    public IDataTable retrieveXPathSchemaRaw(IContext context, String xpathQuery, boolean ignoreNoResults, IRetrievalSchema schema) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (xpathQuery == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (schema == null) {
            throw new IllegalArgumentException("Retrieval schema should not be null");
        }
        return cm().actionManager().executeSync(
                cm().actionFactory().createRetrieveXPathSchemaRawAction((Context) context, xpathQuery, ignoreNoResults, (RetrievalSchema) schema), true);
    }

    // Runs the rollback action inside a transaction with events on and returns the object it
    // produces.
    public IDravivoObject rollback(IContext context, IDravivoObject object) throws CoreException {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (object == null) {
            throw new IllegalArgumentException("Object should not be null");
        }
        return (IDravivoObject) cm().actionManager().executeInTransactionSync(cm().actionFactory().createRollbackAction((Context) context, object), true);
    }

    // Same checks as rollback, but queued through execute, and its Future is returned.
    public Future<IDravivoObject> rollbackAsync(IContext context, IDravivoObject object) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        if (object == null) {
            throw new IllegalArgumentException("Object should not be null");
        }
        return cm().actionManager().execute(cm().actionFactory().createRollbackAction((Context) context, object));
    }

    // Schedules a named action at startTime. The action name is also passed as the third argument,
    // with an empty string and null for the last two.
    public RunnableScheduledFuture<?> schedule(String actionName, Date startTime) throws CoreException {
        return cm().actionManager().schedule(actionName, startTime, actionName, "", null);
    }

    // A zero delay is allowed; only a negative delay is rejected.
    public <R> RunnableScheduledFuture<?> schedule(CoreAction<R> action, long delay, TimeUnit delayTimeUnit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (delay < 0) {
            throw new IllegalArgumentException("Delay should be larger than or equal to zero");
        }
        if (delayTimeUnit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        }
        return cm().actionManager().schedule(action, delay, delayTimeUnit);
    }

    // The period must be at least 1 in the given unit, and the start time must be non-null.
    public <R> void scheduleAtFixedRate(CoreAction<R> action, Date startTime, long period, TimeUnit periodTimeUnit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        }
        if (startTime == null) {
            throw new IllegalArgumentException("First run date should not be null");
        }
        if (period < 1) {
            throw new IllegalArgumentException("Period should be larger than zero");
        }
        if (periodTimeUnit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        }
        cm().actionManager().scheduleAtFixedRate(action, startTime, period, periodTimeUnit);
    }

    // Relative form: the initial delay may be zero, while the period must be at least 1.
    public <R> void scheduleAtFixedRate(CoreAction<R> action, long delay, long period, TimeUnit delayTimeUnit) {
        if (action == null) {
            throw new IllegalArgumentException("Action should not be null");
        }
        if (action.getContext() == null) {
            throw new IllegalArgumentException("Action context should not be null");
        }
        if (delay < 0) {
            throw new IllegalArgumentException("Initial delay should be larger than or equal to zero");
        }
        if (period < 1) {
            throw new IllegalArgumentException("Period should be larger than zero");
        }
        if (delayTimeUnit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        }
        cm().actionManager().scheduleAtFixedRate(action, delay, period, delayTimeUnit);
    }

    // Named-action form. moduleName and userName go to the action manager unchecked, and the last
    // argument is null.
    public void scheduleAtFixedRate(String actionName, Date startTime, long period, TimeUnit periodTimeUnit, String moduleName, String userName) {
        if (actionName == null) {
            throw new IllegalArgumentException("Action name should not be null");
        }
        if (startTime == null) {
            throw new IllegalArgumentException("First run should not be null");
        }
        if (period < 1) {
            throw new IllegalArgumentException("Period should be larger than zero");
        }
        if (periodTimeUnit == null) {
            throw new IllegalArgumentException("Time unit should not be null");
        }
        cm().actionManager().scheduleAtFixedRate(actionName, startTime, period, periodTimeUnit, moduleName, userName, null);
    }

    // Arguments reach the action manager in the same order they are received, delay before
    // initialDelay, with no checks here.
    public <R> void scheduleWithFixedDelay(CoreAction<R> action, long delay, long initialDelay, TimeUnit delayTimeUnit) {
        cm().actionManager().scheduleWithFixedDelay(action, delay, initialDelay, delayTimeUnit);
    }

    public void storeFileDocumentContent(IContext context, IDravivoObject obj, InputStream filedocument) {
        // Checks the subtype of System.FileDocument by type name, and raises
        // IllegalArgumentException for any other type.
        if (isSubClassOf("System.FileDocument", obj.getType())) {
            cm().fileDocumentProcessor().storeFileDocument(context, obj, filedocument);
        } else {
            throw new IllegalArgumentException("An instance of type '" + obj.getType() + "' cannot be used to store a file document.");
        }
    }

    public void storeFileDocumentContent(IContext context, IDravivoObject obj, String fileDocumentName, InputStream filedocument) {
        // Checks the meta object's isFileDocument flag instead of the type name. The Name
        // attribute is set before the content is stored.
        IMetaObject meta = obj.getMetaObject();
        if (meta.isFileDocument()) {
            obj.setValue(context, "Name", fileDocumentName);
            cm().fileDocumentProcessor().storeFileDocument(context, obj, filedocument);
        } else {
            throw new IllegalArgumentException("An instance of type '" + obj.getType() + "' cannot be used to store a file document.");
        }
    }

    // Passes the stream and the thumbnail width and height to the file document processor; no type
    // check is made here.
    public void storeImageDocumentContent(IContext context, IDravivoObject obj, InputStream image, int thumbWidth, int thumbHeight) {
        cm().fileDocumentProcessor().storeImage(context, obj, image, thumbWidth, thumbHeight);
    }

    // Clears the profiler, so registerProfiler will accept a new one.
    @Override
    public void unregisterProfiler() {
        this.profiler = null;
    }

    // The handler is added to the runtime's connector under the given name.
    public void addRequestHandler(String name, RequestHandler handler) {
        cm().runtime().getConnector().addRequestHandler(name, handler);
    }

    // Both project values are read from the project held by the main component's project store.
    public UUID getProjectId() {
    	return cm().projectStore().getProject().getId();
    }
    
    public String getModelVersion() {
    	return cm().projectStore().getProject().getModelVersion();
    }
}
