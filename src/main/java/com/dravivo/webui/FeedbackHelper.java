package com.dravivo.webui;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IFeedback;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.webui.internal.component.CustomJavaActionDelegateProvider;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Static entry points that add feedback for the client; every method looks up the delegate from
 * the given context, so the context must not be null.
 */
public class FeedbackHelper {
	/**
	 * The temporary flag is passed through unchanged to decide how the message is shown.
	 */
	public static void addTextMessageFeedback(IContext context, IFeedback.MessageType type, String message, boolean temporary){
		CustomJavaActionDelegateProvider.get(context).addTextMessageFeedback(context, type, message, temporary);
	}
	
	/**
	 * Refreshes a Dravivo object in the user interface. Use this function when changes have been made to the attributes, you want these changed attributes reflected on the user interface.
	 *
	 * Example usage
	 * IContext context = Core.createSystemContext();
	 * IDravivoObject dravivoObjectToRefresh = Core.instantiate(context, entityName);
	 * // perform change on dravivoObjectToRefresh here
	 * FeedbackHelper.addRefreshObjectFeedback(context, dravivoObjectToRefresh.getId());
	 */
	public static void addRefreshObjectFeedback(IContext context, IDravivoIdentifier dravivoObjectIdentifier){
		CustomJavaActionDelegateProvider.get(context).addRefreshObjectFeedback(context, dravivoObjectIdentifier);
	}
	/**
	 * Refreshes a list of Dravivo objects in the user interface. Use this function when changes have been made to the attributes, you want these changed attributes reflected on the user interface.
	 *
	 * Example usage
	 * IContext context = Core.createSystemContext();
	 * List<IDravivoIdentifier> dravivoObjectIdentifiers = new ArrayList<IDravivoIdentifier>();
	 * // add the identifiers of the changed objects here
	 * FeedbackHelper.addRefreshObjectListFeedback(context, dravivoObjectIdentifiers);
	 */
	public static void addRefreshObjectListFeedback(IContext context, List<IDravivoIdentifier> dravivoObjectIdentifiers){
		CustomJavaActionDelegateProvider.get(context).addRefreshObjectListFeedback(context, dravivoObjectIdentifiers);
	}
	/**
	 * Refreshes all objects of the given entity in the user interface.
	 */
	public static void addRefreshClass(IContext context, String entity){
		CustomJavaActionDelegateProvider.get(context).addRefreshClass(context, entity);
	}
	/**
	 * Opens the given form in the given target, without arguments.
	 */	
	public static void addOpenFormFeedback(IContext context, String feedback, IFeedback.FormTarget target) {
		// Passes an empty argument map rather than null, so the map-based overload always receives
		// a map.
		addOpenFormFeedback(context, feedback, target, Collections.emptyMap());
	}

	@Deprecated
	public static void addOpenFormFeedback(IContext context, String feedback, IFeedback.FormTarget target, IDravivoIdentifier identifier, List<IDravivoIdentifier> identifiers) {
		CustomJavaActionDelegateProvider.get(context).addOpenFormFeedback(context, feedback, target, identifier, identifiers);
	}

	/**
	 * Same functionality as the open form feedback item above. 
	 * 
	 * String caption -- The string is add to the feedback object and displayed in the header of the opened page. 
	 */
	public static void addOpenFormFeedback(IContext context, String feedback, String caption, IFeedback.FormTarget target) {
		// Both identifier arguments are null here, so the page opens without objects passed to it.
		addOpenFormFeedback(context, feedback, caption, target, null, null);
	}
	
	@Deprecated
	public static void addOpenFormFeedback(IContext context, String feedback, String caption, IFeedback.FormTarget target, IDravivoIdentifier dravivoObjectIdentifier, List<IDravivoIdentifier> dravivoObjectIdentifiers) {
		CustomJavaActionDelegateProvider.get(context).addOpenFormFeedback(context, feedback, caption, target, dravivoObjectIdentifier, dravivoObjectIdentifiers);
	}

