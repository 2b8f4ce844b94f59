package com.dravivo.core.component;

import com.dravivo.core.action.ActionFactory;
import com.dravivo.core.actionmanagement.ActionManager;
import com.dravivo.core.actionmanagement.ActionRegistry;
import com.dravivo.core.cache.MxObjectCache;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.objectmanagement.SchemeManager;
import com.dravivo.core.session.SessionManager;
import com.dravivo.core.state.SessionStateMonitoring;
import com.dravivo.core.state.SessionStateStore;
import com.dravivo.core.util.license.LicenseUtil;
import com.dravivo.filedocumentprocessor.FileDocumentProcessor;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.i18n.I18NProcessor;
import com.dravivo.modelstorage.synchronization.Synchronization;
import com.dravivo.modules.microflowengine.MicroflowEngineModule;
import com.dravivo.modules.microflowengine.debugger.Debugger;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.CurrentSQLCommand;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.List;

/**
 * One component of the application model (one component store) running inside the runtime,
 * with the services that work on it: its core, sessions, actions, object model, microflow engine,
 * state store and its share of the connection bus.
 */
public interface LocalComponent {

	/**
	 * The name of the component store.
	 */
	public abstract String name();

	public abstract boolean isMainComponent();

	public abstract MxRuntime runtime();

	public abstract ICore core();

	public abstract Configuration configuration();

	public abstract ActionRegistry actionRegistry();

	public abstract ActionFactory actionFactory();

	public abstract ActionManager actionManager();

	public abstract LicenseUtil licenseUtil();

	public abstract SessionManager sessionManager();

	public abstract SchemeManager schemeManager();

	public abstract SessionStateStore sessionStateStore();

	public abstract SessionStateMonitoring monitoringService();

	/**
	 * The object cache of the in-memory state store; not available when the runtime is clustered.
	 */
	public abstract MxObjectCache mxObjectCache();

	public abstract MicroflowEngineModule microflowEngine();

	public abstract Debugger debugger();

	public abstract I18NProcessor i18nModule();

	public abstract ConnectionBus connectionBus();

	public abstract Synchronization synchronization();

	public abstract ProjectModelStore projectStore();

	public abstract ComponentModelStore store();

	/**
	 * Null until the component is initialized with its storage service.
	 */
	public abstract FileDocumentProcessor fileDocumentProcessor();

	public abstract IContext createSystemContext();

	/**
	 * The DDL commands this component still needs, with their parameters filled in.
	 */
	public abstract List<String> getDDLCommandList();

	public abstract void executeDDLCommands() throws AdminException;

	/**
	 * The DDL command being executed right now.
	 */
	public abstract CurrentSQLCommand getCurrentDDLCommand();

	/**
	 * Outside development mode, fails when a user with the administrator role still has password
	 * "1".
	 */
	public abstract void checkAdmin1Password() throws AdminException;

	@Deprecated
	public abstract DatabaseSynchronizationInformation validateDataStore();

}
