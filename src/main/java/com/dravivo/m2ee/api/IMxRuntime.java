package com.dravivo.m2ee.api;

/**
 * The runtime as the app container sees it: it is initialized with the container (which then holds
 * its admin actions), started, handed the HTTP requests and shut down.
 */
public interface IMxRuntime {

	/**
	 * The life cycle of the runtime, in order: callers compare states by ordinal (a state at or past
	 * RUNNING refuses a second start, a state below STARTING_HAS_CONNECTIONBUS has no database yet,
	 * a state at or past STOPPING is shutting down).
	 */
	public enum RuntimeState {
		/** Constructed, not yet initialized. */
		FEUT,
		/** Initialized with its app container; the admin actions are registered. */
		CREATED,
		/** The application model is loaded. */
		STARTING_HAS_MODELCONF,
		/** The components and their cores are built. */
		STARTING_HAS_CORE,
		/** The connection bus is setting up its connection manager. */
		STARTING_INITIALIZING_CONNECTIONBUS,
		/** The connection manager is up, the database not yet connected. */
		STARTING_INITIALIZED_CONNECTIONBUS,
		/** The database does not exist; executing the DDL commands creates it. */
		STARTING_HAS_NO_DB,
		/** The database is connected. */
		STARTING_HAS_CONNECTIONBUS,
		/** Starting failed after the database was connected; the runtime can't be started again. */
		BROKEN,
		/** Started: the application is available. */
		RUNNING,
		/** Shutting down. */
		STOPPING,
		/** Shut down. */
		STOPPED
	}

	/**
	 * Hands the runtime its app container, with which it registers its admin and monitoring
	 * actions.
	 */
	public void initialize(IAppContainer appContainer);

	/**
	 * Loads the model, connects the database and starts the application.
	 */
	public void start() throws AdminException;

	public void shutdown();

	public RuntimeState getStatus();

	/**
	 * Handles one HTTP request.
	 */
	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) throws Exception;

}
