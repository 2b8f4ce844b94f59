/*
 * Declares the single send operation that every EmailModule overload ends in, after
 * EmailModuleProvider has picked the delegate registered under the context's XAS id.
 */
package com.dravivo.modules.email.internal;

import com.dravivo.core.CoreException;
import com.dravivo.modules.email.interfaces.ISMTPConfiguration;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;

@Deprecated
public interface EmailModuleDelegate
{
	void mail(ISMTPConfiguration smtpConfig, String sourceAddress,
			String subject, String message, List<String> to, List<String> cc,
			List<String> bcc, IContext context, List<IDravivoObject> attachments)
			throws CoreException;
}
