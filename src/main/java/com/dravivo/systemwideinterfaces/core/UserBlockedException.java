/*
 * Exception subtype of AuthenticationRuntimeException for a blocked user, carrying only a message.
 */
package com.dravivo.systemwideinterfaces.core;

public class UserBlockedException extends AuthenticationRuntimeException
{
    /**
     * Fixed so serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 2314928009012912447L;
    
    public UserBlockedException(String message)
    {
        super(message);
    }
}
