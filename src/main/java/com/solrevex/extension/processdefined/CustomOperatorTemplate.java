/*
 * Holds the definition of a custom operator that is built from a process, and converts it to and
 * from a cusop XML file. Reading goes through the stream constructor: parse keeps the raw text so
 * the process can be rebuilt later. It then fills the name, flags, parameters, port schema and
 * visualization maps, subprocess infos, port documentation, tutorials and port names from tags
 * under the root element. Writing goes through getTemplateXML, which exports a process and adds
 * the same tags back. It is reached from saveAsCustomOperator, which first settles a target folder
 * and file name through dialogs, or from writeWithoutDoku.
 */
package com.solrevex.extension.processdefined;

import com.solrevex.Process;
import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.operator.CustomSubprocess;
import com.solrevex.extension.processdefined.util.CustomModuleUtils.CustomOperatorType;
import com.solrevex.extension.processdefined.util.CustomParameterInfo;
import com.solrevex.extension.processdefined.util.PortInfo;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.extension.processdefined.util.SubprocessInfo;
import com.solrevex.extension.processdefined.util.TutorialInfo;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ConfirmDialog;
import com.solrevex.io.process.XMLExporter;
import com.solrevex.io.process.XMLImporter;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.RepositoryLocation;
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Template for custom operators. Also handles reading and writing cusop files.
 */
public class CustomOperatorTemplate {

	/**
	 * Tag names of the cusop XML; each one is used both when parsing and when writing, so renaming
	 * one leaves older files without that field on reading.
	 */
	private static final String TITLE = "title";
	private static final String ICON = "icon";
	private static final String DESCRIPTION = "description";
	private static final String SYNOPSIS = "synopsis";
	private static final String CUSTOM_OPERATOR_TYPE = "custom-operator-type";
	private static final String INPUT_PORT_SCHEMA_MAP = "input-port-schema-map";
	private static final String INPUT_PORT_SCHEMA = "input-port-schema";
	private static final String INPUT_PORT_NAME = "input-port-name";
	private static final String SCHEMA_LOCATION = "schema-location";
	private static final String OUTPUT_PORT_VIS_CONFIG_MAP = "output-port-vis-config-map";
	private static final String OUTPUT_PORT_VIS_CONFIG = "output-port-vis-config";
	private static final String OUTPUT_PORT_NAME = "output-port-name";
	private static final String VIS_CONFIG_LOCATION = "vis-config-location";
	private static final String DEFINES_OPTIONALS = "defines-optionals";
	private static final String NO_RECURSION = "no-recursion";
	private static final String PARAM_ORDERING = "param-ordering";
	private static final String TEMPLATE_PARAMETER = "template-parameter";
	private static final String OPERATOR = "operator";
	private static final String PARAMETER = "parameter";
	private static final String ALIAS = "alias";
	private static final String DOCUMENTATION = "documentation";
	private static final String OPTIONAL = "optional";
	private static final String EXPERT = "expert";
	private static final String DEPENDENCY = "dependency";
	private static final String PARAMETER_ALIAS = "parameter-alias";
	private static final String PARAMETER_VALUE = "parameter-value";
	private static final String PROCESS_INPUTS = "number-of-inputs";
	private static final String PROCESS_OUTPUTS = "number-of-outputs";
	private static final String INPUT_PORT_NAMES = "input-port-names";
	private static final String OUTPUT_PORT_NAMES = "output-port-names";
	private static final String INPUT_DOCU = "input-docu";
	private static final String OUTPUT_DOCU = "output-docu";
	private static final String PORT = "port";
	private static final String TYPE = "type";
	private static final String TUTORIAL = "tutorial";
	private static final String SUBPROCESS = "subprocess";
	private static final String TUTORIAL_XML = "xml";
	private static final String NAME = "name";
	private static final String NEW_RANDOM_SEED = "gets-random-seed";
	private static final String TUTORIAL_LOCATION = "location";
	
