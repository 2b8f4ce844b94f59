/*
 * User action that checks a password for a user and returns the outcome of User.verifyPassword as
 * its Boolean result. Its metaInfo records the action type and the user's name.
 */
package com.dravivo.core.action.user;

import com.dravivo.ExecutionContext;
import com.dravivo.core.session.User;
import com.dravivo.systemwideinterfaces.core.IUser;
import com.dravivo.systemwideinterfaces.core.UserAction;

import org.json.JSONObject;

public class AuthenticateAction extends UserAction<Boolean>
{
	protected final IUser user;
	protected final String password;

	public AuthenticateAction(ExecutionContext context, IUser user, String password)
	{
		super(context);
		this.user = user;
		this.password = password;
		this.metaInfo = new JSONObject().put("type", "AuthenticateAction").put("user", user.getName());
	}

	@Override
	public Boolean executeAction() throws Exception
	{
		// This cast works only for the User implementation of IUser. Any other IUser fails here
		// with ClassCastException.
		User u = (User) user;
		return u.verifyPassword(password);
	}

	public IUser getUser()
	{
		return user;
	}
}
