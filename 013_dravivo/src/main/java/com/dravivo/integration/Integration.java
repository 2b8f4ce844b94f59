package com.dravivo.integration;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.InputStream;
import java.util.List;

/**
 * Import and export of objects through mappings.
 */
public interface Integration {

	/**
	 * Import: convert the given stream to a list of objects.
	 * 
	 * @param context The context that should be used for a commit, if any
	 * @param stream The stream with data to import
	 * @param mappingName the name of the mapping to use
	 * @param actionWhenNoObjectFound what to do when an object is not found
	 * @param errorObject the object to add error messages to if things go wrong (may be null)
	 * @param bufferSize the buffer size for the import
	 * @param commitMode how to commit the imported objects
	 * @return a list of imported objects
	 */
	public List<IDravivoObject> importStream(IContext context, InputStream stream, String mappingName,
			ActionWhenNoObjectFound actionWhenNoObjectFound, IDravivoObject errorObject, int bufferSize,
			ShouldCommit commitMode, boolean syncedEntities);

	/**
	 * Import with the default action when no object is found, no buffer size (-1) and commit mode
	 * YESWITHOUTEVENTS.
	 * 
	 * @param context The context that should be used for a commit, if any
	 * @param stream The stream with data to import
	 * @param mappingName the name of the mapping to use
	 * @param errorObject the object to add error messages to if things go wrong (may be null)
	 * @return a list of imported objects
	 */
	public default List<IDravivoObject> importStream(IContext context, InputStream stream, String mappingName,
			IDravivoObject errorObject, boolean syncedEntities) {
		// A bufferSize of -1 is passed here.
		return importStream(context, stream, mappingName, ActionWhenNoObjectFound.DEFAULT, errorObject, -1,
				ShouldCommit.YESWITHOUTEVENTS, syncedEntities);
	}

	/**
	 * Import with the default action when no object is found and commit mode YESWITHOUTEVENTS.
	 * 
	 * @param context The context that should be used for a commit, if any
	 * @param stream The stream with data to import
	 * @param mappingName the name of the mapping to use
	 * @param errorObject the object to add error messages to if things go wrong (may be null)
	 * @param bufferSize the buffer size for the import
	 * @return a list of imported objects
	 */
	public default List<IDravivoObject> importStream(IContext context, InputStream stream, String mappingName, IDravivoObject errorObject,
			int bufferSize, boolean syncedEntities) {
		// Same defaults as above, but the caller's buffer size is used.
		return importStream(context, stream, mappingName, ActionWhenNoObjectFound.DEFAULT, errorObject, bufferSize,
				ShouldCommit.YESWITHOUTEVENTS, syncedEntities);
	}

	/**
	 * Import with commit mode YESWITHOUTEVENTS.
	 * 
	 * @param context The context that should be used for a commit, if any
	 * @param stream The stream with data to import
	 * @param mappingName the name of the mapping to use
	 * @param actionWhenNoObjectFound what to do when an object is not found
	 * @param errorObject the object to add error messages to if things go wrong (may be null)
	 * @param bufferSize the buffer size for the import
	 * @return a list of imported objects
	 */
	public default List<IDravivoObject> importStream(IContext context, InputStream stream, String mappingName,
			ActionWhenNoObjectFound actionWhenNoObjectFound, IDravivoObject errorObject, int bufferSize,
			boolean syncedEntities) {
		// Only the commit mode is fixed, to YESWITHOUTEVENTS.
		return importStream(context, stream, mappingName, actionWhenNoObjectFound, errorObject, bufferSize,
				ShouldCommit.YESWITHOUTEVENTS, syncedEntities);
	}

	/**
	 * Export of a single object.
	 * 
	 * @param context The context to use
	 * @param mappingName the name of the mapping to use
	 * @param object the object to export
	 * @param syncedEntities flag indicating whether there are synced entities
	 * @return a stream with the exported data
	 */
	public InputStream exportToStream(IContext context, String mappingName, IDravivoObject object, boolean syncedEntities);

	/**
	 * Export of a list of objects.
	 * 
	 * @param context The context to use
	 * @param mappingName the name of the mapping to use
	 * @param objects the objects to export
	 * @param syncedEntities flag indicating whether there are synced entities
	 * @return a stream with the exported data
	 */
	public InputStream exportToStream(IContext context, String mappingName, List<IDravivoObject> objects,
			boolean syncedEntities);

}
