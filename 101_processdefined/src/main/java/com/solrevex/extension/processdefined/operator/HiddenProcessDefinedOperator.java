package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.xml.sax.SAXException;

/**
 * A {@link AbstractProcessDefinedOperator} that is always hidden. It loads its obfuscated process template from the
 * resource path of its {@link CustomOperatorDescription}.
 */
public class HiddenProcessDefinedOperator extends AbstractProcessDefinedOperator {

	/**
	 * Both fields are final and assigned before start() is called.
	 */
	private final String resourcePath;
	private final Plugin plugin;

	/**
	 * Construct the operator and calls {@link #start()}.
	 * 
	 * @param description
	 *            the description of this operator. The instance must be a {@link CustomOperatorDescription}; its
	 *            provider and resource path are used to load the template.
	 * @throws IllegalArgumentException
	 *             if the operator description is not a {@link CustomOperatorDescription}
	 */
	public HiddenProcessDefinedOperator(OperatorDescription description) {
		super(description);
		// The check follows super because super must come first. Any other description type is
		// rejected.
		if (!(description instanceof CustomOperatorDescription)) {
			throw new IllegalArgumentException("not custom operator description");
		}
		resourcePath = ((CustomOperatorDescription) description).getResourcePath();
		plugin = description.getProvider();
		// Called last so that resourcePath and plugin are already set when the template is loaded.
		start();
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	/**
	 * Returns the resource path of the {@link CustomOperatorDescription} instance.
	 */
	@Override
	protected String getPathForError() {
		return resourcePath;
	}

	/**
	 * Loads the process template from the resource path specified in the {@link CustomOperatorDescription} instance.
	 */
	@Override
	protected CustomOperatorTemplate loadTemplate() throws IOException {
		// nothing to load without a resource path
		if (resourcePath != null) {
			// the template is AES-obfuscated with the first 16 bytes of the simple class name as key
			byte[] keyBytes = getClass().getSimpleName().getBytes(StandardCharsets.UTF_8);
			// The key depends on the simple class name. Renaming the class changes it and makes
			// existing resources unreadable, and a name shorter than 16 UTF-8 bytes makes
			// SecretKeySpec throw.
			SecretKey secretKey = new SecretKeySpec(keyBytes, 0, 16, "AES");
			try {
				// Uses the provider's default mode and padding, which must match how the resources
				// were written.
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, secretKey);
				// Decryption happens while the template reads the stream. Both streams are closed
				// on exit.
				try (InputStream in = ProcessDefinedOperators.getResourceStream(resourcePath, plugin);
					 InputStream cin = new CipherInputStream(in, cipher)) {
					return new CustomOperatorTemplate(cin);
				}
			} catch (SAXException e) {
				// Checked exceptions are wrapped because loadTemplate declares only IOException.
				throw new IOException("Cannot parse defining xml': " + e, e);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
				throw new IOException("Cannot deobfuscate defining xml': " + e, e);
			}
		}
		// Returns null when no resource path was given.
		return null;
	}
}
