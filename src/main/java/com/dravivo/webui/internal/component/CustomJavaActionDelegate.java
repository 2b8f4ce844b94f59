/*
 * Declares the calls a custom Java action uses to add client feedback to a request: a text
 * message, a refresh of one object, of a list of objects or of a whole entity, opening a form,
 * login, logout and closing the caller. Every call takes the IContext that receives the feedback.
 * CustomJavaActionDelegateProvider returns the implementation registered for that context's
 * system.
 */
package com.dravivo.webui.internal.component;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IFeedback;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.List;
import java.util.Map;

public interface CustomJavaActionDelegate
{

	/**
	 * isHTML tells whether text is given as HTML or as plain text.
	 */
	void addTextMessageFeedback(IContext context, IFeedback.MessageType messageType, String text, boolean isHTML);

	void addRefreshObjectFeedback(IContext context, IDravivoIdentifier objectID);

	void addRefreshObjectListFeedback(IContext context, List<IDravivoIdentifier> objectIDs);

	/**
	 * Refreshes by entity name, not by object identifiers.
	 */
	void addRefreshClass(IContext context, String entityName);
	
	/**
	 * The open-form overloads come in pairs that differ only by an added title. This pair takes a
	 * context object ID and a list of object IDs.
	 */
	void addOpenFormFeedback(IContext context, String nanoflowQualifiedName, IFeedback.FormTarget formTarget, IDravivoIdentifier contextObjectID, List<IDravivoIdentifier> objectIdList);

	void addOpenFormFeedback(IContext context, String nanoflowQualifiedName, String title, IFeedback.FormTarget formTarget, IDravivoIdentifier contextObjectID, List<IDravivoIdentifier> objectIdList);
	
	/**
	 * Adds fullBrowser, width and height to the context-object form.
	 */
	void addOpenFormFeedback(IContext context, String nanoflowQualifiedName, IFeedback.FormTarget formTarget, boolean fullBrowser, int width, int height, IDravivoIdentifier contextObjectID, List<IDravivoIdentifier> objectIDList);

	void addOpenFormFeedback(IContext context, String nanoflowQualifiedName, String title, IFeedback.FormTarget formTarget, boolean fullBrowser, int width, int height, IDravivoIdentifier contextObjectID, List<IDravivoIdentifier> objectIDList);
	
	/**
	 * Takes named object IDs in a map instead of a context object and an ID list.
	 */
	void addOpenFormFeedback(IContext context, String nanoflowQualifiedName, IFeedback.FormTarget formTarget, boolean fullBrowser, int width, int height, Map<String, IDravivoIdentifier> parameters);

	void addOpenFormFeedback(IContext context, String nanoflowQualifiedName, String title, IFeedback.FormTarget formTarget, boolean fullBrowser, int width, int height, Map<String, IDravivoIdentifier> parameters);
	
	void addOpenFormFeedback(IContext context, String nanoflowQualifiedName, IFeedback.FormTarget formTarget, Map<String, IDravivoIdentifier> parameters);
	
	void addOpenFormFeedback(IContext context, String nanoflowQualifiedName, String title, IFeedback.FormTarget formTarget, Map<String, IDravivoIdentifier> parameters);
	
	void addLoginFeedback(IContext context);

	void addLogoutFeedback(IContext context);

	void addCloseCallerFeedback(IContext context);
	
}
