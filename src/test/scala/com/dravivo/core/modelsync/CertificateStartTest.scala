/*
 * Makes fresh RSA keys and self-signed certificates with Bouncy Castle, writes a DER CA
 * certificate and a PKCS12 client store into a temporary directory, and passes their paths as
 * settings to a launcher on a new base path. The first test starts it and reads back the JKS
 * keystore under model/resources, checking the SSL system properties, the CA entry, the client key
 * and that cacerts' own entries remain. The other tests show two failures: a count mismatch
 * between certificates and passwords refused by update_configuration, and a wrong password leaving
 * the runtime BROKEN. Each launcher is stopped and awaited in a finally block.
 */
package com.dravivo.core.modelsync

import java.io.{File, FileInputStream, FileOutputStream}
import java.math.BigInteger
import java.security.cert.X509Certificate
import java.security.{KeyPair, KeyPairGenerator, KeyStore, Security}
import java.util.Date

import com.dravivo.core.action.admin.AdminActionFixture
import com.dravivo.host.Launcher
import com.dravivo.testing.OwnRuntime
import javax.security.auth.x500.X500Principal
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.json.JSONObject
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The start reads the configured certificates (CertificateProcessor, run by MxRuntimeImpl before the
 * components start): the CA certificates (CACertificates) and the PKCS12 client certificates
 * (ClientCertificates with ClientCertificatePasswords) join a copy of the JVM's cacerts, written
 * under the resources path, which the JVM's SSL key and trust store properties then name.
 */
class CertificateStartTest {
  // Runs for every test instance JUnit creates; addProvider does nothing when the provider is
  // already installed. The "BC" name in certificate needs it.
  Security.addProvider(new BouncyCastleProvider)

  private def keyPair(): KeyPair = { val g = KeyPairGenerator.getInstance("RSA"); g.initialize(1024); g.generateKeyPair() }

  private def certificate(name: String, keys: KeyPair): X509Certificate = {
    val g = new X509V3CertificateGenerator
    // The nanosecond clock gives each certificate generated in a run its own serial number.
    g.setSerialNumber(BigInteger.valueOf(System.nanoTime))
    g.setIssuerDN(new X500Principal("CN=" + name)); g.setSubjectDN(new X500Principal("CN=" + name))
    // Valid from one minute ago (60000 ms) to one day ahead (86400000 ms).
    g.setNotBefore(new Date(System.currentTimeMillis - 60000)); g.setNotAfter(new Date(System.currentTimeMillis + 86400000L))
    g.setPublicKey(keys.getPublic); g.setSignatureAlgorithm("SHA256WithRSAEncryption")
    g.generate(keys.getPrivate, "BC")
  }

  /**
   * Returns the path so the call can stand directly as a setting's value.
   */
  private def write(file: File, bytes: Array[Byte]): String = { val o = new FileOutputStream(file); try o.write(bytes) finally o.close(); file.getPath }

  /** A base path with the resources directory and a launcher on it, configured but not started. */
  private def launcher(settings: (String, String)*): (File, Launcher) = {
    val base = AdminActionFixture.basePath()
    // The keystore is written into this directory, which the first test reads back as
    // model/resources/keystore.
    new File(base, "model/resources").mkdirs()
    (base, new OwnRuntime(base, false, settings: _*).launcher)
  }

  private def pkcs12(file: File, keys: KeyPair, cert: X509Certificate, password: String): String = {
    val p12 = KeyStore.getInstance("PKCS12")
    // Loading with nulls creates an empty store, which must happen before entries can be set.
    p12.load(null, null)
    // The private key goes under the alias "client", protected by the store's own password, with a
    // chain of just its certificate.
    p12.setKeyEntry("client", keys.getPrivate, password.toCharArray, Array(cert))
    val o = new FileOutputStream(file); try p12.store(o, password.toCharArray) finally o.close()
    file.getPath
  }

