/*
 * Builds one JKS key store from the JVM's bundled cacerts file plus caller-supplied certificates,
 * writes it to a "keystore" file under the configuration's resources path, and makes it the
 * process-wide SSL key store and trust store. readCertificates drives the whole sequence: it loads
 * cacerts, creates a random password, adds the CA certificates as trusted entries, then adds the
 * private keys and chains from PKCS12 client bundles. It then stores the file and sets the
 * javax.net.ssl system properties. The one random password both encrypts the written file and
 * protects every imported private key, so the JSSE key store password property opens both.
 */
package com.dravivo.core.conf;

import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

// All certificate processing is done within the same store.
public final class CertificateProcessor {

	private final ILogNode logger;

	public CertificateProcessor(final ILogNode logger) {
		this.logger = logger;
	}

	public void readCertificates(final Configuration config,
			final List<InputStream> caCertificates,
			final List<InputStream> clientCertificates,
			final List<String> passwords, final String certificatesStorePass)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException,
			UnrecoverableKeyException {

		// With both lists empty no file is written, and the javax.net.ssl properties keep whatever
		// values they already had.
		if (caCertificates.size() == 0 && clientCertificates.size() == 0)
			return;

		logger.debug("Processing certificates, found "
				+ caCertificates.size() + " authority certificates and "
				+ clientCertificates.size() + " client certificates.");

		final KeyStore store = loadJavaKeyStore(certificatesStorePass);
		// A new UUID string is created on each call, so each run writes a file under a different
		// password and overwrites the previous "keystore" file.
		final String password = UUID.randomUUID().toString();
		setCACertificates(caCertificates, store);
		setClientCertificates(clientCertificates, passwords, store, password);
		final File keystoreFile = new File(config.getResourcesPath(),
				"keystore");
		try (final FileOutputStream fos = new FileOutputStream(keystoreFile)) {
			store.store(fos, password.toCharArray());
		}

		// These properties are JVM-wide and are set only after store() succeeds; if writing
		// throws, they stay unchanged.
		System.setProperty("javax.net.ssl.keyStore",
				keystoreFile.getAbsolutePath());
		System.setProperty("javax.net.ssl.keyStorePassword", password);
		System.setProperty("javax.net.ssl.trustStore",
				keystoreFile.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", password);

		logger.debug("Certificates were imported successfully.");
	}

	/**
	 * Reads <java.home>/lib/security/cacerts as JKS using the caller's password; only the
	 * in-memory copy is changed afterwards, and the cacerts file itself is never written.
	 */
	private KeyStore loadJavaKeyStore(final String certificatesStorePassword)
			throws KeyStoreException, IOException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException {
		final String javaHome = System.getProperty("java.home");
		final File store = new File(new File(new File(javaHome, "lib"),
				"security"), "cacerts");
		final KeyStore keyStore = KeyStore.getInstance("JKS");
		try (final FileInputStream fis = new FileInputStream(store)) {
			keyStore.load(fis, certificatesStorePassword.toCharArray());
		}
		return keyStore;
	}

	private void setCACertificates(final List<InputStream> caCertificates,
			final KeyStore store) throws CertificateException,
			KeyStoreException {
		int count = 0;
		final CertificateFactory CF = CertificateFactory.getInstance("X.509");
		for (final InputStream certStream : caCertificates) {
			// Each stream is parsed as one X.509 certificate under a random UUID alias, so the
			// same certificate given twice becomes two entries rather than one overwriting the
			// other.
			final Certificate cert = CF.generateCertificate(certStream);
			store.setCertificateEntry(UUID.randomUUID().toString(), cert);
			count++;
		}
		if (count > 0)
			logger.info("Added " + count + " authority certificate(s).");

	}

	private void setClientCertificates(
			final List<InputStream> clientCertificates,
			final List<String> passwords, final KeyStore store,
			final String password) throws KeyStoreException, IOException,
			NoSuchAlgorithmException, CertificateException,
			UnrecoverableKeyException {
		int count = 0;
		// passwords is read in parallel with clientCertificates, so entry i opens bundle i; a
		// shorter passwords list throws IndexOutOfBoundsException partway through.
		for (int i = 0; i < clientCertificates.size(); i++) {
			final InputStream clientCert = clientCertificates.get(i);
			final KeyStore ks = KeyStore.getInstance("PKCS12");
			final char[] certPassword = passwords.get(i).toCharArray();
			ks.load(clientCert, certPassword);
			final Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				final String alias = aliases.nextElement();
				final Key key = ks.getKey(alias, certPassword);
				final Certificate[] chain = ks.getCertificateChain(alias);
				// Each key is re-protected with the shared random password instead of its bundle
				// password; count counts aliases, not files, so one bundle with two aliases adds
				// 2.
				store.setKeyEntry(UUID.randomUUID().toString(), key,
						password.toCharArray(), chain);
				count++;
			}
		}
		if (count > 0)
			logger.info("Added " + count + " client certificate(s).");
	}

}
