package com.dravivo.modules.email;

import com.dravivo.core.CoreException;
import com.dravivo.modules.email.interfaces.ISMTPConfiguration;
import com.dravivo.modules.email.internal.EmailModuleDelegate;
import com.dravivo.modules.email.internal.EmailModuleObject;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;

public class EmailModule
{
	/**
	 * Set once in the static initializer below; every public mail overload sends through this
	 * delegate.
	 */
	private static EmailModuleDelegate delegate = null;

	static {
		delegate = EmailModuleObject.createDelegate();
	}
	
	/**
	 * Sends an email without support for attachments
	 * 
	 * @param smtpConfiguration the smptConfiguration
	 * @param from the senders email address
	 * @param subject the email's subject
	 * @param to the receiver's email address
	 * @throws CoreException
	 */
	public static void mail(ISMTPConfiguration smtpConfiguration, String from,
			String subject, String to) throws CoreException
	{
		// Wraps the single address in a one-element list, because the delegate only takes lists of
		// receivers.
		List<String> toList = new ArrayList<String>();
		toList.add(to);
		
		// Null replyTo, cc, bcc, context and attachments mean a plain mail without attachments.
		mail(smtpConfiguration, from, subject, toList, null, null, null, null);
	}

	/**
	 * Sends an email with support for attachments
	 * 
	 * @param smtpConfiguration the smptConfiguration
	 * @param from the senders email address
	 * @param subject the email's subject
	 * @param to the receivers email address
	 * @param cc copies to this list of receivers
	 * @param bcc blind copies to this list of receivers
	 * @param entityContext context to be used to load the attachments
	 * @param attachments the email's attachment
	 * @throws CoreException
	 */
	public static void mail(ISMTPConfiguration smtpConfiguration,
			String from, String subject, List<String> to, List<String> cc,
			List<String> bcc, IContext entityContext,
			List<IDravivoObject> attachments) throws CoreException
	{
		// A null replyTo means no reply-to address is set.
		mail(smtpConfiguration, null, from, subject, to, cc, bcc, entityContext, attachments);
	}

	/**
	 * Sends an email with support for attachments
	 * 
	 * @param smtpConfiguration the smtpConfiguration
	 * @param replyTo set a reply to for the email, can be set to NULL as well
	 * @param from the senders email address
	 * @param subject the email's subject
	 * @param to the receivers email address
	 * @param cc copies to this list of receivers
	 * @param bcc blind copies to this list of receivers
	 * @param entityContext context to be used to load the attachments
	 * @param attachments the email's attachment
	 * @throws CoreException
	 */
	public static void mail(ISMTPConfiguration smtpConfiguration, String replyTo,
			String from, String subject, List<String> to, List<String> cc,
			List<String> bcc, IContext entityContext,
			List<IDravivoObject> attachments) throws CoreException
	{
		// All mail overloads end here; none of them checks its arguments before this point.
		delegate.mail(smtpConfiguration, replyTo, from, subject, to, cc, bcc, entityContext, attachments);
	}

	/**
	 * Sends an email without support for attachments, with a reply-to address.
	 * 
	 * @param smtpConfiguration the smtpConfiguration
	 * @param replyTo the reply-to address
	 * @param from the senders email address
	 * @param subject the email's subject
	 * @param to the receivers email address
	 * @throws CoreException exception
	 */
	public static void mail(ISMTPConfiguration smtpConfiguration, String replyTo,
			String from, String subject, String to) throws CoreException
	{
		// A single receiver becomes a one-element list, as in the overload without replyTo.
		List<String> toList = new ArrayList<String>();
		toList.add(to);
		
		// Null cc, bcc, context and attachments: this overload sends no attachments.
		mail(smtpConfiguration, replyTo, from, subject, toList, null, null, null, null);
	}

	/**
	 * Sends an email with single attachment.
	 * 
	 * @param smtpConfiguration the smtpConfiguration
	 * @param from the senders email address
	 * @param subject the email's subject
	 * @param to the receivers email address
	 * @param entityContext context to be used to load the attachments
	 * @param attachment the email's attachment
	 * @throws CoreException exception
	 */
	public static void mail(ISMTPConfiguration smtpConfiguration, String from,
			String subject, String to, IContext entityContext,
			IDravivoObject attachment) throws CoreException
	{
		// The single attachment becomes a one-element list; a null attachment is still added as a
		// null entry.
		List<IDravivoObject> attachments = new ArrayList<IDravivoObject>();
		attachments.add(attachment);
		
		List<String> toList = new ArrayList<String>();
		toList.add(to);
		
		// entityContext is passed on so the delegate can load the attachment.
		mail(smtpConfiguration, from, subject, toList, null, null,
				entityContext, attachments);
	}

	/**
	 * Sends an email with single attachment.
	 * 
	 * @param smtpConfiguration the smtpConfiguration
	 * @param replyTo
	 * @param from the senders email address
	 * @param subject the email's subject
	 * @param to the receivers email address
	 * @param entityContext context to be used to load the attachments
	 * @param attachment the email's attachment
	 * @throws CoreException exception
	 */
	public static void mail(ISMTPConfiguration smtpConfiguration, String replyTo,
			String from, String subject, String to, IContext entityContext,
			IDravivoObject attachment) throws CoreException
	{
		// Builds the same one-element lists as the overload without replyTo.
		List<IDravivoObject> attachments = new ArrayList<IDravivoObject>();
		attachments.add(attachment);
		
		List<String> toList = new ArrayList<String>();
		toList.add(to);
		
		mail(smtpConfiguration, replyTo, from, subject, toList, null, null
				, entityContext, attachments);
	}
}
