// Stand-in for the SolreVex Studio core: a process: a root operator with its subprocess, read from and written to XML, and run.
package com.solrevex;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.tools.XMLException;

public class Process {

	public static final String ROOT_KEY = "process";

	private final ProcessRootOperator rootOperator;
	private final MacroHandler macroHandler = new MacroHandler();
	private volatile boolean stopRequested;

	private final List<ProcessStoppedListener> stoppedListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
	private final Map<String, com.solrevex.report.ReportStream> reportStreams = new java.util.LinkedHashMap<>();

	public Process() {
		this(new ProcessRootOperator());
	}

	public Process(ProcessRootOperator rootOperator) {
		this.rootOperator = rootOperator;
		rootOperator.setProcess(this);
	}

	public Process(String xml) throws IOException, XMLException {
		this(parse(xml));
	}

	public Process(java.io.InputStream in) throws IOException, XMLException {
		this(new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	public Process(File file) throws IOException, XMLException {
		this(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/** The process files here are not encrypted. */
	public static final String NO_ENCRYPTION = "none";

	/** A process of the XML, stored with the encryption named (none here). */
	public Process(String xml, String encryption) throws IOException, XMLException {
		this(xml);
	}

	public Process(File file, String encryption, com.solrevex.tools.ProgressListener listener) throws IOException, XMLException {
		this(file);
	}

	public ProcessRootOperator getRootOperator() {
		return rootOperator;
	}

	private final java.util.List<BreakpointListener> breakpointListeners = new java.util.ArrayList<>();

	/** The stand-in's processes stop at no breakpoints; the listeners are kept. */
	public void addBreakpointListener(BreakpointListener listener) {
		breakpointListeners.add(listener);
	}

	/** Goes on after a breakpoint (there are none here) or a pause; the listeners are told of a paused run going on. */
	public void resume() {
		if (processState == PROCESS_STATE_PAUSED) {
			processState = PROCESS_STATE_RUNNING;
			stateListeners.forEach(l -> l.resumed(this));
		}
	}

	/** The macros the process starts with (set again at the start of each run). */
	public ProcessContext getContext() {
		return context;
	}

	private final ProcessContext context = new ProcessContext(macroHandler);

	public MacroHandler getMacroHandler() {
		return macroHandler;
	}

	public Operator getOperator(String name) {
		if (rootOperator.getName().equals(name)) {
			return rootOperator;
		}
		for (Operator operator : rootOperator.getAllInnerOperators()) {
			if (operator.getName().equals(name)) {
				return operator;
			}
		}
		return null;
	}

	public List<Operator> getAllOperators() {
		List<Operator> all = new ArrayList<>();
		all.add(rootOperator);
		all.addAll(rootOperator.getAllInnerOperators());
		return all;
	}

	public static final int PROCESS_STATE_STOPPED = 0;
	public static final int PROCESS_STATE_PAUSED = 1;
	public static final int PROCESS_STATE_RUNNING = 2;

	private volatile int processState = PROCESS_STATE_STOPPED;

	/** Whether the process runs ({@link #PROCESS_STATE_RUNNING}) or not. */
	public int getProcessState() {
		return processState;
	}

	public void stop() {
		stopRequested = true;
		stoppedListeners.forEach(l -> l.stopped(this));
		if (processState != PROCESS_STATE_STOPPED) {
			stateListeners.forEach(l -> l.stopped(this));
		}
	}

	/** Listeners told when the process is stopped. */
	public void addProcessStateListener(ProcessStoppedListener listener) {
		stoppedListeners.add(listener);
	}

	public void removeProcessStateListener(ProcessStoppedListener listener) {
		stoppedListeners.remove(listener);
	}

	public boolean shouldStop() {
		return stopRequested;
	}

	public IOContainer run() throws OperatorException {
		return run(new IOContainer());
	}

	/** Hands the input objects to the process inputs in order, runs the process and returns what reached its results. */
	public IOContainer run(IOContainer input) throws OperatorException {
		return run(input, -1, java.util.Collections.emptyMap());
	}

	/** Runs as {@link #run(IOContainer)}; the log verbosity is not used here. */
	public IOContainer run(IOContainer input, int logVerbosity) throws OperatorException {
		return run(input, logVerbosity, java.util.Collections.emptyMap());
	}

	private final java.util.logging.Logger logger = java.util.logging.Logger.getAnonymousLogger();

	/** This process's own log. */
	public java.util.logging.Logger getLogger() {
		return logger;
	}

	/**
	 * Runs as {@link #run(IOContainer)}, with the context's macros and the given ones set at the start; the log
	 * verbosity is not used here.
	 */
	public IOContainer run(IOContainer input, int logVerbosity, Map<String, String> macros) throws OperatorException {
		stopRequested = false;
		macroHandler.clear();
		context.getMacros().forEach(m -> macroHandler.addMacro(m.getFirst(), m.getSecond()));
		macros.forEach(macroHandler::addMacro);
		ExecutionUnit main = rootOperator.getSubprocess(0);
		main.clear(Port.CLEAR_DATA);
		for (int i = 0; i < input.size(); i++) {
			rootOperator.getProcessInput(i + 1).deliver(input.getElementAt(i));
		}
		List<ProcessListener> listeners = rootOperator.getProcessListeners();
		listeners.forEach(l -> l.processStarts(this));
		new ArrayList<>(stateListeners).forEach(l -> l.started(this));
		processState = PROCESS_STATE_RUNNING;
		try {
			rootOperator.execute();
			closeReportStreams();
		} finally {
			processState = PROCESS_STATE_STOPPED;
			reportStreams.clear();
			listeners.forEach(l -> l.processEnded(this));
			for (Operator operator : rootOperator.getAllInnerOperators()) {
				operator.processFinished();
			}
			new ArrayList<>(stateListeners).forEach(l -> l.stopped(this));
		}
		List<IOObject> results = new ArrayList<>();
		for (InputPort sink : main.getInnerSinks().getAllPorts()) {
			if (sink.getRawData() != null || !omitNullResults) {
				results.add(sink.getRawData());
			}
		}
		return new IOContainer(results);
	}

	/** Runs as {@link #run(IOContainer, int, Map)}; the results are not stored anywhere here either way. */
	public IOContainer run(IOContainer input, int logVerbosity, Map<String, String> macros, boolean storeOutput)
			throws OperatorException {
		return run(input, logVerbosity, macros);
	}

	private boolean omitNullResults = true;

	/** Whether results leave out process outputs that received nothing (else they keep their places as null). */
	public void setOmitNullResults(boolean omitNullResults) {
		this.omitNullResults = omitNullResults;
	}

	private int depth;

	/** How deep this process is nested in the processes that run it (0 for a process run on its own). */
	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	/** Marks the run paused (the runner here does not wait); the listeners are told. */
	public void pause() {
		processState = PROCESS_STATE_PAUSED;
		stateListeners.forEach(l -> l.paused(this));
	}

	public void clearReportStreams() {
		reportStreams.clear();
	}

	public void clearMacros() {
		macroHandler.clear();
	}

	/** Forgets the objects the process keeps across operator runs. */
	public void clearStorage() {
		ioObjectCache.clear();
	}

	/** Every operator runs on each run here. */
	public com.solrevex.operator.ExecutionMode getExecutionMode() {
		return com.solrevex.operator.ExecutionMode.ALWAYS;
	}

	/** A new process read from this one's XML, at the same location, with its context's macros. */
	@Override
	public Process clone() {
		try {
			Process copy = new Process(toXML());
			copy.setProcessLocation(processLocation);
			copy.getContext().setMacros(context.getMacros());
			return copy;
		} catch (IOException | XMLException e) {
			throw new IllegalStateException("Cannot copy process: " + e.getMessage(), e);
		}
	}

	/** Opens a report under its name for this run; the run closes (writes) its reports when it ends. */
	public void addReportStream(com.solrevex.report.ReportStream stream) {
		reportStreams.put(stream.getName(), stream);
	}

	/** The report of the name opened in this run, or null. */
	public com.solrevex.report.ReportStream getReportStream(String name) {
		return reportStreams.get(name);
	}

	private void closeReportStreams() throws OperatorException {
		for (com.solrevex.report.ReportStream stream : reportStreams.values()) {
			try {
				stream.close();
			} catch (com.solrevex.report.ReportException e) {
				throw new OperatorException("Cannot write the report " + stream.getName() + ": " + e.getMessage(), e);
			}
		}
	}

	// --- XML ---

	public String getXML() {
		return toXML();
	}

	/** Writes the process as an XML document. */
	public String toXML() {
		return toXML(rootOperator, true);
	}

	/** One operator with its subprocesses as an XML document (in a process element where asked), which new Process(String) reads. */
	public static String toXML(Operator operator, boolean inProcessElement) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			if (inProcessElement) {
				Element processElement = doc.createElement("process");
				processElement.setAttribute("version", "1.0");
				doc.appendChild(processElement);
				processElement.appendChild(writeOperator(doc, operator));
			} else {
				doc.appendChild(writeOperator(doc, operator));
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	private final List<ProcessStateListener> stateListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

	private Operator currentOperator;

	/** Told when a run starts, pauses, resumes and ends (stopped). */
	public void addProcessStateListener(ProcessStateListener listener) {
		stateListeners.add(listener);
	}

	public void removeProcessStateListener(ProcessStateListener listener) {
		stateListeners.remove(listener);
	}

	/** The operator running now, or after a run the last one it ran (null before any run). */
	public Operator getCurrentOperator() {
		return currentOperator;
	}

	public void setCurrentOperator(Operator operator) {
		this.currentOperator = operator;
	}

	/** Stores the process at its repository location; a process with none cannot be saved. */
	public void save() throws IOException {
		if (!(processLocation instanceof RepositoryProcessLocation)
				|| !com.solrevex.gui.actions.SaveAction.save(this)) {
			throw new IOException("The process cannot be saved at " + processLocation);
		}
	}

	public void save(File file) throws IOException {
		Files.write(file.toPath(), toXML().getBytes(StandardCharsets.UTF_8));
	}

	private static Element writeOperator(Document doc, Operator operator) {
		Element element = doc.createElement("operator");
		element.setAttribute("activated", String.valueOf(operator.isEnabled()));
		element.setAttribute("class", operator.getOperatorDescription().getKey());
		element.setAttribute("name", operator.getName());
		for (Map.Entry<String, String> entry : operator.getParameters().getValues().entrySet()) {
			ParameterType type = operator.getParameters().getParameterType(entry.getKey());
			if (type instanceof ParameterTypeList) {
				Element list = doc.createElement("list");
				list.setAttribute("key", entry.getKey());
				for (String[] pair : ParameterTypeList.transformString2List(entry.getValue())) {
					list.appendChild(parameterElement(doc, pair[0], pair[1]));
				}
				element.appendChild(list);
			} else if (type instanceof ParameterTypeEnumeration) {
				Element enumeration = doc.createElement("enumeration");
				enumeration.setAttribute("key", entry.getKey());
				for (String value : ParameterTypeEnumeration.transformString2List(entry.getValue())) {
					enumeration.appendChild(parameterElement(doc, "value", value));
				}
				element.appendChild(enumeration);
			} else {
				element.appendChild(parameterElement(doc, entry.getKey(), entry.getValue()));
			}
		}
		if (operator instanceof OperatorChain) {
			for (ExecutionUnit unit : ((OperatorChain) operator).getSubprocesses()) {
				element.appendChild(writeUnit(doc, unit));
			}
		}
		return element;
	}

	private static Element parameterElement(Document doc, String key, String value) {
		Element parameter = doc.createElement("parameter");
		parameter.setAttribute("key", key);
		parameter.setAttribute("value", value);
		return parameter;
	}

	private static Element writeUnit(Document doc, ExecutionUnit unit) {
		Element element = doc.createElement("process");
		element.setAttribute("expanded", "true");
		for (Operator operator : unit.getOperators()) {
			element.appendChild(writeOperator(doc, operator));
		}
		List<OutputPort> sources = new ArrayList<>(unit.getInnerSources().getAllPorts());
		for (Operator operator : unit.getOperators()) {
			sources.addAll(operator.getOutputPorts().getAllPorts());
		}
		for (OutputPort source : sources) {
			InputPort destination = source.getDestination();
			if (destination != null) {
				Element connect = doc.createElement("connect");
				Operator from = source.getPorts().getOwner().getOperator();
				if (from != unit.getEnclosingOperator()) {
					connect.setAttribute("from_op", from.getName());
				}
				connect.setAttribute("from_port", source.getName());
				Operator to = destination.getPorts().getOwner().getOperator();
				if (to != unit.getEnclosingOperator()) {
					connect.setAttribute("to_op", to.getName());
				}
				connect.setAttribute("to_port", destination.getName());
				element.appendChild(connect);
			}
		}
		return element;
	}

	private static ProcessRootOperator parse(String xml) throws IOException, XMLException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (SAXException | ParserConfigurationException e) {
			throw new XMLException("Cannot parse process XML: " + e.getMessage(), e);
		}
		Element top = doc.getDocumentElement();
		Element rootElement = "operator".equals(top.getTagName()) ? top : firstChild(top, "operator");
		if (rootElement == null) {
			throw new XMLException("The process XML has no root operator.");
		}
		Operator root = readOperator(rootElement);
		if (!(root instanceof ProcessRootOperator)) {
			throw new XMLException("The outermost operator must be of class '" + ROOT_KEY + "'.");
		}
		return (ProcessRootOperator) root;
	}

	private static Operator readOperator(Element element) throws XMLException {
		String key = element.getAttribute("class");
		Operator operator;
		if (ROOT_KEY.equals(key)) {
			operator = new ProcessRootOperator();
		} else {
			try {
				operator = OperatorService.createOperator(key);
			} catch (OperatorCreationException e) {
				throw new XMLException(e.getMessage(), e);
			}
		}
		com.solrevex.io.process.ProcessXMLFilterRegistry.fireOperatorImported(operator, element);
		if (element.hasAttribute("name")) {
			operator.setName(element.getAttribute("name"));
		}
		operator.setEnabled(!"false".equals(element.getAttribute("activated")));
		if (element.hasAttribute("compatibility")) {
			operator.setCompatibilityLevel(new com.solrevex.operator.OperatorVersion(element.getAttribute("compatibility")));
		}
		int unitIndex = 0;
		for (Element child : children(element)) {
			switch (child.getTagName()) {
				case "parameter":
					operator.setParameter(child.getAttribute("key"), child.getAttribute("value"));
					break;
				case "list":
					List<String[]> pairs = new ArrayList<>();
					for (Element entry : children(child)) {
						pairs.add(new String[] { entry.getAttribute("key"), entry.getAttribute("value") });
					}
					operator.setParameter(child.getAttribute("key"), ParameterTypeList.transformList2String(pairs));
					break;
				case "enumeration":
					List<String> values = new ArrayList<>();
					for (Element entry : children(child)) {
						values.add(entry.getAttribute("value"));
					}
					operator.setParameter(child.getAttribute("key"), ParameterTypeEnumeration.transformEnumeration2String(values));
					break;
				case "process":
					if (!(operator instanceof OperatorChain)
							|| unitIndex >= ((OperatorChain) operator).getNumberOfSubprocesses()) {
						throw new XMLException("Operator '" + operator.getName() + "' has no subprocess " + (unitIndex + 1) + ".");
					}
					readUnit(child, ((OperatorChain) operator).getSubprocess(unitIndex++));
					break;
				default:
					break;
			}
		}
		return operator;
	}

	private static void readUnit(Element element, ExecutionUnit unit) throws XMLException {
		for (Element child : children(element)) {
			if ("operator".equals(child.getTagName())) {
				unit.addOperator(readOperator(child));
			}
		}
		for (Element child : children(element)) {
			if ("connect".equals(child.getTagName())) {
				OutputPort from = findOutput(unit, child.getAttribute("from_op"), child.getAttribute("from_port"));
				InputPort to = findInput(unit, child.getAttribute("to_op"), child.getAttribute("to_port"));
				from.connectTo(to);
			}
		}
	}

	private static OutputPort findOutput(ExecutionUnit unit, String operatorName, String portName) throws XMLException {
		if (operatorName.isEmpty()) {
			OutputPort port = unit.getInnerSources().getPortByName(portName);
			return port != null ? port : unit.getInnerSources().createPort(portName);
		}
		Operator operator = unit.getOperatorByName(operatorName);
		if (operator == null) {
			throw new XMLException("Unknown operator in connection: " + operatorName);
		}
		OutputPort port = operator.getOutputPorts().getPortByName(portName);
		if (port == null) {
			throw new XMLException("Operator '" + operatorName + "' has no output port '" + portName + "'.");
		}
		return port;
	}

	private static InputPort findInput(ExecutionUnit unit, String operatorName, String portName) throws XMLException {
		if (operatorName.isEmpty()) {
			InputPort port = unit.getInnerSinks().getPortByName(portName);
			return port != null ? port : unit.getInnerSinks().createPort(portName);
		}
		Operator operator = unit.getOperatorByName(operatorName);
		if (operator == null) {
			throw new XMLException("Unknown operator in connection: " + operatorName);
		}
		InputPort port = operator.getInputPorts().getPortByName(portName);
		if (port == null) {
			throw new XMLException("Operator '" + operatorName + "' has no input port '" + portName + "'.");
		}
		return port;
	}

	private static Element firstChild(Element element, String tag) {
		for (Element child : children(element)) {
			if (tag.equals(child.getTagName())) {
				return child;
			}
		}
		return null;
	}

	private static List<Element> children(Element element) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return toXML();
	}

	/** Where the process is stored, or null for a process never saved or loaded from a repository. */
	public ProcessLocation getProcessLocation() {
		return processLocation;
	}

	private ProcessLocation processLocation;

	public void setProcessLocation(ProcessLocation processLocation) {
		this.processLocation = processLocation;
	}

	/** The repository location of a process stored in a repository, else null. */
	public com.solrevex.repository.RepositoryLocation getRepositoryLocation() {
		return processLocation instanceof RepositoryProcessLocation ? ((RepositoryProcessLocation) processLocation).getRepositoryLocation() : null;
	}

	/** A location given in the process: absolute as it is, else relative to the folder of the process. */
	public com.solrevex.repository.RepositoryLocation resolveRepositoryLocation(String location)
			throws com.solrevex.repository.MalformedRepositoryLocationException {
		if (location != null && location.startsWith("//")) {
			return new com.solrevex.repository.RepositoryLocation(location);
		}
		if (getRepositoryLocation() == null) {
			throw new com.solrevex.repository.MalformedRepositoryLocationException(
					"Relative location '" + location + "' in a process that is stored in no repository.");
		}
		return getRepositoryLocation().resolve(location);
	}

	private com.solrevex.operator.IOObjectCache ioObjectCache = new com.solrevex.operator.IOObjectCache();

	/** The objects this process keeps under names across operator runs. */
	public com.solrevex.operator.IOObjectCache getIOObjectCache() {
		return ioObjectCache;
	}

	/** The process flow filters are global here (ProcessFlowFilterRegistry), so the other process has them already. */
	public void copyProcessFlowListenersToOtherProcess(Process other) {
		// nothing to copy
	}

	/** Lets the process keep its objects in the cache of another (an inner process in the one that runs it). */
	public void setIOObjectCache(com.solrevex.operator.IOObjectCache ioObjectCache) {
		this.ioObjectCache = ioObjectCache;
	}

	/** The access rights repository entries are read with. */
	public com.solrevex.repository.RepositoryAccessor getRepositoryAccessor() {
		return null;
	}

	/** The file a name in a parameter stands for (names are taken as given). */
	public File resolveFileName(String name) {
		return new File(name);
	}
}
