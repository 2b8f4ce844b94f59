/*
 * Sends email over SMTP. Every static mail overload wraps a single recipient or attachment into
 * lists and hands off to send, and the delegate mail method does the same after optionally
 * swapping the sender address. send packs the bodies into a Message, builds a Sender bound to a
 * component and the context, and runs the actual send under the class loader of the mail library's
 * Transport class. Overloads without an HTML body pass null for it.
 */
package com.dravivo.modules.email.internal;

import com.dravivo.core.CoreException;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.modules.email.Message;
import com.dravivo.modules.email.SMTPConfiguration;
import com.dravivo.modules.email.Sender;
import com.dravivo.modules.email.interfaces.ISMTPConfiguration;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.classloading.Runner;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Transport;

public class EmailModuleImpl implements EmailModuleDelegate {

	public static void mail(ISMTPConfiguration configuration, String plainBody, String subject, String to) throws CoreException {
		List<String> toList = new ArrayList<String>();
		// The single recipient becomes a one-element to list, while cc and bcc stay null.
		toList.add(to);
		// Passing null for cc, bcc, context and attachments is accepted here; send then uses the
		// runtime's main component.
		mail(configuration, plainBody, subject, toList, null, null, null, null);
	}

	public static void mail(ISMTPConfiguration configuration, String htmlBody, String plainBody, String subject, String to) throws CoreException {
		List<String> toList = new ArrayList<String>();
		toList.add(to);
		// Calls send directly, because the list-based mail overload has no slot for an HTML body.
		send(configuration, htmlBody, plainBody, subject, toList, null, null, null, null);
	}

	public static void mail(ISMTPConfiguration configuration, String plainBody, String subject, String to, IContext context, IDravivoObject attachment) throws CoreException {
		List<IDravivoObject> attachments = new ArrayList<IDravivoObject>();
		// A null attachment still yields a one-element list that holds null.
		attachments.add(attachment);
		List<String> toList = new ArrayList<String>();
		toList.add(to);
		mail(configuration, plainBody, subject, toList, null, null, context, attachments);
	}

	public static void mail(ISMTPConfiguration configuration, String htmlBody, String plainBody, String subject, String to, IContext context, IDravivoObject attachment) throws CoreException {
		List<IDravivoObject> attachments = new ArrayList<IDravivoObject>();
		attachments.add(attachment);
		List<String> toList = new ArrayList<String>();
		toList.add(to);
		send(configuration, htmlBody, plainBody, subject, toList, null, null, context, attachments);
	}

	public static void mail(ISMTPConfiguration configuration, String plainBody, String subject, List<String> to, List<String> cc, List<String> bcc, IContext context, List<IDravivoObject> attachments) throws CoreException {
		send(configuration, null, plainBody, subject, to, cc, bcc, context, attachments);
	}

	/**
	 * The delegate entry point of EmailModule: the message is sent as the plain body, and a given
	 * sourceAddress replaces the 'from' address of the configuration.
	 */
	@Override
	public void mail(ISMTPConfiguration smtpConfig, String sourceAddress, String subject, String message, List<String> to, List<String> cc, List<String> bcc, IContext context, List<IDravivoObject> attachments) throws CoreException {
		// The copy keeps port, host, credentials, the SSL and server identity flags, and the
		// reply-to address unchanged.
		ISMTPConfiguration configuration = sourceAddress == null ? smtpConfig : new SMTPConfiguration(smtpConfig.getSMTPPort(), smtpConfig.getSMTPHost(), smtpConfig.getUserName(),
				smtpConfig.getUserPass(), smtpConfig.useSSLSMTP(), smtpConfig.checkServerIdentity(), sourceAddress, smtpConfig.getReplyToAddress());
		// The message text is passed as the plain body, with a null HTML body.
		send(configuration, null, message, subject, to, cc, bcc, context, attachments);
	}

	public static void send(final ISMTPConfiguration configuration, final String htmlBody, final String plainBody, final String subject, final List<String> to, final List<String> cc, final List<String> bcc, final IContext context, final List<IDravivoObject> attachments)
			throws CoreException {

		final Message message = new Message();
		message.setPlainBody(plainBody);
		message.setHtmlBody(htmlBody);
		// Without a context, the component (read only for attachments) is the runtime's main one.
		final Sender sender = new Sender(context == null ? MxRuntimeImpl.getInstance().getMainComponent() : context.getSession().getComponent(), context);
		// send using the class loader of the mail library
		new Runner<Object>(){
			// Runs while Transport's class loader is in place through runUsingClassLoaderOf, and
			// returns null because only the act of sending matters.
			@Override
			protected Object execute() throws CoreException {
				sender.send(configuration, message, subject, to, cc, bcc, attachments);
				return null;
			}
		}.runUsingClassLoaderOf(Transport.class);
	}

}