	/**
	 * These defaults apply to templates built from values; the stream constructor runs after these
	 * initializers, so parse overwrites only what it sets.
	 */
	private String name = "unnamed";
	private String synopsis;
	private String description = "none";
	private String icon = "painters_palette.png";
	/**
	 * Sorted by the natural order of CustomParameterInfo; parse swaps in a LinkedHashSet when the
	 * file asks for param-ordering, so that file order is kept.
	 */
	private Set<CustomParameterInfo> parameters = new TreeSet<>();
	private CustomOperatorType customOperatorType = CustomOperatorType.STANDARD;
	private Map<String, String> inputPortSchemaMap = new LinkedHashMap<>();
	private Map<String, String> outputPortVisConfigMap = new LinkedHashMap<>();	
	/**
	 * The first list documents input ports, the second output ports, and the third holds
	 * tutorials, matching how readPortsDocu and readTutorials fill them and how getTemplateXML
	 * writes them.
	 */
	private Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> docuInfos = new Triple<>(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	private final List<SubprocessInfo> subprocessInfos = new ArrayList<>();	
	/**
	 * Full text of a parsed cusop file; only the stream constructor sets it, and getProcess and
	 * getProcessWithoutGUI build their process from it.
	 */
	private String templateDefinition;
	/**
	 * True for templates built from values, but parse sets it to false unless the file holds
	 * exactly true.
	 */
	private boolean definesOptionals = true;
	private boolean noRecursion = false;
	private boolean getsRandomSeed = false;
	/**
	 * -1 means the file had no count, or one that did not parse as an int.
	 */
	private int numberOfInputs = -1;
	private int numberOfOutputs = -1;
	/**
	 * Empty immutable lists until readPortNames finds a non-empty tag.
	 */
	private List<String> inputPortNames = Collections.emptyList();
	private List<String> outputPortNames = Collections.emptyList();
	
	
	/**
	 * Leaves the type STANDARD, both port maps empty and templateDefinition unset; the set, triple
	 * and lists are stored as given, not copied.
	 */
	public CustomOperatorTemplate(String name, String icon, String synopsis, String description, 
			Set<CustomParameterInfo> parameters, 
			Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> docuInfos, 
			List<String> inputPortNames, List<String> outputPortNames) {
		this.name = name;
		this.synopsis = synopsis;
		this.description = description;
		this.parameters = parameters;
		this.icon = icon;
		this.docuInfos = docuInfos;
		this.inputPortNames = inputPortNames;
		this.outputPortNames = outputPortNames;
	}
	
	/**
	 * Same as the other constructor, then sets the operator type and the two port maps, which
	 * getTemplateXML writes only when they are non-empty.
	 */
	public CustomOperatorTemplate(String name, String icon, String synopsis, String description, CustomOperatorType customOperatorType, 
			Map<String, String> inputPortSchemaMap, Map<String, String> outputPortVisConfigMap, 
			Set<CustomParameterInfo> parameters, 
			Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> docuInfos, 
			List<String> inputPortNames, List<String> outputPortNames) {
		this(name, icon, synopsis, description, parameters, docuInfos, inputPortNames, outputPortNames);
		this.customOperatorType = customOperatorType;
		this.inputPortSchemaMap = inputPortSchemaMap;
		this.outputPortVisConfigMap = outputPortVisConfigMap;
	}
	
	/**
	 * Wraps a stream without mark/reset support in a BufferedInputStream before parsing; the
	 * stream is not closed here, so the caller still owns it.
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
	
	/**
	 * A missing synopsis reads as the empty string, so getTemplateXML always writes a non-null
	 * synopsis.
	 */
	public String getSynopsis() {
		if (synopsis == null) {
			return "";
		}
		return synopsis;
	}
	
	public CustomOperatorType getCustomOperatorType() {
		return customOperatorType;
	}
	
	public Map<String, String> getInputPortSchemaMap() {
		return inputPortSchemaMap;
	}

	public Map<String, String> getOutputPortVisConfigMap() {
		return outputPortVisConfigMap;
	}
	
	public Collection<CustomParameterInfo> getParameters() {
		return parameters;
	}

	/**
	 * Writes the template of the given process as <name>.cusop into a filesystem repository
	 * folder, then refreshes that folder. With a null saveLocation the user picks a folder.
	 * Otherwise saveLocation is split at its last slash into folder and old file name, e.g.
	 * "/repo/ops/MyOp.cusop" gives folder "/repo/ops" and old name "MyOp". A cancelled dialog or
	 * an illegal name returns without writing.
	 */
	public void saveAsCustomOperator(Process process, String saveLocation) throws IOException, XMLException {
		// write custom operator
		String name = getName(); 
		// Turns the title into a camel-case file name, e.g. "my op-2" becomes "MyOp2".
		name = makeFileName(name);
		if (!Tools.canFileBeStoredOnCurrentFilesystem(name)) {
			SwingTools.showVerySimpleErrorMessage("name_contains_illegal_chars", name);
			return;
		}
		String originalName = null;
		String targetLocation;
		// The picker is limited to filesystem repositories, because the file is written through a
		// folder path on disk.
		if (saveLocation == null) { 
			targetLocation = RepositoryLocationChooser.selectLocation(null, (RepositoryLocation) null, SolreVexGUI.getMainFrame(), false, true,
					true, false, true, RepositoryUtils.FILESYSTEM_REPOS_FILTER,
					"custom_operators.export_process_operator");
			if (StringUtils.trimToNull(targetLocation) == null) {
				return;
			}
		} else {
			int splitIndex = saveLocation.lastIndexOf('/');
			targetLocation = saveLocation.substring(0, splitIndex);
			originalName = saveLocation.substring(splitIndex + 1).replace(".cusop", "");
		}
		targetLocation = checkTargetFolder(targetLocation);
		if (targetLocation == null) {
			return;
		}
		// Re-saving under the same name overwrites without asking; a new name goes through the
		// exists check, which may move the target folder.
		if (!name.equals(originalName)) {
			targetLocation = checkCusopFile(targetLocation, name);
			if (targetLocation == null) {
				return;
			}
		}
		// The folder path is looked up again from the final location, since checkCusopFile may
		// have changed it.
		File cusopFile = new File(RepositoryUtils.locationToFolderPath(targetLocation).toFile(), name + ".cusop");
		// True here, so the description, port docs and tutorials go into the file.
		Document doc = getTemplateXML(process, true);
		XMLTools.stream(doc, cusopFile, XMLImporter.PROCESS_FILE_CHARSET);		
		RepositoryUtils.refreshFolder(targetLocation);				
	}
	
	/**
	 * Writes the stored process text to a path with all documentation left out; this needs a
	 * template built from a stream, since the process comes from templateDefinition.
	 */
	public void writeWithoutDoku(Path path) throws IOException, XMLException {
		Document doc = getTemplateXML(getProcess(), false);
		XMLTools.stream(doc, path.toFile(), XMLImporter.PROCESS_FILE_CHARSET);
	}
	
	/**
	 * Loops until the location maps to a folder path. Each failed mapping asks whether to choose
	 * again, with result 0 meaning yes; a no or an empty choice returns null, which callers treat
	 * as cancel.
	 */
	private static String checkTargetFolder(String targetLocation) {
		while(RepositoryUtils.locationToFolderPath(targetLocation) == null) {
			int res = SwingTools.showConfirmDialog("custom_operator.folder_failed", ConfirmDialog.YES_NO_OPTION,
					targetLocation);
			if (res != 0) {
				return null;
			}
			targetLocation = RepositoryLocationChooser.selectLocation(null, (RepositoryLocation) null, SolreVexGUI.getMainFrame(), false, true,
					true, false, true,  RepositoryUtils.FILESYSTEM_REPOS_FILTER,
					"custom_operators.export_process_operator");
			if (StringUtils.trimToNull(targetLocation) == null) {
				return null;
			}
		}
		return targetLocation;
	}
	

	/**
	 * Keeps the raw text first, then parses a copy re-encoded in the process file charset into a
	 * DOM. The simple tags are read before the reader methods run, and the parameter set must be
	 * swapped before readParameters fills it.
	 */
	private void parse(InputStream ins) throws IOException, SAXException {
		templateDefinition = Tools.readTextFile(ins);
		Document doc = XMLTools.parse(new ByteArrayInputStream(templateDefinition.getBytes(XMLImporter.PROCESS_FILE_CHARSET)));
		name = XMLTools.getTagContents(doc.getDocumentElement(), TITLE);
		icon = XMLTools.getTagContents(doc.getDocumentElement(), ICON);
		description = StringEscapeUtils.unescapeHtml4(XMLTools.getTagContents(doc.getDocumentElement(), DESCRIPTION));
		synopsis = XMLTools.getTagContents(doc.getDocumentElement(), SYNOPSIS);
		// A non-numeric count is ignored, leaving -1.
		String parsedInputs = XMLTools.getTagContents(doc.getDocumentElement(), PROCESS_INPUTS);
		if (parsedInputs != null) {
			try {
				numberOfInputs = Integer.parseInt(parsedInputs);
			} catch (NumberFormatException e) {
				// keep the default
			}
		}
		String parsedOutputs = XMLTools.getTagContents(doc.getDocumentElement(), PROCESS_OUTPUTS);
		if (parsedOutputs != null) {
			try {
				numberOfOutputs = Integer.parseInt(parsedOutputs);
			} catch (NumberFormatException e) {
				// keep the default
			}
		}
		// Strict: any value other than exactly true, including a missing tag, turns this off;
		// files written by getTemplateXML always carry true.
		String optionalsDefined = XMLTools.getTagContents(doc.getDocumentElement(), DEFINES_OPTIONALS);
		if (!"true".equals(optionalsDefined)) {
			definesOptionals = false;
		}
		String noRecursionDefined = XMLTools.getTagContents(doc.getDocumentElement(), NO_RECURSION);
		if ("true".equals(noRecursionDefined)) {
			noRecursion = true;
		}
		
		String newRandomSeedDefined = XMLTools.getTagContents(doc.getDocumentElement(), NEW_RANDOM_SEED);
		if ("true".equals(newRandomSeedDefined)) {
			getsRandomSeed = true;
		}
		
		String newParameterOrdering = XMLTools.getTagContents(doc.getDocumentElement(), PARAM_ORDERING);
		// Boolean.parseBoolean accepts true in any case; when set, the parameters keep the order
		// they appear in the file instead of the sorted order.
		if (Boolean.parseBoolean(newParameterOrdering)) {
			parameters = new LinkedHashSet<>();
		}
		readParameters(doc);
		readDataStructureFields(doc);
		readSubprocesses(doc);
		readPortsDocu(doc, true);
		readPortsDocu(doc, false);
		readTutorials(doc);
		readPortNames(doc, true);
		readPortNames(doc, false);
	}


	
	/**
	 * Builds one CustomParameterInfo for each template-parameter element found at any depth below
	 * the root, in document order. Optional and expert count only for the exact text true. Only
	 * the first dependency element is read, and it is kept only when both its alias and its value
	 * are non-empty. Since parameters is a set, an entry equal to one already held is not added
	 * again.
	 */
	private void readParameters(Document doc) {
		NodeList freeParameterElements = doc.getDocumentElement().getElementsByTagName(TEMPLATE_PARAMETER);
		for (int i = 0; i < freeParameterElements.getLength(); i++) {
			Element freeParameterElement = (Element) freeParameterElements.item(i);
			String operator = XMLTools.getTagContents(freeParameterElement, OPERATOR);
			String parameterKey = XMLTools.getTagContents(freeParameterElement, PARAMETER);
			String alias = XMLTools.getTagContents(freeParameterElement, ALIAS);
			String docu = XMLTools.getTagContents(freeParameterElement, DOCUMENTATION);
			String optional = XMLTools.getTagContents(freeParameterElement, OPTIONAL);			
			String expert = XMLTools.getTagContents(freeParameterElement, EXPERT);
			boolean isOptional = "true".equals(optional);
			boolean isExpert = "true".equals(expert);
			CustomParameterInfo parameterInfo = new CustomParameterInfo(operator, parameterKey, alias, docu, isOptional, isExpert);
			NodeList dependencyElements = freeParameterElement.getElementsByTagName(DEPENDENCY);
			if (dependencyElements != null && dependencyElements.getLength() > 0) {
				Element dependencyElement = (Element) dependencyElements.item(0);
				String parameterAlias = XMLTools.getTagContents(dependencyElement, PARAMETER_ALIAS);
				String parameterValue = XMLTools.getTagContents(dependencyElement, PARAMETER_VALUE);
				if (parameterAlias != null && !parameterAlias.isEmpty() && parameterValue != null && !parameterValue.isEmpty()) {
					parameterInfo.setDependency(new Pair<>(parameterAlias, parameterValue));
				}
			}
			parameters.add(parameterInfo);
		}
		
	}
	
	/**
	 * Splits on the same separator character that writePortNames joins with; Arrays.asList gives a
	 * fixed-size list. A missing or empty tag leaves the field's empty list in place.
	 */
	private void readPortNames(Document doc, boolean input) {
		String portNames = XMLTools.getTagContents(doc.getDocumentElement(), input ? INPUT_PORT_NAMES : OUTPUT_PORT_NAMES);
		if (portNames != null && portNames.length() > 0) {
			String[] split = portNames.split("\u241e");
			if (input) {
				inputPortNames = Arrays.asList(split);
			} else {
				outputPortNames = Arrays.asList(split);
			}
		}		
	}
	
	/**
	 * Reads the port elements of only the first input-docu or output-docu element. A type is kept
	 * only when it contains a dot and the part after the last dot names an IOObject class known to
	 * OperatorService, e.g. a.b.Foo is looked up as Foo. Anything else becomes IOObject's class
	 * name. A missing description becomes the empty string.
	 */
	private void readPortsDocu(Document doc, boolean input) {
		NodeList inPorts = doc.getDocumentElement().getElementsByTagName(input ? INPUT_DOCU : OUTPUT_DOCU);
		if (inPorts != null && inPorts.getLength() > 0) { 
			
			NodeList portElements = ((Element) inPorts.item(0)).getElementsByTagName(PORT);
			for (int i = 0; i < portElements.getLength(); i++) {
				Element portElement = (Element) portElements.item(i);
				String portType = XMLTools.getTagContents(portElement, TYPE);			
				String portDescription = XMLTools.getTagContents(portElement, DESCRIPTION);
				if (portType == null || portType.isEmpty() || !portType.contains(".")
				|| OperatorService.getIOObjectClass(portType.substring(portType.lastIndexOf('.') + 1)) == null) {
					portType = IOObject.class.getName();
				} // fall back to IOObject if the class cannot be found via the service
				List<PortInfo> portInfos = input ? docuInfos.getFirst() : docuInfos.getSecond();
				portInfos.add(new PortInfo(portType, portDescription == null ? "" : portDescription));
			}				
		}		
	}
	
	/**
	 * Adds a TutorialInfo for each tutorial element; the description is HTML-unescaped to undo the
	 * escaping done on write, while xml and location are taken as stored.
	 */
	private void readTutorials(Document doc) {
		NodeList tutorials = doc.getDocumentElement().getElementsByTagName(TUTORIAL);
		if (tutorials != null && tutorials.getLength() > 0) { 
			for (int i = 0; i < tutorials.getLength(); i++) {
				Element tutorialElement = (Element) tutorials.item(i);
				String tutorialTitle = XMLTools.getTagContents(tutorialElement, TITLE);
				String tutorialDescription = XMLTools.getTagContents(tutorialElement, DESCRIPTION);
				String tutorialXml = XMLTools.getTagContents(tutorialElement, TUTORIAL_XML);
				String tutorialLocation = XMLTools.getTagContents(tutorialElement, TUTORIAL_LOCATION);
				docuInfos.getThird().add(new TutorialInfo(tutorialTitle, StringEscapeUtils.unescapeHtml4(tutorialDescription), tutorialXml, tutorialLocation));
			}
		}		
	}
	
	/**
	 * Appends one SubprocessInfo for each subprocess element; unlike the top-level counts, a
	 * missing or non-numeric count here defaults to 0.
	 */
	private void readSubprocesses(Document doc) {
		NodeList subprocesses = doc.getDocumentElement().getElementsByTagName(SUBPROCESS);
		if (subprocesses != null && subprocesses.getLength() > 0) {
			for (int i = 0; i < subprocesses.getLength(); i++) {
				Element subprocessElement = (Element) subprocesses.item(i);
				String name = XMLTools.getTagContents(subprocessElement, NAME);
				String parsedInputs = XMLTools.getTagContents(subprocessElement, PROCESS_INPUTS);
				int inputs = 0;
				if (parsedInputs != null) {
					try {
						inputs = Integer.parseInt(parsedInputs);
					} catch (NumberFormatException e) {
						// keep the default
					}
				}
				String parsedOutputs = XMLTools.getTagContents(subprocessElement, PROCESS_OUTPUTS);
				int outputs = 0;
				if (parsedOutputs != null) {
					try {
						outputs = Integer.parseInt(parsedOutputs);
					} catch (NumberFormatException e) {
						// keep the default
					}
				}
				subprocessInfos.add(new SubprocessInfo(inputs, outputs, name));
			}
		}
	}

	/**
	 * Reads the operator type, which is STANDARD when the tag is absent. It then fills the schema
	 * and visualization maps from every matching element in document order; a repeated port name
	 * keeps the last value read, as Map.put replaces.
	 */
	private void readDataStructureFields(Document doc) {

		final String customOperatorTypeTagContent = XMLTools.getTagContents(doc.getDocumentElement(), CUSTOM_OPERATOR_TYPE);
		customOperatorType = customOperatorTypeTagContent != null ? CustomOperatorType.get(customOperatorTypeTagContent) : CustomOperatorType.STANDARD;

		NodeList inputPortsElements = doc.getDocumentElement().getElementsByTagName(INPUT_PORT_SCHEMA);
		if (inputPortsElements != null && inputPortsElements.getLength() > 0) {
			for (int i = 0; i < inputPortsElements.getLength(); i++) {
				Element inputPortElement = (Element) inputPortsElements.item(i);
				inputPortSchemaMap.put(XMLTools.getTagContents(inputPortElement, INPUT_PORT_NAME), XMLTools.getTagContents(inputPortElement, SCHEMA_LOCATION));
			}
		}

		NodeList outputPortsElements = doc.getDocumentElement().getElementsByTagName(OUTPUT_PORT_VIS_CONFIG);
		if (outputPortsElements != null && outputPortsElements.getLength() > 0) {
			for (int i = 0; i < outputPortsElements.getLength(); i++) {
				Element outputPortElement = (Element) outputPortsElements.item(i);
				outputPortVisConfigMap.put(XMLTools.getTagContents(outputPortElement, OUTPUT_PORT_NAME), XMLTools.getTagContents(outputPortElement, VIS_CONFIG_LOCATION));
			}
		}
	}

	
	/**
	 * Asks before overwriting an existing <name>.cusop; yes (0) keeps the location. Otherwise the
	 * user picks another folder, which is validated again, and the loop repeats while that folder
	 * also holds the file. Returns null on any cancel.
	 */
	private static String checkCusopFile(String targetLocation, String name) {
		final String fileName = name + ".cusop";
		File cusopFile = new File(RepositoryUtils.locationToFolderPath(targetLocation).toFile(), fileName);
		
		
		while(cusopFile.exists()) {
			int res = SwingTools.showConfirmDialog("custom_operator.folder_file_exists", ConfirmDialog.YES_NO_OPTION,
					targetLocation, fileName);
			if (res == 0) { // yes
				break;
			}
			
			targetLocation = RepositoryLocationChooser.selectLocation(null, (RepositoryLocation) null, SolreVexGUI.getMainFrame(), false, true,
					true, false, true,  RepositoryUtils.FILESYSTEM_REPOS_FILTER,
					"custom_operators.export_process_operator");
			if (StringUtils.trimToNull(targetLocation) == null) {
				return null;
			}
			targetLocation = checkTargetFolder(targetLocation);
			if (targetLocation == null) {
				return null;
			}
			cusopFile = new File(RepositoryUtils.locationToFolderPath(targetLocation).toFile(), fileName);
		}
		
		return targetLocation;
	}
	
	/**
	 * Splits on each non-alphanumeric character, drops empty pieces, and lowercases each piece
	 * before capitalizing its first letter, e.g. "ABC def" gives "AbcDef".
	 */
	private static String makeFileName(String name) {
		// keep only ASCII letters and digits, joined in camel case
		return Arrays.stream(name.split("[^a-zA-Z0-9]"))
		.filter(s -> !s.isEmpty())
		.map(String::toLowerCase)
		.map(s -> s.substring(0, 1).toUpperCase() + s.substring(1))
		.collect(Collectors.joining());
	}

	/**
	 * Starts from the exported process XML and adds the template tags to its root. The three flags
	 * are always written as true, so a saved file reads back with optionals defined,
	 * insertion-ordered parameters and a new random seed. No-recursion is written only when set,
	 * which matches parse treating a missing tag as false. Documentation parts are written only
	 * when writeDoku is set.
	 */
	private Document getTemplateXML(final Process process, final boolean writeDoku) throws IOException {
		Document doc = new XMLExporter(false, null).exportProcess(process.getRootOperator(), false);
		
		XMLTools.setTagContents(doc.getDocumentElement(), TITLE, getName());
		XMLTools.setTagContents(doc.getDocumentElement(), ICON, getIcon());
		
		// Finds the context node once and passes it to the second call, so the root's children are
		// scanned only once.
		Node contextNode = removeLocationsInContext(doc, null, "input");
		removeLocationsInContext(doc, contextNode, "output");		

		if (writeDoku) {
			XMLTools.setTagContents(doc.getDocumentElement(), DESCRIPTION, StringEscapeUtils.escapeHtml4(getDescription()));
		}
		XMLTools.setTagContents(doc.getDocumentElement(), SYNOPSIS, getSynopsis());
		
		// Port counts come from the connected inner ports of the root operator's first subprocess,
		// e.g. two connected sources give number-of-inputs 2.
		XMLTools.setTagContents(doc.getDocumentElement(), PROCESS_INPUTS, "" + process.getRootOperator().getSubprocess(0).getInnerSources().getNumberOfConnectedPorts());
		XMLTools.setTagContents(doc.getDocumentElement(), PROCESS_OUTPUTS, "" + process.getRootOperator().getSubprocess(0).getInnerSinks().getNumberOfConnectedPorts());
		List<CustomSubprocess> customSubprocessOperators = getCustomSubprocessOperators(process);
		if (!customSubprocessOperators.isEmpty()) {
			Element infos = doc.createElement("subprocesses");
			doc.getDocumentElement().appendChild(infos);
			for (CustomSubprocess customSubprocess : customSubprocessOperators) {
				Element infoElement = doc.createElement(SUBPROCESS);
				infos.appendChild(infoElement);
				XMLTools.setTagContents(infoElement, NAME, customSubprocess.getName());
				XMLTools.setTagContents(infoElement, PROCESS_INPUTS, "" + customSubprocess.getNumberOfInputs());
				XMLTools.setTagContents(infoElement, PROCESS_OUTPUTS, "" + customSubprocess.getNumberOfOutputs());
			}
		}
		XMLTools.setTagContents(doc.getDocumentElement(), DEFINES_OPTIONALS, "true");
		XMLTools.setTagContents(doc.getDocumentElement(), PARAM_ORDERING, "true");
		XMLTools.setTagContents(doc.getDocumentElement(), NEW_RANDOM_SEED, "true");
		if (hasNoRecursion()) {
			XMLTools.setTagContents(doc.getDocumentElement(), NO_RECURSION, "true");
		}
		// The type is always written, so a saved file always carries it.
		XMLTools.setTagContents(doc.getDocumentElement(), CUSTOM_OPERATOR_TYPE, getCustomOperatorType().toString());

		if(!inputPortSchemaMap.isEmpty()){
			Element inputPortsElement = doc.createElement(INPUT_PORT_SCHEMA_MAP);
			doc.getDocumentElement().appendChild(inputPortsElement);			
            for (Map.Entry<String, String> entry : inputPortSchemaMap.entrySet()) {
            	Element inputPortElement = doc.createElement(INPUT_PORT_SCHEMA);
            	inputPortsElement.appendChild(inputPortElement);
    			XMLTools.setTagContents(inputPortElement, INPUT_PORT_NAME, entry.getKey());
    			XMLTools.setTagContents(inputPortElement, SCHEMA_LOCATION, entry.getValue());
            }			
		}
		
		if(!outputPortVisConfigMap.isEmpty()){
			Element outputPortsElement = doc.createElement(OUTPUT_PORT_VIS_CONFIG_MAP);
			doc.getDocumentElement().appendChild(outputPortsElement);			
            for (Map.Entry<String, String> entry : outputPortVisConfigMap.entrySet()) {
            	Element outputPortElement = doc.createElement(OUTPUT_PORT_VIS_CONFIG);
            	outputPortsElement.appendChild(outputPortElement);
            	XMLTools.setTagContents(outputPortElement, OUTPUT_PORT_NAME, entry.getKey());
    			XMLTools.setTagContents(outputPortElement, VIS_CONFIG_LOCATION, entry.getValue());
            }			
		}		

		// This element is written even when there are no parameters; the order follows the set,
		// which is file order for templates read with param-ordering.
		Element parameterInfos = doc.createElement("template-parameters");
		doc.getDocumentElement().appendChild(parameterInfos);
		for (CustomParameterInfo parameterInfo : parameters) {
			addParameters(parameterInfo, doc, parameterInfos, writeDoku);		
		}

		
		if (writeDoku) {
			addPorts(doc, docuInfos.getFirst(), INPUT_DOCU);
			addPorts(doc, docuInfos.getSecond(), OUTPUT_DOCU);
			List<TutorialInfo> tutorialInfos = docuInfos.getThird();
			if (!tutorialInfos.isEmpty()) {
				Element infos = doc.createElement("tutorials");
				doc.getDocumentElement().appendChild(infos);
				for (TutorialInfo tutorialInfo : tutorialInfos) {
					// Empty tutorial infos get no element, so they are absent when the file is
					// read back.
					if (tutorialInfo.isEmpty()) { // skip empty infos
						continue;
					}
					Element infoElement = doc.createElement(TUTORIAL);
					infos.appendChild(infoElement);
					XMLTools.setTagContents(infoElement, TITLE, tutorialInfo.getTitle());
					XMLTools.setTagContents(infoElement, DESCRIPTION, StringEscapeUtils.escapeHtml4(tutorialInfo.getDescription()));
					String location = tutorialInfo.getLocation();
					// The XML is written when the tutorial asks for it or has no location;
					// otherwise the location is written along with an empty xml tag.
					if (tutorialInfo.useXML() || location == null || location.isEmpty()) {
						XMLTools.setTagContents(infoElement, TUTORIAL_XML, tutorialInfo.getXml());
					} else {
						XMLTools.setTagContents(infoElement, TUTORIAL_LOCATION, location);
						XMLTools.setTagContents(infoElement, TUTORIAL_XML, "");						
					}
				}
			}
		}
		
		writePortNames(doc, inputPortNames, INPUT_PORT_NAMES);
		writePortNames(doc, outputPortNames, OUTPUT_PORT_NAMES);

		return doc;
	}
	
	/**
	 * An empty list writes no tag, so readPortNames leaves the default empty list on reading.
	 */
	private void writePortNames(Document doc, List<String> portNames, String tagName) {
		if (!portNames.isEmpty()) {
			XMLTools.setTagContents(doc.getDocumentElement(), tagName, String.join("\u241e", portNames));
		}
	}

	/**
	 * Collects the CustomSubprocess operators from all operators of the process, in the order
	 * getAllOperators returns them.
	 */
	private List<CustomSubprocess> getCustomSubprocessOperators(Process process) {		
		return process.getAllOperators().stream()
		.filter(o -> o instanceof CustomSubprocess)
		.map(o -> (CustomSubprocess) o)
		.collect(Collectors.toList());
	}

	/**
	 * When no context node is given, finds the first direct child of the root named context, then
	 * empties that node's first child named type. Children are collected before removal because a
	 * removed node has no next sibling, which would end a walk that removes as it goes. Returns
	 * the context node, or null when there is none.
	 */
	private Node removeLocationsInContext(Document doc, Node contextNode, String type) {
		// remove loaded repolocations from the context to be stored in the cusop
		if (contextNode == null) {
			contextNode = doc.getDocumentElement().getFirstChild();
			while (contextNode != null && !contextNode.getNodeName().equals("context")) {
				contextNode = contextNode.getNextSibling();
			}	
		}
		
		
		if (contextNode != null && contextNode.getNodeName().equals("context")) {
			Node typeNode = contextNode.getFirstChild();
			while (typeNode != null && !typeNode.getNodeName().equals(type)) {
				typeNode = typeNode.getNextSibling();
			}						
			if (typeNode != null && typeNode.getNodeName().equals(type)) {
				List<Node> nodesToRemove = new ArrayList<>();
				// child is a location in this case
				for (Node locationNode = typeNode.getFirstChild(); locationNode != null; locationNode = locationNode.getNextSibling()) {
					nodesToRemove.add(locationNode);
				}
				nodesToRemove.forEach(typeNode::removeChild);
				return contextNode;
			} else {
				return contextNode;
			}
		}
		return contextNode;
	}

	/**
	 * Writes one template-parameter element. Optional and expert appear only when true, matching
	 * the reader; documentation appears only when writeDoku is set and the text is non-empty.
	 */
	private void addParameters(CustomParameterInfo parameterInfo, Document doc, Element parameterInfos, boolean writeDoku) {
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
		if (parameterInfo.isOptional()) {
			XMLTools.setTagContents(infoElement, OPTIONAL, "true");
		}
		if (parameterInfo.isExpert()) {
			XMLTools.setTagContents(infoElement, EXPERT, "true");
		}
		if (parameterInfo.getDependency() != null) {
			Element dependency = doc.createElement(DEPENDENCY);
			infoElement.appendChild(dependency);
			XMLTools.setTagContents(dependency, PARAMETER_ALIAS, parameterInfo.getDependency().getFirst());
			XMLTools.setTagContents(dependency, PARAMETER_VALUE, parameterInfo.getDependency().getSecond());
		}																							
	}

	/**
	 * Writes the raw port type, not the resolved one, with the description; an empty list adds no
	 * element.
	 */
	private void addPorts(Document doc, List<PortInfo> portInfos, String outerName) {
		if (!portInfos.isEmpty()) {
			Element infos = doc.createElement(outerName);
			doc.getDocumentElement().appendChild(infos);
			for (PortInfo portInfo : portInfos) {
				Element infoElement = doc.createElement(PORT);
				infos.appendChild(infoElement);
				XMLTools.setTagContents(infoElement, TYPE, portInfo.getRawPortType());
				XMLTools.setTagContents(infoElement, DESCRIPTION, portInfo.getDescription());
			}	
		}
		
	}

	public Process getProcess() throws IOException, XMLException {
		return new Process(templateDefinition, Process.NO_ENCRYPTION);
	}

	/**
	 * Builds the process while the switch is set to true. When the switch held no value before, it
	 * is removed afterwards; when it already held one, it is not removed. A null switch means the
	 * process is built plainly.
	 */
	public Process getProcessWithoutGUI() throws IOException, XMLException {
		if (PluginInitProcessDefinedOperators.PROCESS_WITHOUT_GUI_SWITCH == null) {
			return new Process(templateDefinition, Process.NO_ENCRYPTION);
		}
		boolean unset = PluginInitProcessDefinedOperators.PROCESS_WITHOUT_GUI_SWITCH.get() == null;
		try {
			PluginInitProcessDefinedOperators.PROCESS_WITHOUT_GUI_SWITCH.set(true);
			return new Process(templateDefinition, Process.NO_ENCRYPTION);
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
	
	public boolean getsRandomSeed() {
		return getsRandomSeed;
	}
	
	/**
	 * -1 when the file gave no usable count, and also for templates built from values.
	 */
	public int getInputPorts() {
		return numberOfInputs;
	}
	
	public int getOutputPorts() {
		return numberOfOutputs;
	}
	
	public Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> getDocuInfos() {
		return docuInfos;
	}
	
	/**
	 * Filled only by parsing; templates built from values report an empty list.
	 */
	public List<SubprocessInfo> getSubprocessInfos() {
		return subprocessInfos;
	}
	
	public List<String> getInputPortNames() {
		return inputPortNames;
	}
	
	public List<String> getOutputPortNames() {
		return outputPortNames;
	}

}
