/*
 * Starts SMTP servers on the loopback address at ports the system picks, and collects each
 * delivered message with its envelope recipient in received. Mail is sent through EmailModule.mail
 * with a context built from stubs. The stubbed configuration carries a random XAS id, under which
 * the constructor registers an EmailModuleImpl. @After removes that registration and stops every
 * server, so tests don't see each other's module or mail. The stubbed core serves the same fixed
 * text as the content of any file document.
 */
package com.dravivo.modules.email

import java.io.{ByteArrayInputStream, InputStream}
import java.net.{InetAddress, ServerSocket}
import java.util.{Properties, UUID}
import java.util.concurrent.ConcurrentLinkedQueue

import com.dravivo.core.CoreException
import com.dravivo.core.component.{ICore, LocalComponent}
import com.dravivo.modules.email.internal.{EmailModuleImpl, EmailModuleProvider}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, ISession}
import com.dravivo.testing.{StartedRuntime, Stub, TestConfiguration}
import javax.mail.internet.{MimeMessage, MimeMultipart}
import javax.mail.Session
import javax.mail.Message.RecipientType
import org.junit.Assert._
import org.junit.{After, Test}
import org.subethamail.smtp.MessageContext
import org.subethamail.smtp.auth.{EasyAuthenticationHandlerFactory, LoginFailedException, UsernamePasswordValidator}
import org.subethamail.smtp.helper.SimpleMessageListener
import org.subethamail.smtp.server.SMTPServer

import scala.collection.JavaConverters._

/**
 * EmailModule (013) reaches the delegate wired for the context's XAS id (without a context, the
 * started runtime's main component's), here the module's EmailModuleImpl (004), which sends
 * through javax.mail to an SMTP server on the loopback address.
 */
class EmailModuleTest {
  /** (envelope recipient, message) as the SMTP server received them. */
  private val received = new ConcurrentLinkedQueue[(String, MimeMessage)]()
  private var servers = List[SMTPServer]()

