package com.solrevex.extension.processdefined.extension;

import com.solrevex.Process;
import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.extension.processdefined.operator.parameter.ProcessSuggestionParameterHelper;
import com.solrevex.extension.processdefined.util.CustomParameterInfo;
import com.solrevex.operator.Operator;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.xml.sax.SAXException;

/**
 * Calculates and stores the file that lists the custom operator parameters which offer process suggestions.
 *
 */
enum ProcessSuggestionsCalculator {

	/**
	 * An enum without constants, used only to hold static methods.
	 */
	;

	/**
	 * Writes the list of parameters whose operators offer process suggestions to the jar stream. Nothing is written if no process folder
	 * is given or no such parameter exists.
	 *
	 * @param processes
	 *            the path to the folder that contains the processes
	 * @param jarOut
	 *            the jar stream to store the calculated information
	 * @return a creation error or {@code null}
	 */
	static ExtensionCreator.CreationError calculate(Path processes, JarOutputStream jarOut) {
		// Without a process folder there is nothing to compute, and this is not an error.
		if (processes == null) {
			return null;
		}

		try {
			String fileContent = calculate(processes);
			// The entry is only created when at least one line exists, so a missing entry means no
			// such parameter.
			if (!fileContent.isEmpty()) {
				jarOut.putNextEntry(new ZipEntry("com/solrevex/extension/resources/process_operators/process_suggestion_parameters"));
				jarOut.write(fileContent.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException | XMLException | SAXException e) {
			return new ExtensionCreator.CreationError("Failed to write process suggestion parameters", e);
		}
		return null;
	}

	/**
	 * Checks all custom operator templates and returns the content, which is a newline-separated list of "operator_name:parameter_alias".
	 * 
	 * @param processes
	 *            the path to the folder that contains the processes
	 * @return the content for the file, or an empty string if no such parameter exists
	 */
	private static String calculate(Path processes) throws IOException, SAXException, XMLException {
		StringBuilder builder = new StringBuilder();

		for (Path path : ExtensionCreationHelper.getAllContent(processes)) {
			// The stream is closed per file. A parse failure in any file aborts the whole
			// calculation.
			try (InputStream ins = Files.newInputStream(path)) {
				CustomOperatorTemplate template = new CustomOperatorTemplate(ins);
				Process process = template.getProcessWithoutGUI();
				for (CustomParameterInfo parameter : template.getParameters()) {
					// Only aliases of an inner operator's "value" parameter count, and only when
					// that operator implements ProcessSuggestionParameterHelper. An operator name
					// not found in the process fails the instanceof check and is skipped.
					if ("value".equals(parameter.getParameter())) {
						Operator operator = process.getOperator(parameter.getOperator());
						if (operator instanceof ProcessSuggestionParameterHelper) {
							// One line per match: the snake-cased file name without .cusop, a
							// colon, then the alias. For example, "MyOp.cusop" with alias "target"
							// gives toSnakeCase("MyOp") + ":target".
							builder.append(ProcessDefinedOperators.toSnakeCase(path.getFileName().toString().replace(".cusop", ""))).append(":").append(parameter.getAlias()).append("\n");
						}
					}
				}
			}
		}
		return builder.toString();
	}

}
