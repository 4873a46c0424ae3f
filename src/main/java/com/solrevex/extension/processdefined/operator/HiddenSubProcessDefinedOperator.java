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
 * Operator class for Subprocess-Operators with potentially hidden definition.
 */
public class HiddenSubProcessDefinedOperator extends AbstractSubProcessDefinedOperator {

	private final String resourcePath;
	private final Plugin plugin;

	/**
	 * Creates a new Object. Used by SolreVex.
	 *
	 * @param description
	 * 		the operator description, not {@code null}
	 */
	public HiddenSubProcessDefinedOperator(OperatorDescription description) {
		super(description);
		if (!(description instanceof CustomOperatorDescription)) {
			throw new IllegalArgumentException("not custom operator description");
		}
		// The resource path is only available from a CustomOperatorDescription.
		resourcePath = ((CustomOperatorDescription) description).getResourcePath();
		plugin = description.getProvider();
		// Kept after the field assignments: loadTemplate reads both fields, and they are null
		// until set here.
		start();
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	@Override
	public String getPathForError() {
		return resourcePath;
	}

	/**
	 * Decrypts and reads the template from the resource path of the plugin.
	 *
	 * @return the decrypted template
	 * @throws IOException
	 * 		if the resource could not be found or the template could not be created
	 */
	@Override
	public CustomOperatorTemplate loadTemplate() throws IOException {
		if (resourcePath != null) {
			// Uses HiddenProcessDefinedOperator's name, not this class's, so both hidden operator
			// kinds share one key. Renaming that class changes the key used here as well.
			byte[] keyBytes = HiddenProcessDefinedOperator.class.getSimpleName().getBytes(StandardCharsets.UTF_8);
			SecretKey secretKey = new SecretKeySpec(keyBytes, 0, 16, "AES");
			try {
				// Must match the transformation the resource was encrypted with.
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, secretKey);
				try (InputStream resourceInputStream = ProcessDefinedOperators.getResourceStream(resourcePath, plugin);
					 InputStream inputStream = new CipherInputStream(resourceInputStream, cipher)) {
					return new CustomOperatorTemplate(inputStream);

				}
			} catch (SAXException e) {
				throw new IOException("Cannot parse defining xml': " + e, e);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
				// Cipher setup failures are reported as IOException, like every other load
				// failure.
				throw new IOException("Cannot deobfuscate defining xml': " + e, e);
			}
		}
		// No resource path means there is no template.
		return null;
	}

}
