/*
 * Builds one MIME message from an SMTP configuration, recipient lists, a Message body and
 * file-document attachments, then sends it through javax.mail Transport. send drives the flow: it
 * makes a session from createProperties and createAuthenticator, sets the addresses and builds a
 * mixed multipart from the createBody part followed by the createAttachment parts. Authentication
 * is on only when the user name is non-blank, and isEmpty is the shared blank test. Messaging
 * failures and attachment read failures come back as a CoreException naming the subject.
 */
package com.dravivo.modules.email;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.modules.email.interfaces.ISMTPConfiguration;
import com.dravivo.systemwideinterfaces.SystemModuleConstants;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.activation.DataHandler;

/**
 * Sends one message over SMTP with javax.mail. Attachments are file documents whose contents are
 * read through the component's core in the given context.
 */
public class Sender {

	private final LocalComponent component;
	private final IContext context;

	public Sender(LocalComponent component, IContext context) {
		this.component = component;
		this.context = context;
	}

	/**
	 * The message carries the plain body, the HTML body or both (as alternatives). Null lists and
	 * null attachments are skipped.
	 */
	public void send(ISMTPConfiguration configuration, Message message, String subject, List<String> to, List<String> cc,
			List<String> bcc, List<IDravivoObject> attachments) throws CoreException {
		try {
			// When no user name is set, the authenticator is null, which matches the auth property
			// being "false".
			Session session = Session.getInstance(createProperties(configuration), createAuthenticator(configuration));
			MimeMessage mimeMessage = new MimeMessage(session);
			mimeMessage.setFrom(new InternetAddress(configuration.getFromAddress()));
			// InternetAddress.parse accepts a comma-separated list, so "a@x, b@y" sets two
			// reply-to addresses.
			if (!isEmpty(configuration.getReplyToAddress()))
				mimeMessage.setReplyTo(InternetAddress.parse(configuration.getReplyToAddress()));
			// Each list entry is parsed on its own and may hold several comma-separated addresses.
			// Blank entries and a null list add nothing.
			addRecipients(mimeMessage, javax.mail.Message.RecipientType.TO, to);
			addRecipients(mimeMessage, javax.mail.Message.RecipientType.CC, cc);
			addRecipients(mimeMessage, javax.mail.Message.RecipientType.BCC, bcc);
			mimeMessage.setSubject(subject, "UTF-8");
			mimeMessage.setSentDate(new Date());

			MimeBodyPart body = createBody(message);
			// The body is always the first part, and attachments follow in list order.
			MimeMultipart mixed = new MimeMultipart("mixed");
			mixed.addBodyPart(body);
			if (attachments != null) {
				for (IDravivoObject attachment : attachments) {
					if (attachment != null)
						mixed.addBodyPart(createAttachment(attachment));
				}
			}
			mimeMessage.setContent(mixed);
			// saveChanges writes the derived headers, such as Content-Type and Message-ID, before
			// the message is sent.
			mimeMessage.saveChanges();
			Transport.send(mimeMessage);
		} catch (MessagingException e) {
			throw new CoreException("Sending e-mail '" + subject + "' failed: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new CoreException("Reading an attachment of e-mail '" + subject + "' failed", e);
		}
	}

	private Properties createProperties(ISMTPConfiguration configuration) {
		Properties properties = new Properties();
		properties.put("mail.transport.protocol", "smtp");
		properties.put("mail.smtp.host", configuration.getSMTPHost());
		// The port is stored as a string so that javax.mail can read it from the Properties.
		properties.put("mail.smtp.port", String.valueOf(configuration.getSMTPPort()));
		// A whitespace-only user name such as "  " gives "false", in step with createAuthenticator
		// returning null.
		properties.put("mail.smtp.auth", String.valueOf(!isEmpty(configuration.getUserName())));
		if (configuration.useSSLSMTP()) {
			properties.put("mail.smtp.ssl.enable", "true");
			// Server identity checking is configured only when SSL is enabled.
			properties.put("mail.smtp.ssl.checkserveridentity", String.valueOf(configuration.checkServerIdentity()));
		}
		return properties;
	}

	private Authenticator createAuthenticator(final ISMTPConfiguration configuration) {
		if (isEmpty(configuration.getUserName()))
			return null;
		return new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(configuration.getUserName(), configuration.getUserPass());
			}
		};
	}

	private void addRecipients(MimeMessage mimeMessage, javax.mail.Message.RecipientType type, List<String> addresses)
			throws MessagingException {
		if (addresses == null)
			return;
		for (String address : addresses) {
			if (!isEmpty(address))
				mimeMessage.addRecipients(type, InternetAddress.parse(address));
		}
	}

	private MimeBodyPart createBody(Message message) throws MessagingException {
		String plain = message.getPlainBody();
		String html = message.getHtmlBody();
		MimeBodyPart body = new MimeBodyPart();
		// When both bodies are present, they become alternatives with the plain part first and the
		// HTML part last, because mail clients show the last alternative they can render.
		if (html != null && plain != null) {
			Multipart alternative = new MimeMultipart("alternative");
			MimeBodyPart plainPart = new MimeBodyPart();
			plainPart.setText(plain, "UTF-8");
			alternative.addBodyPart(plainPart);
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setText(html, "UTF-8", "html");
			alternative.addBodyPart(htmlPart);
			body.setContent(alternative);
		} else if (html != null) {
			body.setText(html, "UTF-8", "html");
		} else {
			// With neither body set, the message carries an empty plain-text body.
			body.setText(plain == null ? "" : plain, "UTF-8");
		}
		return body;
	}

	private MimeBodyPart createAttachment(IDravivoObject fileDocument) throws MessagingException, IOException {
		String name = fileDocument.getValue(context, SystemModuleConstants.FILE_DOCUMENT_NAME);
		// A blank name falls back to the object id, so id 42 gives "42". That name has no
		// extension, so no content type is guessed and the part becomes application/octet-stream.
		String fileName = isEmpty(name) ? String.valueOf(fileDocument.getId().toLong()) : name;
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		InputStream content = component.core().getFileDocumentContent(context, fileDocument);
		ByteArrayDataSource dataSource;
		try {
			// ByteArrayDataSource reads the whole stream into memory. The finally block closes the
			// stream even when that read fails.
			dataSource = new ByteArrayDataSource(content, contentType == null ? "application/octet-stream" : contentType);
		} finally {
			content.close();
		}
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(dataSource));
		part.setFileName(fileName);
		return part;
	}

	private static boolean isEmpty(String value) {
		// Trimming makes whitespace-only strings count as empty.
		return value == null || value.trim().isEmpty();
	}
}