		/**
		 * Same functionality as the open form feedback item above. 
		 * 
		 * String caption -- The string is add to the feedback object and displayed in the header of the opened page. 
		 */
	public static void addOpenFormFeedback(IContext context, String feedback, String caption, IFeedback.FormTarget target, Boolean modal, int width, int height) {
		// Unboxes modal, so a null Boolean throws a NullPointerException before any feedback is
		// added.
		addOpenFormFeedback(context, feedback, caption, target, modal.booleanValue(), width, height, null, null);
	}
			/**
		 * Same functionality as the open form feedback item above. 
		 * 
		 * boolean modal -- The modal parameter of the feedback item is set to modal
		 * int width -- The width parameter of the feedback item is set to width
		 * int height -- The height parameter of the feedback item is set to height
		 */
	public static void addOpenFormFeedback(IContext context, String feedback, IFeedback.FormTarget target, boolean modal, int width, int height) {
		// Passes null identifiers; the page opens without objects passed to it.
		addOpenFormFeedback(context, feedback, target, modal, width, height, null, null);
	}

	@Deprecated
	public static void addOpenFormFeedback(IContext context, String feedback, IFeedback.FormTarget target, boolean modal, int width, int height, IDravivoIdentifier identifier, List<IDravivoIdentifier> identifiers) {
		CustomJavaActionDelegateProvider.get(context).addOpenFormFeedback(context, feedback, target, modal, width, height, identifier, identifiers);
	}
		/**
		 * Same functionality as the open form feedback item above. 
		 * 
		 * boolean modal -- The modal parameter of the feedback item is set to modal
		 * int width -- The width parameter of the feedback item is set to width
		 * int height -- The height parameter of the feedback item is set to height
		 */
	@Deprecated
	public static void addOpenFormFeedback(IContext context, String feedback, String caption, IFeedback.FormTarget target, boolean modal, int width, int height, IDravivoIdentifier identifier, List<IDravivoIdentifier> identifiers) {
		CustomJavaActionDelegateProvider.get(context).addOpenFormFeedback(context, feedback, caption, target, modal, width, height, identifier, identifiers);
	}

	/**
	 * Each map entry binds a page argument name to the identifier of the object passed to it.
	 */
	public static void addOpenFormFeedback(IContext context, String feedback, IFeedback.FormTarget target, Map<String, IDravivoIdentifier> argNameToIdentifier) {
		CustomJavaActionDelegateProvider.get(context).addOpenFormFeedback(context, feedback, target, argNameToIdentifier);
	}

	/**
	 * Same as the map-based overload above, with a caption shown in the header of the opened page.
	 */
	public static void addOpenFormFeedback(IContext context, String feedback, String caption, IFeedback.FormTarget target, Map<String, IDravivoIdentifier> argNameToIdentifier) {
		CustomJavaActionDelegateProvider.get(context).addOpenFormFeedback(context, feedback, caption, target, argNameToIdentifier);
	}

	/**
	 * Map-based form that also sets modality and the page size in width and height.
	 */
	public static void addOpenFormFeedback(IContext context, String feedback, IFeedback.FormTarget target, boolean modal, int width, int height, Map<String, IDravivoIdentifier> argNameToIdentifier) {
		CustomJavaActionDelegateProvider.get(context).addOpenFormFeedback(context, feedback, target, modal, width, height, argNameToIdentifier);
	}

	/**
	 * Combines a caption, modality, size and named arguments in one call.
	 */
	public static void addOpenFormFeedback(IContext context, String feedback, String caption, IFeedback.FormTarget target, boolean modal, int width, int height, Map<String, IDravivoIdentifier> argNameToIdentifier) {
		CustomJavaActionDelegateProvider.get(context).addOpenFormFeedback(context, feedback, caption, target, modal, width, height, argNameToIdentifier);
	}

	/**
	 * Opens the login form.
	 */
	public static void addLoginFeedback(IContext context) {
		// Adds feedback for the client rather than opening the login page directly.
		CustomJavaActionDelegateProvider.get(context).addLoginFeedback(context);
	}
	
	/**
	 * Logs out the current user.
	 */
	public static void addLogoutFeedback(IContext context) {
		CustomJavaActionDelegateProvider.get(context).addLogoutFeedback(context);
	}
	
	/**
	 * Closes the page of the callers context.
	 */
	public static void addCloseCallerFeedback(IContext context) {
		// Closes only the page that belongs to the caller context.
		CustomJavaActionDelegateProvider.get(context).addCloseCallerFeedback(context);
		}
}
