package com.dravivo.core.component;

import akka.actor.ActorSystem;

import com.dravivo.core.conf.Configuration;
import com.dravivo.core.session.ActionDispatching;
import com.dravivo.externalinterface.connector.MxRuntimeConnector;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.model.microflows.ModelMicroflowAction;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.i18n.I18NProcessor;
import com.dravivo.modules.microflowengine.actions.MicroflowActionFactory;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.osgi.service.event.EventAdmin;

/**
 * The runtime as its own parts see it: its components, configuration, model, logging, executions
 * in progress and life cycle.
 */
public interface MxRuntime {

	/**
	 * Identifies this runtime object.
	 */
	public abstract UUID id();

	public abstract UUID getXASId();

	public abstract Date getStartupDateTime();

	public abstract IMxRuntime.RuntimeState getStatus();

	public abstract Configuration getConfiguration();

	public abstract ILogNode getLogger(String name);

	public abstract void registerLogSubscriber(LogSubscriber subscriber);

	public abstract EventAdmin getEventAdmin();

	public abstract ActorSystem getActorSystem();

	public abstract ActionDispatching getActionDispatching();

	/**
	 * The component named "MyFirstComponent"; null until the components are built at start.
	 */
	public abstract LocalComponent getMainComponent();

	public abstract ProjectModelStore getModelProjectStore();

	public abstract I18NProcessor getI18NModule();

	/**
	 * The model element classes by qualified model type name, used to read the model file.
	 */
	public abstract void registerModelClasses(Map<String, Class<? extends ModelElement>> classes);

	public abstract void registerMicroflowActionFactory(MicroflowActionFactory actionFactory,
			Set<Class<? extends ModelMicroflowAction>> modelMicroflowActions);

	/**
	 * Called by each component bundle once it is loaded; start waits for all of them.
	 */
	public abstract void bundleComponentLoaded();

	/**
	 * Starts with the given model, or with the model file of the configuration when it is null.
	 */
	public abstract void start(ModelProject project) throws AdminException;

	public abstract void reloadModel() throws AdminException;

	public abstract void shutdown();

	public abstract void notifyLowOnResources();

	public abstract MxRuntimeConnector getConnector();

	public abstract void addRequestHandler(String name, RequestHandler handler);

	public abstract void startHsqldbGUI() throws AdminException;

	public abstract List<String> getDDLCommandList();

	public abstract void executeDDLCommands() throws AdminException;

	/**
	 * Name, vendor, version, build and so on of the runtime.
	 */
	public abstract Map<String, String> about();

	public abstract String getAboutText();

	public abstract void addExecutionContext(WeakReference<IContext> context);

	public abstract void removeExecutionContext(WeakReference<IContext> context);

	public abstract Set<WeakReference<? extends IContext>> getCurrentExecutions();

	public abstract Set<WeakReference<? extends IContext>> getCurrentExecutions(UUID sessionId);

	/**
	 * The running context with the given execution id, or null.
	 */
	public abstract IContext getExecutionContext(String executionId);

}
