package com.dravivo.modules.email;

import com.dravivo.core.CoreException;
import com.dravivo.modules.email.interfaces.ISMTPConfiguration;
import com.dravivo.modules.email.internal.EmailModuleProvider;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends e-mail using an implementation provided by the {@link com.dravivo.modules.email.internal.EmailModuleDelegate}.
 */
@Deprecated
public class EmailModule
{
	/**
	 * Sends email to specific e-mail address.
	 * 
	 * @param smtpConfig
	 *            the ISMTPConfiguration object containing the SMTP sever settings.
	 * @param subject
	 *            the title of the e-mail message.
	 * @param message
	 *            the content of the e-mail message.
	 * @param to
	 *            the e-mail address to sent the message to.
	 */
	public static void mail(ISMTPConfiguration smtpConfig, String subject, String message, String to) throws CoreException
	{
		// The single address is wrapped in a new mutable list because the full overload and the
		// delegate take only lists; cc, bcc, context and attachments are passed as null.
		List<String> toList = new ArrayList<String>();
		toList.add(to);
		// A null context makes the provider and the delegate use the runtime's main component.
		mail(smtpConfig, subject, message, toList, null, null, null, null);
	}

	/**
	 * Sends email to a list of e-mail addresses.
	 * 
	 * @param smtpConfig
	 *            the SMTPConfiguration object containing the SMTP sever settings.
	 * @param subject
	 *            the title of the e-mail message.
	 * @param message
	 *            the content of the e-mail message.
	 * @param to
	 *            a list of e-mail addresses to sent the message to.
	 * @param cc
	 *            a list of e-mail addresses to sent a carbon copy of the message to.
	 * @param bcc
	 *            a list of e-mail addresses to sent an invisible copy of the message to.
	 * @param context
	 *            the {@code IContext} in which the current operation is executed. Might be null.
	 * @param attachments
	 *            a list of {@code IDravivoObject}'s to attach to the message. Should be of entity "System.FileDocument" or
	 *            a specialization of it.
	 */
	public static void mail(ISMTPConfiguration smtpConfig, String subject, String message, List<String> to, List<String> cc, List<String> bcc, IContext context,
			List<IDravivoObject> attachments) throws CoreException
	{
		// A null sourceAddress is forwarded, so the choice of 'from' address is left to the
		// delegate and smtpConfig.
		mail(smtpConfig, null, subject, message, to, cc, bcc, context, attachments);
	}

	/**
	 * Sends email to a list of e-mail addresses.
	 * 
	 * @param smtpConfig
	 *            the SMTPConfiguration object containing the SMTP sever settings.
	 * @param sourceAddress
	 *            the 'from' {@code String} to use instead of the address specified in {@code smtpConfig}.
	 * @param subject
	 *            the title of the e-mail message.
	 * @param message
	 *            the content of the e-mail message.
	 * @param to
	 *            a list of e-mail addresses to sent the message to.
	 * @param cc
	 *            a list of e-mail addresses to sent a carbon copy of the message to.
	 * @param bcc
	 *            a list of e-mail addresses to sent an invisible copy of the message to.
	 * @param context
	 *            the {@code IContext} in which the current operation is executed. Might be null.
	 * @param attachments
	 *            a list of {@code IDravivoObject}'s to attach to the message. Should be of entity "System.FileDocument" or
	 *            a specialization of it.
	 */
	public static void mail(ISMTPConfiguration smtpConfig, String sourceAddress, String subject, String message, List<String> to, List<String> cc,
			List<String> bcc, IContext context, List<IDravivoObject> attachments) throws CoreException
	{
		// The delegate is looked up by the XAS id of the context's system configuration, or of the
		// runtime's main component when context is null; an unregistered id throws
		// IllegalStateException.
		EmailModuleProvider.get(context).mail(smtpConfig, sourceAddress, subject, message, to, cc, bcc, context, attachments);
	}

	/**
	 * Sends email to a specific e-mail address.
	 * 
	 * @param smtpConfig
	 *            the SMTPConfiguration object containing the SMTP sever settings.
	 * @param sourceAddress
	 *            the 'from' {@code String} to use instead of the address specified in {@code smtpConfig}.
	 * @param subject
	 *            the title of the e-mail message.
	 * @param message
	 *            the content of the e-mail message.
	 * @param to
	 *            the e-mail address to sent the message to.
	 */
	public static void mail(ISMTPConfiguration smtpConfig, String sourceAddress, String subject, String message, String to) throws CoreException
	{
		// Wrapped into a one-element list so that this overload shares the list-based path with
		// the others.
		List<String> toList = new ArrayList<String>();
		toList.add(to);
		// Context is null here as well, so the runtime's main component is used, as in the plain
		// four-argument overload.
		mail(smtpConfig, sourceAddress, subject, message, toList, null, null, null, null);
	}

	/**
	 * Sends an e-mail to a specific e-mail address with an attachment
	 * 
	 * @param smtpConfig
	 *            the SMTPConfiguration object containing the SMTP sever settings.
	 * @param subject
	 *            the title of the e-mail message.
	 * @param message
	 *            the content of the e-mail message.
	 * @param to
	 *            the e-mail address to sent the message to.
	 * @param context
	 *            the {@code IContext} in which the current operation is executed. Might be null.
	 * @param attachments
	 *            the {@code IDravivoObject} to attach to the message. Should be of entity "System.FileDocument" or a
	 *            specialization of it.
	 */
	public static void mail(ISMTPConfiguration smtpConfig, String subject, String message, String to, IContext context, IDravivoObject attachments)
			throws CoreException
	{
		// Exactly one entry is added even when attachments is null, so the delegate receives a
		// list of size 1 holding null rather than an empty list.
		List<IDravivoObject> attachmentsList = new ArrayList<IDravivoObject>();
		attachmentsList.add(attachments);
		List<String> toList = new ArrayList<String>();
		toList.add(to);
		// This overload forwards the caller's context, which the delegate then uses instead of the
		// runtime's main component.
		mail(smtpConfig, subject, message, toList, null, null, context, attachmentsList);
	}

	/**
	 * Sends an e-mail to a specific e-mail address with an attachment
	 * 
	 * @param smtpConfig
	 *            the SMTPConfiguration object containing the SMTP sever settings.
	 * @param sourceAddress
	 *            the 'from' {@code String} to use instead of the address specified in {@code smtpConfig}.
	 * @param subject
	 *            the title of the e-mail message.
	 * @param message
	 *            the content of the e-mail message.
	 * @param to
	 *            the e-mail address to sent the message to.
	 * @param context
	 *            the {@code IContext} in which the current operation is executed. Might be null.
	 * @param attachments
	 *            the {@code IDravivoObject} to attach to the message. Should be of entity "System.FileDocument" or a
	 *            specialization of it.
	 */
	public static void mail(ISMTPConfiguration smtpConfig, String sourceAddress, String subject, String message, String to, IContext context,
			IDravivoObject attachments) throws CoreException
	{
		// As in the overload without sourceAddress, a null attachment becomes a one-element list
		// containing null.
		List<IDravivoObject> attachmentsList = new ArrayList<IDravivoObject>();
		attachmentsList.add(attachments);
		List<String> toList = new ArrayList<String>();
		toList.add(to);
		// The source address overrides the configured 'from' address only if the delegate honours
		// it; this method passes it through unchanged.
		mail(smtpConfig, sourceAddress, subject, message, toList, null, null, context, attachmentsList);
	}
}
