package com.solrevex.extension.pythonscripting.definition;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Loads the extension's script resources and reads operator declarations.
 */
public final class ConfigurationTools {

	private static final String RESOURCE_FOLDER = "/com/solrevex/extension/pythonscripting/";
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private ConfigurationTools() {}

	/**
	 * Reads a text resource of the extension, e.g. {@code scripts/transformer_entrypoint.py}.
	 */
	public static String loadTextFile(String resource) {
		try (InputStream stream = ConfigurationTools.class.getResourceAsStream(RESOURCE_FOLDER + resource)) {
			if (stream == null) {
				throw new IllegalStateException("Missing resource " + resource);
			}
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads a declaration; every declared parameter and port needs a name.
	 *
	 * @throws InvalidDeclarationException
	 * 		when a name is missing or a category parameter has no categories
	 * @throws JsonProcessingException
	 * 		when the text is no JSON of a declaration
	 */
	public static OperatorDeclaration readOperatorDeclaration(String json) throws IOException {
		OperatorDeclaration declaration = MAPPER.readValue(json, OperatorDeclaration.class);
		if (declaration == null) {
			throw new InvalidDeclarationException("The declaration is empty.");
		}
		if (declaration.getParameters() != null) {
			for (DynamicParameter parameter : declaration.getParameters()) {
				if (parameter.getName() == null || parameter.getName().isEmpty()) {
					throw new InvalidDeclarationException("A parameter has no name.");
				}
				if ("category".equals(parameter.getType()) && parameter.getCategories() == null) {
					throw new InvalidDeclarationException("The category parameter " + parameter.getName() + " has no categories.");
				}
			}
		}
		checkPorts(declaration.getInputs());
		checkPorts(declaration.getOutputs());
		return declaration;
	}

	private static void checkPorts(List<DynamicPort> ports) throws InvalidDeclarationException {
		if (ports != null) {
			for (DynamicPort port : ports) {
				if (port.getName() == null || port.getName().isEmpty()) {
					throw new InvalidDeclarationException("A port has no name.");
				}
			}
		}
	}
}
