/*
 * Holds a custom operator template that is both a process and the metadata needed to offer it as
 * an operator: title, icon, synopsis, description, parameter aliases, input port schemas, port
 * documentation and tutorials. The stream constructor buffers the input and calls parse, which
 * keeps the whole XML text in templateDefinition and fills the fields through the read helpers.
 * getProcess and getProcessWithoutGUI later rebuild a process from that text. Writing goes the
 * other way: getTemplateXML exports a process and appends the same tags, and saveAsCustomOperator
 * first makes the user pick a filesystem repository folder and confirm any overwrite, then streams
 * the result to a .cusop file.
 */
package com.solrevex.extension.processdefined;

import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.util.CustomModuleUtils;
import com.solrevex.extension.processdefined.util.PortInfo;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.extension.processdefined.util.TutorialInfo;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.process.XMLExporter;
import com.solrevex.io.process.XMLImporter;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.container.Pair;
import com.solrevex.tools.container.Triple;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CustomOperatorTemplate {

	private static final String TITLE = "title";
	private static final String ICON = "icon";
	private static final String DESCRIPTION = "description";
	private static final String SYNOPSIS = "synopsis";
	private static final String CUSTOM_OPERATOR_TYPE = "custom-operator-type";
	private static final String INPUT_PORT_SCHEMA_MAP = "input-port-schema-map";
	private static final String INPUT_PORT_SCHEMA = "input-port-schema";
	private static final String INPUT_PORT_NAME = "input-port-name";
	private static final String SCHEMA_LOCATION = "schema-location";
	private static final String DEFINES_OPTIONALS = "defines-optionals";
	private static final String NO_RECURSION = "no-recursion";
	private static final String PARAM_ORDERING = "param-ordering";
	private static final String TEMPLATE_PARAMETER = "template-parameter";
	private static final String OPERATOR = "operator";
	private static final String PARAMETER = "parameter";
	private static final String ALIAS = "alias";
	private static final String DOCUMENTATION = "documentation";
	private static final String OPTIONAL = "optional";
	private static final String DEPENDENCY = "dependency";
	private static final String PARAMETER_ALIAS = "parameter-alias";
	private static final String PARAMETER_VALUE = "parameter-value";
	private static final String PROCESS_INPUTS = "number-of-inputs";
	private static final String PROCESS_OUTPUTS = "number-of-outputs";
	private static final String INPUT_DOCU = "input-docu";
	private static final String OUTPUT_DOCU = "output-docu";
	private static final String PORT = "port";
	private static final String TYPE = "type";
	private static final String TUTORIAL = "tutorial";
	private static final String TUTORIAL_XML = "xml";
	/**
	 * The package constructors overwrite name, icon, synopsis, description, parameters and
	 * docuInfos, and parse overwrites them as well. So these initial values only matter for
	 * customOperatorType and inputPortSchemaMap when the six-argument constructor is used.
	 */
	private String name = "unnamed";
	private String synopsis;
	private String description = "none";
	private String icon = "painters_palette.png";
	private CustomModuleUtils.CustomOperatorType customOperatorType = CustomModuleUtils.CustomOperatorType.STANDARD;
	private Map<String, String> inputPortSchemaMap = new LinkedHashMap<>();
	/**
	 * A TreeSet orders parameters by CustomParameterInfo's own comparison. parse swaps in a
	 * LinkedHashSet when param-ordering is true, which keeps document order. getTemplateXML always
	 * writes param-ordering true, so a template that is saved and read back keeps its order.
	 */
	private Set<CustomParameterInfo> parameters = new TreeSet<>();
	/**
	 * First holds input port docs, second holds output port docs, third holds tutorials.
	 * readPortsDocu and readTutorials append to these lists, and getTemplateXML writes them only
	 * when documentation is requested.
	 */
	private Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> docuInfos = new Triple<>(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

	/**
	 * Set only by parse. It is the raw template text from which getProcess and
	 * getProcessWithoutGUI build a new process on each call.
	 */
	private String templateDefinition;
	/**
	 * parse turns this to false unless the defines-optionals tag reads exactly "true".
	 */
	private boolean definesOptionals = true;
	private boolean noRecursion = false;
	/**
	 * -1 means the tag was absent or did not parse as an integer. The same holds for
	 * numberOfOutputs.
	 */
	private int numberOfInputs = -1;
	private int numberOfOutputs = -1;

	/**
	 * The given set and triple are stored by reference, not copied, so later changes by the caller
	 * show up in what getTemplateXML writes.
	 */
	CustomOperatorTemplate(final String name, final String icon, final String synopsis, final String description, final Set<CustomParameterInfo> parameters,
						   final Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> docuInfos) {
		this.name = name;
		this.synopsis = synopsis;
		this.description = description;
		this.parameters = parameters;
		this.icon = icon;
		this.docuInfos = docuInfos;
	}

	CustomOperatorTemplate(final String name, final String icon, final String synopsis,
						   final String description, final CustomModuleUtils.CustomOperatorType customOperatorType,
						   final Map<String, String> inputPortSchemaMap,
						   final Set<CustomParameterInfo> parameters, final Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> docuInfos) {

		this(name, icon, synopsis, description, parameters, docuInfos);

		this.customOperatorType = customOperatorType;
		this.inputPortSchemaMap = inputPortSchemaMap;
	}

	/**
	 * Wrapping in a BufferedInputStream ensures the stream handed to parse supports mark and
	 * reset.
	 */
	public CustomOperatorTemplate(InputStream ins) throws IOException, SAXException {
		if (!ins.markSupported()) {
			ins = new BufferedInputStream(ins);
		}
		parse(ins);
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getDescription() {
		return description;
	}

	public String getSynopsis() {
		return synopsis;
	}

	public CustomModuleUtils.CustomOperatorType getCustomOperatorType() {
		return customOperatorType;
	}

	public Map<String, String> getInputPortSchemaMap() {
		return inputPortSchemaMap;
	}

	public Collection<CustomParameterInfo> getParameters() {
		return parameters;
	}

	/**
	 * The order matters: name check, folder selection, folder validation, overwrite check, then
	 * writing. Each dialog step returns null on cancel, and the method then stops without writing
	 * anything.
	 */
	public void saveAsCustomOperator(com.solrevex.Process process) throws IOException, XMLException {
		String name = getName();
		// makeFileName turns, for example, "my custom-op 2" into "MyCustomOp2", so the file name
		// holds only ASCII letters and digits.
		name = makeFileName(name);
		if (!Tools.canFileBeStoredOnCurrentFilesystem(name)) {
			SwingTools.showVerySimpleErrorMessage("name_contains_illegal_chars", name);
			return;
		}
		String targetLocation = RepositoryLocationChooser.selectLocation(null, null, SolreVexGUI.getMainFrame(),
				false, true, true, false, true, RepositoryUtils.FILESYSTEM_REPOS_FILTER, "custom_operators.export_process_operator");
		if (StringUtils.trimToNull(targetLocation) == null) {
			return;
		}
		// The folder must resolve to a path before checkCusopFile runs, because that method calls
		// toFile() on the resolved path.
		targetLocation = checkTargetFolder(targetLocation);
		if (targetLocation == null) return;
		targetLocation = checkCusopFile(targetLocation, name);
		if (targetLocation == null) return;

		File cusopFile = new File(RepositoryUtils.locationToFolderPath(targetLocation).toFile(), name + ".cusop");
		// Passing true includes the description, synopsis, parameter docs, port docs and
		// tutorials.
		Document doc = getTemplateXML(process, true);
		XMLTools.stream(doc, cusopFile, XMLImporter.PROCESS_FILE_CHARSET);

		// Refreshing makes the new file visible in the repository view.
		RepositoryUtils.refreshFolder(targetLocation);
	}

	/**
	 * Rebuilds the process from the stored template text and writes it without description,
	 * synopsis, parameter documentation, port docs or tutorials. Parameters, ports counts and
	 * schema map are still written.
	 */
	public void writeWithoutDoku(Path path) throws IOException, XMLException {
		Document doc = getTemplateXML(getProcess(), false);
		XMLTools.stream(doc, path.toFile(), XMLImporter.PROCESS_FILE_CHARSET);
	}

	private void parse(final InputStream ins) throws IOException, SAXException {
		// The whole text is read first so it can be kept for getProcess. It is then re-encoded in
		// the process file charset for the XML parser.
		templateDefinition = Tools.readTextFile(ins);
		Document doc = XMLTools.parse(new ByteArrayInputStream(templateDefinition.getBytes(XMLImporter.PROCESS_FILE_CHARSET)));

		name = XMLTools.getTagContents(doc.getDocumentElement(), TITLE);
		icon = XMLTools.getTagContents(doc.getDocumentElement(), ICON);
		description = StringEscapeUtils.unescapeHtml4(XMLTools.getTagContents(doc.getDocumentElement(), DESCRIPTION));
		synopsis = XMLTools.getTagContents(doc.getDocumentElement(), SYNOPSIS);
		final String parsedInputs = XMLTools.getTagContents(doc.getDocumentElement(), PROCESS_INPUTS);
		// A missing or non-numeric value leaves the field at -1; the same applies to outputs
		// below.
		if (parsedInputs != null) {
			try {
				numberOfInputs = Integer.parseInt(parsedInputs);
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		final String parsedOutputs = XMLTools.getTagContents(doc.getDocumentElement(), PROCESS_OUTPUTS);
		if (parsedOutputs != null) {
			try {
				numberOfOutputs = Integer.parseInt(parsedOutputs);
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		String optionalsDefined = XMLTools.getTagContents(doc.getDocumentElement(), DEFINES_OPTIONALS);
		if (!"true".equals(optionalsDefined)) {
			definesOptionals = false;
		}
		String noRecursionDefined = XMLTools.getTagContents(doc.getDocumentElement(), NO_RECURSION);
		if ("true".equals(noRecursionDefined)) {
			noRecursion = true;
		}
		// Boolean.parseBoolean accepts "true" in any letter case. This step must run before
		// readParameters, which adds into whichever set is in place.
		String newParameterOrdering = XMLTools.getTagContents(doc.getDocumentElement(), PARAM_ORDERING);
		if (Boolean.parseBoolean(newParameterOrdering)) {
			parameters = new LinkedHashSet<>();
		}
		readParameters(doc);
		readDataStructureFields(doc);
		// Input docs are read before output docs; each call fills a different list of the triple.
		readPortsDocu(doc, true);
		readPortsDocu(doc, false);
		readTutorials(doc);
	}

	private void readParameters(Document doc) {
		// getElementsByTagName matches template-parameter elements at any depth, in document
		// order.
		NodeList freeParameterElements = doc.getDocumentElement().getElementsByTagName(TEMPLATE_PARAMETER);
		for (int i = 0; i < freeParameterElements.getLength(); i++) {
			Element freeParameterElement = (Element) freeParameterElements.item(i);
			String operator = XMLTools.getTagContents(freeParameterElement, OPERATOR);
			String parameterKey = XMLTools.getTagContents(freeParameterElement, PARAMETER);
			String alias = XMLTools.getTagContents(freeParameterElement, ALIAS);
			String docu = XMLTools.getTagContents(freeParameterElement, DOCUMENTATION);
			String optional = XMLTools.getTagContents(freeParameterElement, OPTIONAL);
			// Only the exact text "true" makes a parameter optional; a missing tag means not
			// optional.
			boolean isOptional = "true".equals(optional);
			CustomParameterInfo parameterInfo = new CustomParameterInfo(operator, parameterKey, alias, docu, isOptional);
			NodeList dependencyElements = freeParameterElement.getElementsByTagName(DEPENDENCY);
			// Only the first dependency element is read. The dependency is set only when both the
			// alias and the value are non-empty.
			if (dependencyElements != null && dependencyElements.getLength() > 0) {
				Element dependencyElement = (Element) dependencyElements.item(0);
				String parameterAlias = XMLTools.getTagContents(dependencyElement, PARAMETER_ALIAS);
				String parameterValue = XMLTools.getTagContents(dependencyElement, PARAMETER_VALUE);
				if (parameterAlias != null && !parameterAlias.isEmpty() && parameterValue != null && !parameterValue.isEmpty()) {
					parameterInfo.setDependency(new Pair<>(parameterAlias, parameterValue));
				}
			}
			// Whether a duplicate is dropped depends on the set in use: the TreeSet compares
			// entries, the LinkedHashSet uses equals and hashCode.
			parameters.add(parameterInfo);
		}
	}

	private void readDataStructureFields(Document doc) {
		String customOperatorTypeTagContent = XMLTools.getTagContents(doc.getDocumentElement(), CUSTOM_OPERATOR_TYPE);
		// A missing tag yields STANDARD; otherwise the text is resolved through
		// CustomOperatorType.get.
		customOperatorType = (customOperatorTypeTagContent != null) ? CustomModuleUtils.CustomOperatorType.get(customOperatorTypeTagContent) : CustomModuleUtils.CustomOperatorType.STANDARD;
		NodeList inputPortsElements = doc.getDocumentElement().getElementsByTagName(INPUT_PORT_SCHEMA);
		if (inputPortsElements != null && inputPortsElements.getLength() > 0) {
			for (int i = 0; i < inputPortsElements.getLength(); i++) {
				Element inputPortElement = (Element) inputPortsElements.item(i);
				// A repeated port name overwrites the earlier schema location but keeps its first
				// position in the LinkedHashMap.
				inputPortSchemaMap.put(XMLTools.getTagContents(inputPortElement, INPUT_PORT_NAME),
									   XMLTools.getTagContents(inputPortElement, SCHEMA_LOCATION));
			}
		}
	}

	private void readPortsDocu(Document doc, boolean input) {
		// Only the first input-docu or output-docu element is used, although its port children are
		// matched at any depth.
		NodeList inPorts = doc.getDocumentElement().getElementsByTagName(input ? INPUT_DOCU : OUTPUT_DOCU);
		if (inPorts != null && inPorts.getLength() > 0) {
			NodeList portElements = ((Element) inPorts.item(0)).getElementsByTagName(PORT);
			for (int i = 0; i < portElements.getLength(); i++) {
				Element portElement = (Element) portElements.item(i);
				String portType = XMLTools.getTagContents(portElement, TYPE);
				String portDescription = XMLTools.getTagContents(portElement, DESCRIPTION);
				// The type is replaced by IOObject's class name in four cases: it is missing, it
				// is empty, it has no dot, or the simple name after the last dot is unknown to
				// OperatorService. For example, "a.b.Foo" is checked as "Foo".
				if (portType == null || portType.isEmpty() || !portType.contains(".") || OperatorService.getIOObjectClass(portType.substring(portType.lastIndexOf('.') + 1)) == null) {
					portType = IOObject.class.getName();
				}
				List<PortInfo> portInfos = input ? docuInfos.getFirst() : docuInfos.getSecond();
				// A missing description becomes an empty string, so PortInfo never receives null
				// here.
				portInfos.add(new PortInfo(portType, (portDescription == null) ? "" : portDescription));
			}
		}
	}

	private void readTutorials(Document doc) {
		NodeList tutorials = doc.getDocumentElement().getElementsByTagName(TUTORIAL);
		if (tutorials != null && tutorials.getLength() > 0) {
			for (int i = 0; i < tutorials.getLength(); i++) {
				Element tutorialElement = (Element) tutorials.item(i);
				String tutorialTitle = XMLTools.getTagContents(tutorialElement, TITLE);
				String tutorialDescription = XMLTools.getTagContents(tutorialElement, DESCRIPTION);
				String tutorialXml = XMLTools.getTagContents(tutorialElement, TUTORIAL_XML);
				// The description is unescaped here because getTemplateXML writes it with
				// escapeHtml4. Title and XML are kept as read.
				docuInfos.getThird().add(new TutorialInfo(tutorialTitle, StringEscapeUtils.unescapeHtml4(tutorialDescription), tutorialXml));
			}
		}
	}

	/**
	 * Loops until the location maps to a filesystem folder path. Declining the retry dialog or
	 * cancelling the chooser returns null.
	 */
	private static String checkTargetFolder(String targetLocation) {
		while (RepositoryUtils.locationToFolderPath(targetLocation) == null) {
			int res = SwingTools.showConfirmDialog("custom_operator.folder_failed", JOptionPane.YES_NO_OPTION, targetLocation);
			if (res != JOptionPane.OK_OPTION) return null;
			targetLocation = RepositoryLocationChooser.selectLocation(null, null, SolreVexGUI.getMainFrame(),
					false, true, true, false, true, RepositoryUtils.FILESYSTEM_REPOS_FILTER, "custom_operators.export_process_operator");
			if (StringUtils.trimToNull(targetLocation) == null) {
				return null;
			}
		}
		return targetLocation;
	}

	/**
	 * Loops while the target file exists. Confirming the dialog accepts an overwrite and returns
	 * the current location. Otherwise the user picks a new location, which is checked again by
	 * checkTargetFolder before the file path is rebuilt.
	 */
	private static String checkCusopFile(String targetLocation, String name) {
		String fileName = name + ".cusop";
		File cusopFile = new File(RepositoryUtils.locationToFolderPath(targetLocation).toFile(), fileName);
		while (cusopFile.exists()) {
			int res = SwingTools.showConfirmDialog("custom_operator.folder_file_exists", JOptionPane.YES_NO_OPTION, targetLocation, fileName);
			if (res == JOptionPane.OK_OPTION) return targetLocation;
			targetLocation = RepositoryLocationChooser.selectLocation(null, null, SolreVexGUI.getMainFrame(),
					false, true, true, false, true, RepositoryUtils.FILESYSTEM_REPOS_FILTER, "custom_operators.export_process_operator");
			if (StringUtils.trimToNull(targetLocation) == null) {
				return null;
			}
			targetLocation = checkTargetFolder(targetLocation);
			if (targetLocation == null) return null;
			cusopFile = new File(RepositoryUtils.locationToFolderPath(targetLocation).toFile(), fileName);
		}
		return targetLocation;
	}

	/**
	 * Splits on every character that is not an ASCII letter or digit, drops empty pieces, and
	 * lowercases each piece before capitalizing its first letter. For example, "ABC def" becomes
	 * "Abc" plus "Def", giving "AbcDef". A name with no letters or digits yields an empty string.
	 */
	private static String makeFileName(String name) {
		return Arrays.stream(name.split("[^a-zA-Z0-9]"))
				.filter(s -> !s.isEmpty())
				.map(String::toLowerCase)
				.map(s -> s.substring(0, 1).toUpperCase() + s.substring(1))
				.collect(Collectors.joining());
	}

	private Document getTemplateXML(com.solrevex.Process process, boolean writeDoku) throws IOException {
		// Starts from the plain process export and adds the template tags under its root element.
		Document doc = new XMLExporter(false, null).exportProcess(process.getRootOperator(), false);

		XMLTools.setTagContents(doc.getDocumentElement(), TITLE, getName());
		XMLTools.setTagContents(doc.getDocumentElement(), ICON, getIcon());
		if (writeDoku) {
			XMLTools.setTagContents(doc.getDocumentElement(), DESCRIPTION, StringEscapeUtils.escapeHtml4(getDescription()));
			XMLTools.setTagContents(doc.getDocumentElement(), SYNOPSIS, getSynopsis());
		}
		// The counts are the connected inner source and sink ports of the first subprocess. parse
		// reads them back as numberOfInputs and numberOfOutputs.
		XMLTools.setTagContents(doc.getDocumentElement(), PROCESS_INPUTS, "" + process.getRootOperator().getSubprocess(0).getInnerSources().getNumberOfConnectedPorts());
		XMLTools.setTagContents(doc.getDocumentElement(), PROCESS_OUTPUTS, "" + process.getRootOperator().getSubprocess(0).getInnerSinks().getNumberOfConnectedPorts());
		// Both flags are always written as true. A reread template therefore keeps its optional
		// flags and uses a LinkedHashSet for parameters.
		XMLTools.setTagContents(doc.getDocumentElement(), DEFINES_OPTIONALS, "true");
		XMLTools.setTagContents(doc.getDocumentElement(), PARAM_ORDERING, "true");
		XMLTools.setTagContents(doc.getDocumentElement(), CUSTOM_OPERATOR_TYPE, getCustomOperatorType().toString());

		// The schema map element is written only when there is at least one entry, and it follows
		// the map's insertion order.
		if (!inputPortSchemaMap.isEmpty()) {
			Element inputPortsElement = doc.createElement(INPUT_PORT_SCHEMA_MAP);
			doc.getDocumentElement().appendChild(inputPortsElement);
			for (Map.Entry<String, String> entry : inputPortSchemaMap.entrySet()) {
				Element inputPortElement = doc.createElement(INPUT_PORT_SCHEMA);
				inputPortsElement.appendChild(inputPortElement);
				XMLTools.setTagContents(inputPortElement, INPUT_PORT_NAME, entry.getKey());
				XMLTools.setTagContents(inputPortElement, SCHEMA_LOCATION, entry.getValue());
			}
		}

		// The template-parameters element is always written, even when the set is empty. Entries
		// follow the set's iteration order.
		Element parameterInfos = doc.createElement("template-parameters");
		doc.getDocumentElement().appendChild(parameterInfos);

		for (CustomParameterInfo parameterInfo : parameters) {
			addParameters(parameterInfo, doc, parameterInfos, writeDoku);
		}

		// Tutorials for which TutorialInfo.isEmpty is true are skipped. The tutorials element
		// itself is written whenever the list is non-empty.
		if (writeDoku) {
			addPorts(doc, docuInfos.getFirst(), INPUT_DOCU);
			addPorts(doc, docuInfos.getSecond(), OUTPUT_DOCU);
			List<TutorialInfo> tutorialInfos = docuInfos.getThird();
			if (!tutorialInfos.isEmpty()) {
				Element infos = doc.createElement("tutorials");
				doc.getDocumentElement().appendChild(infos);
				for (TutorialInfo tutorialInfo : tutorialInfos) {
					if (!tutorialInfo.isEmpty()) {
						Element infoElement = doc.createElement(TUTORIAL);
						infos.appendChild(infoElement);
						XMLTools.setTagContents(infoElement, TITLE, tutorialInfo.getTitle());
						XMLTools.setTagContents(infoElement, DESCRIPTION, StringEscapeUtils.escapeHtml4(tutorialInfo.getDescription()));
						XMLTools.setTagContents(infoElement, TUTORIAL_XML, tutorialInfo.getXml());
					}
				}
			}
		}

		return doc;
	}

	/**
	 * Documentation is written only with writeDoku and when it is non-empty. The optional tag is
	 * written only when the parameter is optional; its absence reads back as false in
	 * readParameters.
	 */
	private void addParameters(final CustomParameterInfo parameterInfo, final Document doc, final Element parameterInfos, final boolean writeDoku) {
		Element infoElement = doc.createElement(TEMPLATE_PARAMETER);
		parameterInfos.appendChild(infoElement);
		XMLTools.setTagContents(infoElement, OPERATOR, parameterInfo.getOperator());
		XMLTools.setTagContents(infoElement, PARAMETER, parameterInfo.getParameter());
		XMLTools.setTagContents(infoElement, ALIAS, parameterInfo.getAlias());
		if (writeDoku) {
			String documentation = parameterInfo.getDocumentation();
			if (documentation != null && !documentation.isEmpty()) {
				XMLTools.setTagContents(infoElement, DOCUMENTATION, documentation);
			}
		}
		boolean isOptional = parameterInfo.isOptional();
		if (isOptional) {
			XMLTools.setTagContents(infoElement, OPTIONAL, "true");
		}
		// The dependency is written as alias and value in the same nested layout that
		// readParameters expects.
		if (parameterInfo.getDependency() != null) {
			Element dependency = doc.createElement(DEPENDENCY);
			infoElement.appendChild(dependency);
			XMLTools.setTagContents(dependency, PARAMETER_ALIAS, parameterInfo.getDependency().getFirst());
			XMLTools.setTagContents(dependency, PARAMETER_VALUE, parameterInfo.getDependency().getSecond());
		}
	}

	/**
	 * Nothing is added for an empty list. Each port writes its raw type string, which
	 * readPortsDocu later checks again.
	 */
	private void addPorts(Document doc, List<PortInfo> portInfos, String outerName) {
		if (!portInfos.isEmpty()) {
			Element infos = doc.createElement(outerName);
			doc.getDocumentElement().appendChild(infos);
			for (PortInfo inputInfo : portInfos) {
				Element infoElement = doc.createElement(PORT);
				infos.appendChild(infoElement);
				XMLTools.setTagContents(infoElement, TYPE, inputInfo.getRawPortType());
				XMLTools.setTagContents(infoElement, DESCRIPTION, inputInfo.getDescription());
			}
		}
	}

	/**
	 * Builds a new process from the stored text on every call, without encryption.
	 */
	public com.solrevex.Process getProcess() throws IOException, XMLException {
		return new com.solrevex.Process(templateDefinition, com.solrevex.Process.NO_ENCRYPTION);
	}

	/**
	 * Without a switch this behaves like getProcess. Otherwise the switch is set to true while the
	 * process is built. In the finally block it is removed only if it held no value before the
	 * call.
	 */
	public com.solrevex.Process getProcessWithoutGUI() throws IOException, XMLException {
		if (PluginInitProcessDefinedOperators.PROCESS_WITHOUT_GUI_SWITCH == null) {
			return new com.solrevex.Process(templateDefinition, com.solrevex.Process.NO_ENCRYPTION);
		}
		boolean unset = PluginInitProcessDefinedOperators.PROCESS_WITHOUT_GUI_SWITCH.get() == null;
		try {
			PluginInitProcessDefinedOperators.PROCESS_WITHOUT_GUI_SWITCH.set(true);
			return new com.solrevex.Process(templateDefinition, com.solrevex.Process.NO_ENCRYPTION);
		} finally {
			if (unset) {
				PluginInitProcessDefinedOperators.PROCESS_WITHOUT_GUI_SWITCH.remove();
			}
		}
	}

	public boolean definesOptionals() {
		return definesOptionals;
	}

	public boolean hasNoRecursion() {
		return noRecursion;
	}

	public int getInputPorts() {
		return numberOfInputs;
	}

	public int getOutputPorts() {
		return numberOfOutputs;
	}

	/**
	 * The triple itself is returned, so changes to its lists affect what getTemplateXML writes
	 * later.
	 */
	public Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> getDocuInfos() {
		return docuInfos;
	}
}
