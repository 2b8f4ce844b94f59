/*
 * Defines a user action that logs in and yields an ISession. The constructor gets a login handler
 * from ActionHandler for the context, and executeAction and getUserName simply forward to that
 * handler.
 */
package com.dravivo.core.action.user;

import com.dravivo.core.actionmanagement.internal.ActionHandler;
import com.dravivo.core.actionmanagement.internal.LoginActionHandler;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.Map;

public class LoginAction extends UserAction<ISession> {
   public static final String SESSION_MANAGER_PARAM = "sessionManager";
   public static final String USER_NAME_PARAM = "userName";
   public static final String PASSWORD_PARAM = "password";
   public static final String CURRENT_SESSION_ID_PARAM = "currentSessionId";
   public static final String CURRENT_REQUEST = "request";
   private final LoginActionHandler handler;

   public LoginAction(IContext context, Map<String, ? extends Object> params) {
      super(context);
      String userName = (String)params.get("userName");
      // The meta info reads the user name straight from the "userName" key, so it is null when the
      // map lacks that key, while the handler gets the whole params map.
      this.setMetaInfo((new JSONObject()).put("type", "LoginAction").put("user", userName));
      this.handler = ActionHandler.createLoginHandler(context, params);
   }

   public ISession executeAction() throws Exception {
      return this.handler.executeAction();
   }

   public String getUserName() {
      return this.handler.getUserName();
   }
}
