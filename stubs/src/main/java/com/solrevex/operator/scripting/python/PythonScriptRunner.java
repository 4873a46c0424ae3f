// Stand-in for the SolreVex Studio core: runs a Python script with a local python3 on the inputs and reads back its results.
package com.solrevex.operator.scripting.python;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;

/**
 * The script must define {@code rm_main}; it is called with one argument per input (an example set as a pandas
 * DataFrame, a file as its path, a {@code .pkl} input unpickled) and returns one result or a tuple of them (a
 * DataFrame becomes an example set, {@code bytes} a file object, anything else is pickled into a file object).
 * Example sets travel as CSV with a JSON list of [name, type, role] per column beside them.
 */
public class PythonScriptRunner {

	/** The setting naming the Python binary that runs scripts where the caller names none. */
	public static final String PROPERTY_PYTHON_BINARY = "solrevex.python.binary";
	private static final String DEFAULT_BINARY = "/usr/bin/python3";

	private static final String HARNESS = String.join("\n",
			"import sys, os, json, pickle",
			"folder, script = sys.argv[1], sys.argv[2]",
			"def _read(name):",
			"    path = os.path.join(folder, 'in', name)",
			"    if name.endswith('.csv'):",
			"        import pandas as pd",
			"        meta = json.load(open(path[:-4] + '.json'))",
			"        types = {m[0]: (float if m[1] == 'numeric' else str) for m in meta}",
			"        df = pd.read_csv(path, dtype=types, keep_default_na=False, na_values={m[0]: [''] for m in meta})",
			"        df.attrs['roles'] = {m[0]: m[2] for m in meta if m[2]}",
			"        return df",
			"    if name.endswith('.pkl'):",
			"        with open(path, 'rb') as f:",
			"            return pickle.load(f)",
			"    return path",
			"inputs = [_read(n) for n in sorted(os.listdir(os.path.join(folder, 'in')), key=lambda n: int(n.split('.')[0]))",
			"          if not n.endswith('.json')]",
			"scope = {'__name__': '__rm_script__'}",
			"with open(script) as f:",
			"    exec(compile(f.read(), 'script.py', 'exec'), scope)",
			"result = scope['rm_main'](*inputs)",
			"if result is None:",
			"    result = ()",
			"elif not isinstance(result, tuple):",
			"    result = (result,)",
			"out = os.path.join(folder, 'out')",
			"os.makedirs(out)",
			"for i, r in enumerate(result):",
			"    base = os.path.join(out, str(i))",
			"    if type(r).__name__ == 'DataFrame':",
			"        roles = r.attrs.get('roles', {})",
			"        meta = []",
			"        for c in r.columns:",
			"            kind = r[c].dtype.kind",
			"            t = 'integer' if kind in 'iu' else 'real' if kind == 'f' else 'date_time' if kind == 'M' else 'nominal'",
			"            meta.append([str(c), t, roles.get(c, '')])",
			"        r.to_csv(base + '.csv', index=False, header=[m[0] for m in meta])",
			"        with open(base + '.json', 'w') as f:",
			"            json.dump(meta, f)",
			"    elif isinstance(r, bytes):",
			"        with open(base + '.bin', 'wb') as f:",
			"            f.write(r)",
			"    else:",
			"        with open(base + '.pkl', 'wb') as f:",
			"            pickle.dump(r, f)",
			"");

	private final String script;
	private final Operator operator;
	private Logger logger = LogService.getRoot();
	private Path workingDirectory;
	private volatile java.lang.Process process;
	private volatile boolean cancelled;

	public PythonScriptRunner(String script, Operator operator) {
		this.script = script;
		this.operator = operator;
	}

	public void registerLogger(Logger logger) {
		this.logger = logger;
	}

