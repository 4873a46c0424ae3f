package com.solrevex.extension.processdefined.extension;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.extension.processdefined.extension.ExtensionCreator.CreationError;
import com.solrevex.io.process.XMLTools;
import com.solrevex.tools.XMLException;

/**
 * Splits the custom operators of a folder into their documentation and their templates without documentation: each
 * {@code a/Op.cusop} becomes {@code a/Op.cusop} in the templates folder ({@link CustomOperatorTemplate#writeWithoutDoku})
 * and the operator's documentation (name, synopsis, description) in the documentation folder, at the path that the
 * extension's jar keeps ({@value #DOCUMENTATION_PATH}{@code <extension>/<operator key>.xml}).
 */
class DocumentationCreator {

	static final String DOCUMENTATION_PATH = "com/solrevex/extension/resources/documentation/";

	private final Path folder;

	private final Path docuFolder;

	private final Path templatesFolder;

	private final String snakeName;

	DocumentationCreator(Path folder, Path docuFolder, Path templatesFolder, String snakeName) {
		this.folder = folder;
		this.docuFolder = docuFolder;
		this.templatesFolder = templatesFolder;
		this.snakeName = snakeName;
	}

	/** @return null, or the error of the first custom operator that cannot be read or written */
	CreationError splitFiles() {
		List<Path> cusops;
		try (Stream<Path> stream = Files.walk(folder)) {
			cusops = stream.filter(p -> p.getFileName().toString().endsWith(".cusop") && Files.isRegularFile(p))
					.collect(Collectors.toList());
		} catch (IOException e) {
			return new CreationError("Failed to list the custom operators of " + folder, e);
		}
		for (Path cusop : cusops) {
			Path relative = folder.relativize(cusop);
			String fileName = relative.getFileName().toString();
			String key = ProcessDefinedOperators.toSnakeCase(fileName.substring(0, fileName.length() - ".cusop".length()));
			try (InputStream in = Files.newInputStream(cusop)) {
				CustomOperatorTemplate template = new CustomOperatorTemplate(in);
				Path withoutDoku = templatesFolder.resolve(relative.toString());
				Files.createDirectories(withoutDoku.getParent());
				template.writeWithoutDoku(withoutDoku);
				Path doc = docuFolder.resolve(DOCUMENTATION_PATH + snakeName + "/" + key + ".xml");
				Files.createDirectories(doc.getParent());
				XMLTools.stream(documentation(key, template), doc.toFile(), java.nio.charset.StandardCharsets.UTF_8);
			} catch (IOException | SAXException | XMLException e) {
				return new CreationError("Failed to split the documentation of " + cusop, e);
			}
		}
		return null;
	}

	private static Document documentation(String key, CustomOperatorTemplate template) {
		Document doc = XMLTools.createDocument();
		Element operator = doc.createElement("operator");
		operator.setAttribute("key", key);
		doc.appendChild(operator);
		XMLTools.setTagContents(operator, "name", template.getName());
		XMLTools.setTagContents(operator, "synopsis", template.getSynopsis());
		XMLTools.setTagContents(operator, "description", template.getDescription());
		return doc;
	}
}
