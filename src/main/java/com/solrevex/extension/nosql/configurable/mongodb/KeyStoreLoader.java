package com.solrevex.extension.nosql.configurable.mongodb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Adds the certificates of a CA file to the trust of the JVM's TLS connections: the JVM's default trusted
 * certificates and these make the default SSL context. A file with a password is read as a key store (its
 * certificates are taken), one without as X.509 certificates (PEM or DER).
 */
public final class KeyStoreLoader {

	private KeyStoreLoader() {
	}

	public static void addKeyStoreToTrustStore(String caFile, String password) throws GeneralSecurityException, IOException {
		File file = new File(caFile);
		if (!file.isFile()) {
			throw new FileNotFoundException(caFile);
		}
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(null, null);
		TrustManagerFactory defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		defaults.init((KeyStore) null);
		int n = 0;
		for (javax.net.ssl.TrustManager manager : defaults.getTrustManagers()) {
			if (manager instanceof javax.net.ssl.X509TrustManager) {
				for (Certificate certificate : ((javax.net.ssl.X509TrustManager) manager).getAcceptedIssuers()) {
					trust.setCertificateEntry("default-" + n++, certificate);
				}
			}
		}
		if (password != null && !password.isEmpty()) {
			KeyStore store = KeyStore.getInstance(file, password.toCharArray());
			for (String alias : Collections.list(store.aliases())) {
				if (store.getCertificate(alias) != null) {
					trust.setCertificateEntry("ca-" + alias, store.getCertificate(alias));
				}
			}
		} else {
			try (InputStream in = new FileInputStream(file)) {
				for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
					trust.setCertificateEntry("ca-" + n++, certificate);
				}
			}
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		SSLContext.setDefault(context);
	}
}
