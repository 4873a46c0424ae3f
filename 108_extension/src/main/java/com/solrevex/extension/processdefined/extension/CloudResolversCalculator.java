/*
 * Scans a folder of custom operator definitions and writes two resource files into an extension
 * jar. The files list parameters whose operator is a process-suggestion helper, or an
 * attribute-subset helper with fixed values. The package-level calculate drives the work. The
 * private calculate parses each file into a template and process and sorts its "value" parameters
 * into two text buffers. addToBuilder formats each buffer line.
 */
package com.solrevex.extension.processdefined.extension;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.extension.processdefined.operator.parameter.AttributeSubsetParameterHelper;
import com.solrevex.extension.processdefined.operator.parameter.ProcessSuggestionParameterHelper;
import com.solrevex.extension.processdefined.util.CustomParameterInfo;
import com.solrevex.operator.Operator;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.xml.sax.SAXException;

/**
 * Has no constants, so it only groups static helpers and cannot be instantiated.
 */
enum CloudResolversCalculator {

	;

	/**
	 * Returns null both when no folder is given and on success. Any I/O or XML parse failure
	 * becomes a CreationError instead of an exception, though entries already written stay in the
	 * jar.
	 */
	static ExtensionCreator.CreationError calculate(Path processes, JarOutputStream jarOut) {
		if (processes == null) {
			return null;
		}
		try {
			Map<String, String> fileContent = calculate(processes);
			for (Map.Entry<String, String> entry : fileContent.entrySet()) {
				// An empty buffer means no parameter matched, so that resource is left out rather
				// than written as an empty entry.
				if (!entry.getValue().isEmpty()) {
					jarOut.putNextEntry(new ZipEntry(entry.getKey()));
					jarOut.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (IOException | XMLException | SAXException e) {
			return new ExtensionCreator.CreationError("Failed to write resolver parameters", e);
		}
		return null;
	}

	private static Map<String, String> calculate(Path processes) throws IOException, SAXException, XMLException {
		StringBuilder suggestionBuilder = new StringBuilder();
		StringBuilder fixedSubsetBuilder = new StringBuilder();
		for (Path path : ExtensionCreationHelper.getAllContent(processes)) {
			try (InputStream ins = Files.newInputStream(path)) {
				CustomOperatorTemplate template = new CustomOperatorTemplate(ins);
				com.solrevex.Process process = template.getProcessWithoutGUI();
				for (CustomParameterInfo parameter : template.getParameters()) {
					// A parameter is checked against both helper types independently, so one
					// parameter could land in both buffers.
					if ("value".equals(parameter.getParameter())) {
						Operator operator = process.getOperator(parameter.getOperator());
						if (operator instanceof ProcessSuggestionParameterHelper) {
							addToBuilder(path, parameter, suggestionBuilder);
						}
					}
					if ("value".equals(parameter.getParameter())) {
						Operator operator = process.getOperator(parameter.getOperator());
						// Subset parameters count only when the operator's use_fixed_values flag
						// is set.
						if ((operator instanceof AttributeSubsetParameterHelper)
								&& (operator.getParameterAsBoolean("use_fixed_values"))) {
							addToBuilder(path, parameter, fixedSubsetBuilder);
						}
					}
				}
			}
		}
		Map<String, String> contents = new HashMap<>();
		contents.put("com/solrevex/extension/resources/process_operators/process_suggestion_parameters",
				suggestionBuilder.toString());
		contents.put("com/solrevex/extension/resources/process_operators/from_enum_subset_parameters",
				fixedSubsetBuilder.toString());
		return contents;
	}

	/**
	 * Each line is the file name with every ".cusop" occurrence removed and passed through
	 * toSnakeCase, then a colon, the parameter alias and a newline.
	 */
	private static void addToBuilder(Path path, CustomParameterInfo parameter, StringBuilder builder) {
		builder.append(ProcessDefinedOperators.toSnakeCase(path.getFileName().toString().replace(".cusop", "")))
				.append(":").append(parameter.getAlias()).append("\n");
	}

}