  @Test def theStartAddsTheConfiguredCertificatesToTheJvmsStores(): Unit = {
    val dir = java.nio.file.Files.createTempDirectory("certs").toFile
    val ca = certificate("Test CA", keyPair())
    val clientKeys = keyPair()
    val client = certificate("Test client", clientKeys)
    val (base, l) = launcher(
      "CACertificates" -> write(new File(dir, "ca.crt"), ca.getEncoded),
      "ClientCertificates" -> pkcs12(new File(dir, "client.p12"), clientKeys, client, "s3cret"),
      "ClientCertificatePasswords" -> "s3cret")
    try {
      val answer = l.start()
      // A result of 0 means the start succeeded; the answer text serves as the failure message.
      assertEquals(answer.toString, 0, answer.getInt("result"))

      val store = new File(base, "model/resources/keystore")
      assertEquals(store.getAbsolutePath, System.getProperty("javax.net.ssl.trustStore"))
      assertEquals(store.getAbsolutePath, System.getProperty("javax.net.ssl.keyStore"))
      val password = System.getProperty("javax.net.ssl.trustStorePassword")
      // Key and trust store share one password, which is also used to open the store and its key
      // below.
      assertEquals(password, System.getProperty("javax.net.ssl.keyStorePassword"))
      val ks = KeyStore.getInstance("JKS")
      val in = new FileInputStream(store); try ks.load(in, password.toCharArray) finally in.close()

      val caAlias = ks.getCertificateAlias(ca)
      assertNotNull("the CA certificate is trusted", caAlias)
      assertTrue(ks.isCertificateEntry(caAlias))
      // The client's key, under the store's password, with its certificate.
      val clientAlias = ks.aliases.asScala.find(a => ks.isKeyEntry(a) && ks.getCertificate(a) == client)
      assertTrue("the client certificate has a key entry", clientAlias.isDefined)
      assertArrayEquals(clientKeys.getPrivate.getEncoded, ks.getKey(clientAlias.get, password.toCharArray).getEncoded)
      // The JVM's own trusted certificates stay.
      val cacerts = KeyStore.getInstance("JKS")
      val jin = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))
      try cacerts.load(jin, "changeit".toCharArray) finally jin.close()
      // Two more than cacerts, which is read with the JDK's default password: the CA's certificate
      // entry and the client's key entry.
      assertEquals(cacerts.size + 2, ks.size)
    } finally {
      l.run("shutdown", new JSONObject); l.stop(); l.awaitStop()
    }
  }

  /** A client certificate needs its password: a count that differs is refused with the configuration. */
  @Test def clientCertificatesWithoutTheirPasswordsAreRefused(): Unit = {
    val dir = java.nio.file.Files.createTempDirectory("certs").toFile
    val keys = keyPair()
    val file = pkcs12(new File(dir, "client.p12"), keys, certificate("Test client", keys), "s3cret")
    val (_, l) = launcher()
    try {
      // One client certificate against zero passwords.
      val answer = l.run("update_configuration", new JSONObject().put("ClientCertificates", file))
      assertNotEquals(answer.toString, 0, answer.getInt("result"))
      assertTrue(answer.toString, answer.toString.contains("The amount of client certificate passwords does not match the amount of client certificates."))
    } finally { l.stop(); l.awaitStop() }
  }

  /** A wrong password of a client certificate makes the start fail, and the runtime stays broken. */
  @Test def aWrongClientCertificatePasswordFailsTheStart(): Unit = {
    val dir = java.nio.file.Files.createTempDirectory("certs").toFile
    val keys = keyPair()
    val (_, l) = launcher(
      "ClientCertificates" -> pkcs12(new File(dir, "client.p12"), keys, certificate("Test client", keys), "s3cret"),
      "ClientCertificatePasswords" -> "wrong")
    try {
      val answer = l.start()
      assertNotEquals(answer.toString, 0, answer.getInt("result"))
      // The failed start leaves the runtime in status BROKEN rather than back in CREATED.
      assertEquals("BROKEN", l.getRuntime.getStatus.toString)
    } finally { l.stop(); l.awaitStop() }
  }
}
