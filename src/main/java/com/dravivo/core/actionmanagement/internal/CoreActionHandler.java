/*
 * Holds a core action's state: context, event objects, meta info, name, exception, state and
 * concurrency flag. It also runs the action through call, which receives the action itself.
 * InternalCoreAction forwards its getters and setters here, and createClone supplies the handler a
 * cloned action gets.
 */
package com.dravivo.core.actionmanagement.internal;

import com.dravivo.core.actionmanagement.ActionState;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import org.json.JSONObject;

import java.util.List;

public interface CoreActionHandler extends ICoreActionHandler {
	@Deprecated
	void setContext(IContext context);

	IContext getContext();

	<R> R call(InternalCoreAction<R> action);

	List<IDravivoObject> getEventObjects();

	void setEventObjects(List<IDravivoObject> eventObjects);

	JSONObject getMetaInfo();

	void setMetaInfo(JSONObject metaInfo);

	String getActionName();

	void setActionName(String actionName);

	Exception getException();

	void setException(Exception exception);

	ActionState getState();

	void setState(ActionState state);

	void setAllowsConcurrentExecution(Boolean allowsConcurrentExecution);

	CoreActionHandler createClone();

	@Deprecated
	IContext getClonedContext(IDravivoIdentifier identifier, List<IDravivoIdentifier> resultIdentifiers);
}