	public void setWorkingDirectory(Path workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	protected Operator getOperator() {
		return operator;
	}

	/** The Python binary: the setting {@value #PROPERTY_PYTHON_BINARY}, else /usr/bin/python3. */
	protected Path getPythonBinary() throws UserError {
		String binary = ParameterService.getParameterValue(PROPERTY_PYTHON_BINARY);
		return Path.of(binary == null || binary.isEmpty() ? DEFAULT_BINARY : binary);
	}

	public List<Class<? extends IOObject>> getSupportedTypes() {
		return new ArrayList<>(Arrays.asList(ExampleSet.class, FileObject.class));
	}

	/** Ends a running script; its run ends with a CancellationException. */
	public void cancel() {
		cancelled = true;
		java.lang.Process running = process;
		if (running != null) {
			running.destroyForcibly();
		}
	}

	public List<IOObject> run(List<IOObject> inputs, int nOutputs) throws IOException, OperatorException {
		Path folder = Files.createTempDirectory("python_runner_");
		try {
			Path in = Files.createDirectories(folder.resolve("in"));
			for (int i = 0; i < inputs.size(); i++) {
				writeInput(inputs.get(i), in, String.valueOf(i));
			}
			Path scriptFile = folder.resolve("script.py");
			Files.write(scriptFile, script.getBytes(StandardCharsets.UTF_8));
			Path harness = folder.resolve("harness.py");
			Files.write(harness, HARNESS.getBytes(StandardCharsets.UTF_8));
			Path log = folder.resolve("log.txt");
			ProcessBuilder builder = new ProcessBuilder(getPythonBinary().toString(), harness.toString(),
					folder.toString(), scriptFile.toString()).redirectErrorStream(true).redirectOutput(log.toFile());
			if (workingDirectory != null) {
				builder.directory(workingDirectory.toFile());
			}
			int exit = waitFor(builder.start());
			String output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
			if (!output.isEmpty()) {
				logger.log(Level.INFO, output);
			}
			if (exit != 0) {
				throw new IOException("The Python script failed (exit code " + exit + "):\n" + output);
			}
			List<IOObject> results = new ArrayList<>();
			Path out = folder.resolve("out");
			for (int i = 0; Files.exists(out.resolve(i + ".csv")) || Files.exists(out.resolve(i + ".bin"))
					|| Files.exists(out.resolve(i + ".pkl")); i++) {
				results.add(readOutput(out, String.valueOf(i)));
			}
			return results;
		} finally {
			deleteFolder(folder.toFile());
		}
	}

	private int waitFor(java.lang.Process started) throws IOException {
		process = started;
		try {
			while (!started.waitFor(100, TimeUnit.MILLISECONDS)) {
				if (cancelled) {
					started.destroyForcibly();
				}
				if (operator != null) {
					operator.checkForStop();
				}
			}
		} catch (InterruptedException | OperatorException e) {
			started.destroyForcibly();
			throw new CancellationException("The Python script was stopped.");
		} finally {
			process = null;
		}
		if (cancelled) {
			throw new CancellationException("The Python script was cancelled.");
		}
		return started.exitValue();
	}

	/** Writes an input as the file(s) the harness reads: base.csv and base.json (a table too), or base.bin. */
	protected void writeInput(IOObject input, Path folder, String base) throws IOException, OperatorException {
		if (input instanceof com.solrevex.adaption.belt.IOTable) {
			input = com.solrevex.belt.table.BeltConverter.convertSequentially((com.solrevex.adaption.belt.IOTable) input);
		}
		if (input instanceof ExampleSet) {
			writeExampleSet((ExampleSet) input, folder.resolve(base + ".csv"), folder.resolve(base + ".json"));
		} else if (input instanceof FileObject) {
			try (InputStream stream = ((FileObject) input).openStream()) {
				Files.copy(stream, folder.resolve(base + ".bin"), StandardCopyOption.REPLACE_EXISTING);
			}
		} else {
			throw new IOException("The Python runner cannot pass on " + (input == null ? "a missing input" : input.getClass().getSimpleName()));
		}
	}

	/** Reads a result that the harness wrote as base.csv (with base.json), base.bin or base.pkl. */
	protected IOObject readOutput(Path folder, String base) throws IOException {
		Path csv = folder.resolve(base + ".csv");
		if (Files.exists(csv)) {
			return readExampleSet(csv, folder.resolve(base + ".json"));
		}
		Path bin = folder.resolve(base + ".bin");
		return new BufferedFileObject(Files.readAllBytes(Files.exists(bin) ? bin : folder.resolve(base + ".pkl")));
	}

	private static void writeExampleSet(ExampleSet set, Path csv, Path json) throws IOException {
		List<Attribute> attributes = new ArrayList<>();
		JSONArray meta = new JSONArray();
		for (Iterator<AttributeRole> i = set.getAttributes().allAttributeRoles(); i.hasNext();) {
			AttributeRole role = i.next();
			attributes.add(role.getAttribute());
			meta.put(new JSONArray().put(role.getAttribute().getName())
					.put(role.getAttribute().isNumerical() ? "numeric" : "nominal")
					.put(role.isSpecial() ? role.getSpecialName() : ""));
		}
		try (Writer writer = Files.newBufferedWriter(csv, StandardCharsets.UTF_8)) {
			writer.write(csvLine(attributes.stream().map(Attribute::getName).toArray(String[]::new)));
			for (Example example : set) {
				String[] cells = new String[attributes.size()];
				for (int c = 0; c < cells.length; c++) {
					Attribute attribute = attributes.get(c);
					double value = example.getValue(attribute);
					cells[c] = Double.isNaN(value) ? "" : attribute.isNumerical() ? Double.toString(value)
							: example.getValueAsString(attribute);
				}
				writer.write(csvLine(cells));
			}
		}
		Files.write(json, meta.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String csvLine(String[] cells) {
		StringBuilder line = new StringBuilder();
		for (int c = 0; c < cells.length; c++) {
			line.append(c == 0 ? "" : ",").append('"').append(cells[c].replace("\"", "\"\"")).append('"');
		}
		return line.append('\n').toString();
	}

	private static ExampleSet readExampleSet(Path csv, Path json) throws IOException {
		JSONArray meta = new JSONArray(new String(Files.readAllBytes(json), StandardCharsets.UTF_8));
		List<Attribute> attributes = new ArrayList<>();
		for (int c = 0; c < meta.length(); c++) {
			String type = meta.getJSONArray(c).getString(1);
			attributes.add(AttributeFactory.createAttribute(meta.getJSONArray(c).getString(0), "integer".equals(type)
					? Ontology.INTEGER : "real".equals(type) ? Ontology.REAL : Ontology.NOMINAL));
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		List<String[]> rows = readCsv(new String(Files.readAllBytes(csv), StandardCharsets.UTF_8));
		for (String[] row : rows.subList(1, rows.size())) {
			double[] values = new double[attributes.size()];
			for (int c = 0; c < values.length; c++) {
				Attribute attribute = attributes.get(c);
				String cell = c < row.length ? row[c] : "";
				values[c] = cell.isEmpty() ? Double.NaN
						: attribute.isNominal() ? attribute.getMapping().mapString(cell) : Double.parseDouble(cell);
			}
			builder.addRow(values);
		}
		for (int c = 0; c < meta.length(); c++) {
			String role = meta.getJSONArray(c).getString(2);
			if (!role.isEmpty()) {
				builder.withRole(attributes.get(c), role);
			}
		}
		return builder.build();
	}

	/** Splits CSV text as pandas writes it (quoted cells may hold commas, quotes and line breaks). */
	private static List<String[]> readCsv(String text) {
		List<String[]> rows = new ArrayList<>();
		List<String> cells = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (quoted) {
				if (ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else if (ch == '"') {
					quoted = false;
				} else {
					cell.append(ch);
				}
			} else if (ch == '"') {
				quoted = true;
			} else if (ch == ',') {
				cells.add(cell.toString());
				cell.setLength(0);
			} else if (ch == '\n') {
				cells.add(cell.toString());
				cell.setLength(0);
				rows.add(cells.toArray(new String[0]));
				cells.clear();
			} else if (ch != '\r') {
				cell.append(ch);
			}
		}
		return rows;
	}

	private static void deleteFolder(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolder(child);
			}
		}
		file.delete();
	}
}
