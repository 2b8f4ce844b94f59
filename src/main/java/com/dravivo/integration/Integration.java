package com.dravivo.integration;

import com.dravivo.http.HttpHeader;
import com.dravivo.http.HttpMethod;
import com.dravivo.http.HttpResponse;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

/**
 * Imports and exports object structures as streams.
 */
public interface Integration {

	/**
	 * Import a stream into an entity/object structure (see exportToStream)
	 * 
	 * @param context
	 * @param is stream to import
	 * @param formattingInfo
	 * @param actionIfNoObjectForKeyIsFound
	 * @param parentObjectForQualification
	 * @param maxNumberOfObjectsToRetrieveFromDB
	 * @param shouldCommit
	 * @param keepCurrentOrhpanObjectsAfterCommit
	 * @return the imported objects
	 */
	List<IDravivoObject> importStream(IContext context, InputStream is,
	                                 String formattingInfo, ActionWhenNoObjectFound actionIfNoObjectForKeyIsFound,
	                                 IDravivoObject parentObjectForQualification,
	                                 int maxNumberOfObjectsToRetrieveFromDB,
	                                 ShouldCommit shouldCommit, boolean keepCurrentOrhpanObjectsAfterCommit);

	/**
	 * Same as the full overload, but commits with ShouldCommit.YESWITHOUTEVENTS, so callers that
	 * need event handlers must pass a ShouldCommit explicitly.
	 */
	default List<IDravivoObject> importStream(IContext context, InputStream is,
	                                         String formattingInfo, ActionWhenNoObjectFound actionIfNoObjectForKeyIsFound,
	                                         IDravivoObject parentObjectForQualification,
	                                         int maxNumberOfObjectsToRetrieveFromDB,
	                                         boolean keepCurrentOrhpanObjectsAfterCommit) {
		return importStream(context, is, formattingInfo,
				actionIfNoObjectForKeyIsFound, parentObjectForQualification,
				maxNumberOfObjectsToRetrieveFromDB, ShouldCommit.YESWITHOUTEVENTS,
				keepCurrentOrhpanObjectsAfterCommit);
	}

	/**
	 * Uses ActionWhenNoObjectFound.DEFAULT and passes -1 as maxNumberOfObjectsToRetrieveFromDB;
	 * the full overload's reading of a negative value applies, so pass a positive count to bound
	 * retrieval.
	 */
	default List<IDravivoObject> importStream(IContext context, InputStream is,
	                                         String formattingInfo, IDravivoObject parentObjectForQualification,
	                                         boolean keepCurrentOrhpanObjectsAfterCommit) {
		return importStream(context, is, formattingInfo,
				ActionWhenNoObjectFound.DEFAULT, parentObjectForQualification,
				-1, ShouldCommit.YESWITHOUTEVENTS, keepCurrentOrhpanObjectsAfterCommit);
	}

	/**
	 * Like the shorter overload but keeps the caller's retrieval limit; the missing-key action is
	 * still DEFAULT and commits still skip events.
	 */
	default List<IDravivoObject> importStream(IContext context, InputStream is,
	                                         String formattingInfo, IDravivoObject parentObjectForQualification,
	                                         int maxNumberOfObjectsToRetrieveFromDB,
	                                         boolean keepCurrentOrhpanObjectsAfterCommit) {
		return importStream(context, is, formattingInfo,
				ActionWhenNoObjectFound.DEFAULT, parentObjectForQualification,
				maxNumberOfObjectsToRetrieveFromDB, ShouldCommit.YESWITHOUTEVENTS,
				keepCurrentOrhpanObjectsAfterCommit);
	}

	/**
	 * Export a DravivoObject to a stream
	 *
	 * @param context
	 * @param formattingInfo
	 * @param mxObjectToExport
	 * @param shouldExportWithSubObjects
	 * @return stream of data to be exported
	 */
	InputStream exportToStream(IContext context, String formattingInfo, IDravivoObject mxObjectToExport, boolean shouldExportWithSubObjects);

	/**
	 * Export multiple DravivoObjects
	 *
	 * @see #exportToStream
	 */
	InputStream exportToStream(IContext context, String formattingInfo, List<IDravivoObject> mxObjectToExport, boolean shouldExportWithSubObjects);

	/**
	 * Export a DravivoObject to a stream
	 * @deprecated use exportToStream instead
	 */
	@Deprecated
	default InputStream exportStream(IContext context, String formattingInfo, IDravivoObject mxObjectToExport, boolean shouldExportWithSubObjects) {
		// The deprecated name only forwards, so its behaviour always matches exportToStream for a
		// single object.
		return exportToStream(context, formattingInfo, mxObjectToExport, shouldExportWithSubObjects);
	}

	/**
	 * @deprecated do not use
	 */
	@Deprecated
	HttpResponse executeHttpRequest(URI url, HttpMethod method, HttpHeader[] headers, InputStream content);
}
