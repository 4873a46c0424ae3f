package com.solrevex.extension;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.BeltConverter;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.ResultObject;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.XMLException;

/**
 * The program's start: starts the host, loads the extensions named in extensions.properties as the studio would, then
 * opens the main window, lists the operators or runs a process file.
 */
public final class Launcher {

	public static final String EXTENSION_LIST = "/extensions.properties";

	/** One loaded extension: its id, its init class (or null) and whether its init refused. */
	public static final class Extension {

		private final String id;
		private final Class<?> initClass;
		private boolean refused;

		Extension(String id, Class<?> initClass) {
			this.id = id;
			this.initClass = initClass;
		}

		public String getId() {
			return id;
		}

		public boolean isRefused() {
			return refused;
		}
	}

	private static List<Extension> extensions;

	private Launcher() {}

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && "operators".equals(args[0])) {
			start(SolreVex.ExecutionMode.COMMAND_LINE, null);
			OperatorService.getOperatorKeys().forEach(System.out::println);
		} else if (args.length > 0 && "run".equals(args[0])) {
			if (args.length < 2) {
				System.err.println("Usage: Launcher run <process.xml> [input files...]");
				System.exit(2);
			}
			start(SolreVex.ExecutionMode.COMMAND_LINE, null);
			List<File> inputs = new ArrayList<>();
			for (int i = 2; i < args.length; i++) {
				inputs.add(new File(args[i]));
			}
			System.exit(run(new File(args[1]), inputs, System.out));
		} else {
			openMainWindow();
		}
	}

	/** Starts the host and every extension, with the main window's GUI hooks where a window is given. */
	public static synchronized List<Extension> start(SolreVex.ExecutionMode mode, MainFrame mainFrame) throws IOException {
		SolreVex.setExecutionMode(mode);
		SolreVex.init();
		if (extensions == null) {
			extensions = loadExtensions();
			callHooks("initPlugin");
		}
		if (mainFrame != null) {
			callHooks("initGui", mainFrame);
		}
		callHooks("initFinalChecks");
		callHooks("initPluginManager");
		com.solrevex.tools.StartupHooks.runStartupHooks();
		return extensions;
	}

	public static MainFrame openMainWindow() throws Exception {
		if (GraphicsEnvironment.isHeadless()) {
			throw new IllegalStateException("No display: the main window needs one (e.g. run under xvfb-run).");
		}
		MainFrame[] frame = new MainFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
		SolreVexGUI.setMainFrame(frame[0]);
		start(SolreVex.ExecutionMode.UI, frame[0]);
		SwingUtilities.invokeAndWait(() -> frame[0].setVisible(true));
		return frame[0];
	}

	/** Reads the extension list and registers each extension's operators and renderers. */
	private static List<Extension> loadExtensions() throws IOException {
		Properties list = new Properties();
		try (InputStream in = Launcher.class.getResourceAsStream(EXTENSION_LIST)) {
			if (in == null) {
				throw new IOException("Missing resource " + EXTENSION_LIST);
			}
			list.load(in);
		}
		List<Extension> loaded = new ArrayList<>();
		for (String id : split(list.getProperty("extensions", ""))) {
			String initClassName = list.getProperty(id + ".init");
			Class<?> initClass = null;
			if (initClassName != null) {
				try {
					// not initialized here: a refusing static check shows when the first hook runs
					initClass = Class.forName(initClassName.trim(), false, Launcher.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					throw new IOException("Extension " + id + ": init class not found: " + initClassName, e);
				}
			}
			com.solrevex.tools.plugin.Plugin plugin = com.solrevex.tools.plugin.Plugin.registerClassPathExtension(id,
					initClassName == null ? null : initClassName.trim());
			for (String entry : split(list.getProperty(id + ".operators", ""))) {
				String[] keyAndClass = entry.split("=", 2);
				OperatorService.registerOperator(new OperatorDescription(id, keyAndClass[0].trim(),
						loadClass(keyAndClass[1].trim(), Operator.class), null, null, plugin, null));
			}
			for (String entry : split(list.getProperty(id + ".renderers", ""))) {
				String[] objectAndRenderer = entry.split("=", 2);
				try {
					Renderer renderer = loadClass(objectAndRenderer[1].trim(), Renderer.class).getConstructor().newInstance();
					RendererService.registerRenderer(loadClass(objectAndRenderer[0].trim(), Object.class), renderer);
				} catch (ReflectiveOperationException e) {
					throw new IOException("Extension " + id + ": cannot create renderer " + entry, e);
				}
			}
			loaded.add(new Extension(id, initClass));
		}
		return loaded;
	}

	private static <T> Class<? extends T> loadClass(String name, Class<T> type) throws IOException {
		try {
			return Class.forName(name, false, Launcher.class.getClassLoader()).asSubclass(type);
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("Cannot load " + type.getSimpleName() + " class " + name, e);
		}
	}

	private static List<String> split(String value) {
		List<String> parts = new ArrayList<>();
		for (String part : value.split(",")) {
			if (!part.trim().isEmpty()) {
				parts.add(part.trim());
			}
		}
		return parts;
	}

	/** Calls one hook of every extension that has it and has not refused; a refusal is reported and ends its hooks. */
	private static void callHooks(String hook, Object... arguments) {
		for (Extension extension : extensions) {
			if (extension.initClass == null || extension.refused) {
				continue;
			}
			Method method = findHook(extension.initClass, hook);
			if (method == null) {
				continue;
			}
			try {
				method.invoke(null, arguments);
			} catch (InvocationTargetException | ExceptionInInitializerError | NoClassDefFoundError e) {
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				if (cause instanceof ExceptionInInitializerError && cause.getCause() != null) {
					cause = cause.getCause();
				}
				extension.refused = true;
				System.err.println("Extension " + extension.id + " refused at " + hook + ": " + cause);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static Method findHook(Class<?> initClass, String hook) {
		for (Method method : initClass.getMethods()) {
			if (method.getName().equals(hook) && java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
				return method;
			}
		}
		return null;
	}

	/** Runs a process file with the input files and prints every result (or the message of the run's failure); returns the exit code. */
	public static int run(File processFile, List<File> inputFiles, PrintStream out) throws IOException {
		try {
			for (IOObject result : runProcess(processFile, inputFiles).asList()) {
				out.println(toText(result));
			}
			return 0;
		} catch (XMLException e) {
			out.println("Cannot read process: " + e.getMessage());
			return 1;
		} catch (OperatorException | IOException | RuntimeException e) {
			out.println(e.getMessage() != null ? e.getMessage() : e.toString());
			return 1;
		}
	}

	/** Runs a process file with the input files (a .csv file as an example set, any other as a file object); its results. */
	public static IOContainer runProcess(File processFile, List<File> inputFiles) throws IOException, OperatorException, XMLException {
		Process process = new Process(processFile);
		List<IOObject> inputs = new ArrayList<>();
		for (File file : inputFiles) {
			inputs.add(file.getName().toLowerCase().endsWith(".csv") ? readCsv(file) : new SimpleFileObject(file));
		}
		return process.run(new IOContainer(inputs));
	}

	/** Reads a CSV file with a header line: columns whose values are all numbers become numerical, others nominal. */
	public static ExampleSet readCsv(File file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				rows.add(splitCsvLine(line));
			}
		}
		if (rows.isEmpty()) {
			throw new IOException("Empty CSV file: " + file);
		}
		String[] header = rows.remove(0);
		List<Attribute> attributes = new ArrayList<>();
		for (int c = 0; c < header.length; c++) {
			boolean numeric = true;
			boolean integer = true;
			for (String[] row : rows) {
				String value = c < row.length ? row[c] : "";
				if (!value.isEmpty() && !value.equals("?")) {
					try {
						double d = Double.parseDouble(value);
						integer &= d == Math.rint(d) && !value.contains(".");
					} catch (NumberFormatException e) {
						numeric = false;
					}
				}
			}
			int type = !numeric ? Ontology.NOMINAL : integer ? Ontology.INTEGER : Ontology.REAL;
			attributes.add(AttributeFactory.createAttribute(header[c].trim(), type));
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (String[] row : rows) {
			double[] values = new double[attributes.size()];
			for (int c = 0; c < values.length; c++) {
				String value = c < row.length ? row[c] : "";
				Attribute attribute = attributes.get(c);
				if (value.isEmpty() || value.equals("?")) {
					values[c] = Double.NaN;
				} else if (attribute.isNominal()) {
					values[c] = attribute.getMapping().mapString(value);
				} else {
					values[c] = Double.parseDouble(value);
				}
			}
			builder.addRow(values);
		}
		ExampleSet exampleSet = builder.build();
		exampleSet.setSource(file.getPath());
		return exampleSet;
	}

	private static String[] splitCsvLine(String line) {
		List<String> cells = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == '"') {
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (ch == ',' && !quoted) {
				cells.add(cell.toString().trim());
				cell.setLength(0);
			} else {
				cell.append(ch);
			}
		}
		cells.add(cell.toString().trim());
		return cells.toArray(new String[0]);
	}

	/** An example set (or data table) as its header and rows, anything else by its own text. */
	public static String toText(IOObject result) {
		if (result instanceof IOTable) {
			result = BeltConverter.convertSequentially((IOTable) result);
		}
		if (!(result instanceof ExampleSet)) {
			return result instanceof ResultObject ? ((ResultObject) result).toResultString() : String.valueOf(result);
		}
		ExampleSet exampleSet = (ExampleSet) result;
		List<Attribute> attributes = new ArrayList<>();
		for (Iterator<Attribute> i = exampleSet.getAttributes().allAttributes(); i.hasNext();) {
			attributes.add(i.next());
		}
		StringBuilder b = new StringBuilder();
		b.append(String.join(",", attributes.stream().map(Attribute::getName).toArray(String[]::new)));
		for (Example example : exampleSet) {
			b.append(System.lineSeparator());
			for (int c = 0; c < attributes.size(); c++) {
				b.append(c == 0 ? "" : ",").append(example.getValueAsString(attributes.get(c)));
			}
		}
		return b.toString();
	}
}
