/*
 * Builds one combined key store and trust store for the JVM's TLS connections from the supplied
 * certificates. readCertificates loads the JDK's bundled cacerts store with the given password. It
 * adds each X.509 authority certificate and each key entry found in the PKCS12 client stores, then
 * writes the result to a file named keystore under the configuration's resources directory.
 * Finally it points the javax.net.ssl key store and trust store system properties at that one
 * file. These properties are process-wide, so a later call replaces them.
 */
package com.dravivo.core.conf;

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
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class CertificateProcessor {

	private final ILogNode logger;

	public CertificateProcessor(ILogNode logger) {
		this.logger = logger;
	}

	public void readCertificates(Configuration config, List<InputStream> caCertificates,
			List<InputStream> clientCertificates, List<String> clientCertificatesPasswords,
			String javaKeyStorePassword)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException {
		// With no certificates at all, nothing is read or written and the JVM's existing SSL
		// properties stay untouched.
		if (caCertificates.size() == 0 && clientCertificates.size() == 0) {
			return;
		}

		logger.debug("Processing certificates, found " + caCertificates.size()
				+ " authority certificates and " + clientCertificates.size()
				+ " client certificates.");

		KeyStore javaKeyStore = this.loadJavaKeyStore(javaKeyStorePassword);
		// A fresh random password protects both the written store and every imported private key,
		// so the single keyStorePassword property unlocks the file and each key; it changes on
		// every run.
		String password = UUID.randomUUID().toString();
		this.setCACertificates(caCertificates, javaKeyStore);
		this.setClientCertificates(clientCertificates, clientCertificatesPasswords, javaKeyStore,
				password);

		// The file is written before the system properties name it, so they never point at a store
		// that does not exist yet.
		File trustStore = new File(config.getResourcesPath(), "keystore");
		try (FileOutputStream fos = new FileOutputStream(trustStore)) {
			javaKeyStore.store(fos, password.toCharArray());
		}

		System.setProperty("javax.net.ssl.keyStore", trustStore.getAbsolutePath());
		System.setProperty("javax.net.ssl.keyStorePassword", password);
		System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", password);

		logger.debug("Certificates were imported successfully.");

	}

	private KeyStore loadJavaKeyStore(String javaKeyStorePassword) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException {
		String javaHome = System.getProperty("java.home");
		// The base is the JDK's own java.home/lib/security/cacerts, so the authorities it already
		// holds stay trusted alongside the added ones.
		File sslConfigFile = new File(new File(new File(javaHome, "lib"), "security"), "cacerts");
		KeyStore javaKeyStore = KeyStore.getInstance("JKS");
		try (FileInputStream fis = new FileInputStream(sslConfigFile)) {
			javaKeyStore.load(fis, javaKeyStorePassword.toCharArray());
		}
		return javaKeyStore;
	}

	private void setCACertificates(List<InputStream> caCertificates, KeyStore javaKeyStore)
			throws CertificateException, KeyStoreException {
		int addCount = 0;
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Iterator<InputStream> iterator = caCertificates.iterator();

		while (iterator.hasNext()) {
			InputStream next = iterator.next();
			Certificate certificate = cf.generateCertificate(next);
			// Random aliases keep new entries from overwriting existing cacerts entries or each
			// other.
			javaKeyStore.setCertificateEntry(UUID.randomUUID().toString(), certificate);
			addCount++;
		}

		if (addCount > 0) {
			this.logger.info("Added " + addCount + " authority certificate(s).");
		}
	}

	private void setClientCertificates(List<InputStream> clientCertificates,
		List<String> clientCertificatesPasswords, KeyStore javaKeyStore, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
		int addCount = 0;

		for (int i = 0; i < clientCertificates.size(); i++) {
			InputStream clientCertificateStream = clientCertificates.get(i);

			KeyStore keystore = KeyStore.getInstance("PKCS12");
			// Passwords are matched to stores by index, so the password list must be at least as
			// long as the certificate list.
			char[] clientKeystorePassword = clientCertificatesPasswords.get(i).toCharArray();
			keystore.load(clientCertificateStream, clientKeystorePassword);

			Enumeration aliases = keystore.aliases();

			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				// Every alias in a PKCS12 store is copied, so one client file can add several
				// entries and raise addCount by more than one.
				Key key = keystore.getKey(alias, clientKeystorePassword);
				Certificate[] certificates = keystore.getCertificateChain(alias);
				String newAlias = UUID.randomUUID().toString();
				javaKeyStore.setKeyEntry(newAlias, key, password.toCharArray(), certificates);
				addCount++;
			}
		}

		if (addCount > 0) {
			this.logger.info("Added " + addCount + " client certificate(s).");
		}
	}

}
