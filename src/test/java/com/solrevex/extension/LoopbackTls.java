package com.solrevex.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The TLS of the tests' loopback servers: a self-signed key made by the JDK's keytool, in a PKCS12 store. */
public final class LoopbackTls {

	public static final String PASSWORD = "changeit";

	private LoopbackTls() {}

	/** A new store in the file (password {@link #PASSWORD}) holding a key for the name and subject alternative names. */
	public static KeyStore keyStore(File file, String commonName, String subjectAlternativeNames) throws Exception {
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "loopback", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12", "-keystore", file.getPath(),
				"-storepass", PASSWORD, "-keypass", PASSWORD, "-validity", "2", "-dname", "CN=" + commonName,
				"-ext", "SAN=" + subjectAlternativeNames).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	}

	/** A context that serves with the store's key and trusts its certificate. */
	public static SSLContext context(KeyStore store) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return tls;
	}
}