  private def startServer(requireAuth: Boolean = false): Int = {
    // Port 0 lets the system choose a free port, which getPortAllocated reads back.
    val builder = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress).simpleMessageListener(new SimpleMessageListener {
      def accept(from: String, to: String) = true
      def deliver(from: String, to: String, data: InputStream): Unit =
        // deliver runs once per envelope recipient, so a mail to three addresses, blind copies
        // included, adds three entries.
        received.add((to, new MimeMessage(Session.getInstance(new Properties), data)))
    })
    // With requireAuth the server accepts only the login mailer with s3cret. Any other pair throws
    // LoginFailedException, which the sending side reports with code 535.
    if (requireAuth) builder.requireAuth().authenticationHandlerFactory(new EasyAuthenticationHandlerFactory(new UsernamePasswordValidator {
      def login(user: String, password: String, ctx: MessageContext): Unit =
        if (user != "mailer" || password != "s3cret") throw new LoginFailedException
    }))
    val server = builder.build()
    server.start()
    servers ::= server
    server.getPortAllocated
  }

  /**
   * A random id keeps this test's registration apart from the started runtime's and from other
   * tests'.
   */
  private val xasId = "email-test-" + UUID.randomUUID
  private val configuration = TestConfiguration("XASId" -> xasId)
  private val fileContent = "Kilometres: 1200".getBytes("UTF-8")
  /**
   * Each call opens a new stream over the same bytes, so every attachment read starts at the
   * beginning.
   */
  private val core = Stub[ICore] { case ("getFileDocumentContent", _) => new ByteArrayInputStream(fileContent) }
  private val component = Stub[LocalComponent] {
    case ("configuration", _) => configuration
    case ("core", _) => core
  }
  private val session = Stub[ISession] { case ("getComponent", _) => component }
  private val context: IContext = Stub[IContext] { case ("getSession", _) => session }
  EmailModuleProvider.emailModules.put(xasId, new EmailModuleImpl)

  @After def stop(): Unit = {
    servers.foreach(_.stop())
    EmailModuleProvider.emailModules.remove(xasId)
  }

  /**
   * The arguments are port, host, user, password, a flag, the From address and the Reply-To
   * address, as the assertions read them. The empty user and password are used against servers
   * without login.
   */
  private def smtp(port: Int, user: String = "", password: String = "") =
    new SMTPConfiguration(port, "127.0.0.1", user, password, false, "app@example.com", "support@example.com")

  private def list(addresses: String*) = addresses.toList.asJava

  /** The CoreException that EmailModule declares, also where the class-loader Runner wraps it. */
  private def coreException(e: Throwable): CoreException = e match {
    case c: CoreException => c
    case null => throw new AssertionError("no CoreException in the cause chain")
    case _ => coreException(e.getCause)
  }

  /**
   * The mail text is the first part of the multipart body.
   */
  private def textOf(message: MimeMessage) =
    message.getContent.asInstanceOf[MimeMultipart].getBodyPart(0).getContent

  @Test def sendsAMailToEveryRecipient(): Unit = {
    val port = startServer()
    // The non-ASCII subject and body check that the encoding survives the round trip. The three
    // lists are To, Cc and Bcc.
    EmailModule.mail(smtp(port), "Größe der Flotte", "Zwölf Wagen", list("alice@example.com"), list("bob@example.com"),
      list("carol@example.com"), context, null)

    // Compared as a set, since delivery order is not asserted.
    assertEquals(Set("alice@example.com", "bob@example.com", "carol@example.com"), received.asScala.map(_._1).toSet)
    val message = received.peek._2
    assertEquals("Größe der Flotte", message.getSubject)
    assertEquals("app@example.com", message.getFrom.head.toString)
    assertEquals("support@example.com", message.getReplyTo.head.toString)
    assertEquals("alice@example.com", message.getRecipients(RecipientType.TO).head.toString)
    assertEquals("bob@example.com", message.getRecipients(RecipientType.CC).head.toString)
    assertNull("a blind copy is not shown in the headers", message.getHeader("Bcc"))
    assertEquals("Zwölf Wagen", textOf(message))
  }

  @Test def aSourceAddressReplacesTheConfiguredSender(): Unit = {
    val port = startServer()
    EmailModule.mail(smtp(port), "noreply@example.com", "Report", "See attached", list("alice@example.com"), null, null, context, null)
    val message = received.peek._2
    assertEquals("noreply@example.com", message.getFrom.head.toString)
    assertEquals("support@example.com", message.getReplyTo.head.toString)
  }

  @Test def attachesFileDocumentsAndSkipsNullEntries(): Unit = {
    val document = Stub[IDravivoObject] {
      case ("getValue", Seq(_, "Name")) => "mileage.txt"
      case ("getId", _) => Stub[IDravivoIdentifier] { case ("toLong", _) => 42L }
    }
    val port = startServer()
    // The null entry is skipped, so the message holds the text part and one attachment, two parts
    // in all.
    EmailModule.mail(smtp(port), "Mileage", "Attached", list("alice@example.com"), null, null, context, java.util.Arrays.asList[IDravivoObject](null, document))
    val parts = received.peek._2.getContent.asInstanceOf[MimeMultipart]
    assertEquals(2, parts.getCount)
    val attachment = parts.getBodyPart(1)
    assertEquals("mileage.txt", attachment.getFileName)
    assertTrue(attachment.getContentType, attachment.getContentType.startsWith("text/plain"))
    assertEquals("Kilometres: 1200", scala.io.Source.fromInputStream(attachment.getInputStream, "UTF-8").mkString)
  }

  @Test def logsInWithTheConfiguredUserAndReportsARefusedLogin(): Unit = {
    val port = startServer(requireAuth = true)
    EmailModule.mail(smtp(port, "mailer", "s3cret"), "Signed in", "Hello", list("alice@example.com"), null, null, context, null)
    assertEquals(1, received.size)
    try {
      EmailModule.mail(smtp(port, "mailer", "wrong"), "Refused", "Hello", list("alice@example.com"), null, null, context, null)
      fail("a refused login must fail the send")
    } catch {
      case e: Exception => assertTrue(e.toString, coreException(e).getMessage.startsWith("Sending e-mail 'Refused' failed: 535"))
    }
    // Only the accepted login delivered, so the count stays at 1 after the refused one.
    assertEquals(1, received.size)
  }

  @Test def anUnreachableServerFailsWithACoreException(): Unit = {
    // Binds a free loopback port and closes the socket at once, leaving a port nothing listens on.
    val closedPort = { val s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress); try s.getLocalPort finally s.close() }
    try {
      EmailModule.mail(smtp(closedPort), "Lost", "Hello", list("alice@example.com"), null, null, context, null)
      fail("sending to a closed port must fail")
    } catch {
      case e: Exception => assertTrue(e.toString, coreException(e).getMessage.startsWith("Sending e-mail 'Lost' failed"))
    }
  }

  @Test def withoutAContextMailsThroughTheRuntimesMainComponent(): Unit = {
    StartedRuntime.core // started by the launcher, which wires the email module for its XAS id
    val port = startServer()
    // The overload without a context takes a single recipient address.
    EmailModule.mail(smtp(port), "Service due", "Car CD-34 needs service", "owner@example.org")
    assertEquals("owner@example.org", received.peek._1)
    assertEquals("Service due", received.peek._2.getSubject)
    assertEquals("Car CD-34 needs service", textOf(received.peek._2))
  }

  @Test(expected = classOf[IllegalStateException]) def aRuntimeWithoutAWiredModuleIsRefused(): Unit = {
    // With no module registered for the context's XAS id, mail throws IllegalStateException.
    EmailModuleProvider.emailModules.remove(xasId)
    EmailModule.mail(smtp(25), "Nowhere", "Hello", list("alice@example.com"), null, null, context, null)
  }
}
