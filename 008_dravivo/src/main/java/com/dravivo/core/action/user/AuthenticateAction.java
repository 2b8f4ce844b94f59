/*
 * Wraps a password check for one user as a UserAction yielding a Boolean; the constructor stores
 * the user and candidate password and builds JSON meta info naming the action and the user, and
 * executeAction hands the check to the user object.
 */
package com.dravivo.core.action.user;

import com.dravivo.ActionContext;
import com.dravivo.core.session.User;
import com.dravivo.systemwideinterfaces.core.IUser;
import com.dravivo.systemwideinterfaces.core.UserAction;

import org.json.JSONObject;

public class AuthenticateAction extends UserAction<Boolean>
{
	protected final IUser user;
	protected final String password;

	public AuthenticateAction(ActionContext context, IUser user, String password)
	{
		super(context);

		this.user = user;
		this.password = password;

		this.metaInfo = new JSONObject()
			.put("type", "AuthenticateAction")
			.put("user", user.getName());
	}

	@Override
	public Boolean executeAction() throws Exception
	{
		// The cast requires the IUser to be a concrete User; any other implementation raises
		// ClassCastException here instead of returning false.
		return ((User)user).verifyPassword(this.password);
	}

	public IUser getUser()
	{
		return this.user;
	}
}
