/*
 * Points user.home and the repositories folder at a temporary directory, starts the platform in
 * command-line mode once, and then runs Python-backed operators inside processes assembled from
 * XML strings. The helpers data, xml, operator and connect build the input tables and the process
 * text; tests pass tables as process inputs and read result ports back by index. Other tests call
 * the serialization service directly for files, repository locations and connection objects, send
 * JSON commands to the web service processor, and start a separate JVM to check the command-line
 * launcher's refusal. The temporary home and the //Local repository inside it are shared by all
 * tests, so files and entries written by one test persist for the others.
 */
package com.solrevex.extension.pythonscripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.pythonscripting.launcher.ProcessExecutor;
import com.solrevex.extension.pythonscripting.launcher.VersionMismatchException;
import com.solrevex.extension.pythonscripting.parameter.ParameterTypeOperator;
import com.solrevex.extension.pythonscripting.serialization.SerializationService;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

/** The Python operators and their models, run in processes with the system's python3 (pandas, scikit-learn). */
class PythonScriptingTest {

	/**
	 * Static, so the same directory serves the BeforeAll setup and every test; JUnit removes it
	 * after the class has run.
	 */
	@TempDir
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		// Both properties are set before the platform starts; the Local folder backs the //Local
		// repository that the web service and conversion tests write to.
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve("repositories/Local"));
		System.setProperty(RepositoryManager.PROPERTY_REPOSITORIES_FOLDER, home.resolve("repositories").toString());
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** Rows of numbers; a last nominal column (when names has one more entry than a row has numbers) gets the label role. */
	static ExampleSet data(String[] names, Object[]... rows) {
		Attribute[] attributes = new Attribute[names.length];
		for (int c = 0; c < names.length; c++) {
			// Each column's type comes from the first row only: a String makes it nominal,
			// anything else real, so rows must not be empty.
			attributes[c] = AttributeFactory.createAttribute(names[c], rows[0][c] instanceof String ? Ontology.NOMINAL : Ontology.REAL);
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (Object[] row : rows) {
			double[] values = new double[row.length];
			for (int c = 0; c < row.length; c++) {
				// A nominal cell is stored as its index in the attribute's mapping, while any
				// other cell is converted to a double.
				values[c] = row[c] instanceof String ? attributes[c].getMapping().mapString((String) row[c]) : ((Number) row[c]).doubleValue();
			}
			builder.addRow(values);
		}
		// Only the last column can become the label; a nominal column elsewhere stays a regular
		// attribute.
		if (attributes[names.length - 1].isNominal()) {
			builder.withRole(attributes[names.length - 1], "label");
		}
		return builder.build();
	}

	/**
	 * Wraps operators and connections in a root process operator; a connection without from_op or
	 * to_op refers to the root process's own input or result ports.
	 */
	static String xml(String operators, String connections) {
		return "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>" + operators + connections
				+ "</process></operator></process>";
	}

	/**
	 * parameters alternate key and value, so an odd count throws on the missing value. Only values
	 * are escaped: & goes first so the later entities are not escaped twice, and newlines become a
	 * character reference so multi-line scripts survive as attribute values.
	 */
	static String operator(String key, String name, String... parameters) {
		StringBuilder b = new StringBuilder("<operator class=\"" + key + "\" name=\"" + name + "\">");
		for (int i = 0; i < parameters.length; i += 2) {
			b.append("<parameter key=\"").append(parameters[i]).append("\" value=\"")
					.append(parameters[i + 1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace("\n", "&#10;"))
					.append("\"/>");
		}
		return b.append("</operator>").toString();
	}

	/**
	 * A null operator leaves its attribute out, e.g. connect(null, "input 1", "T", "data") gives
	 * <connect from_port="input 1" to_op="T" to_port="data"/>.
	 */
	static String connect(String fromOp, String fromPort, String toOp, String toPort) {
		return "<connect " + (fromOp == null ? "" : "from_op=\"" + fromOp + "\" ") + "from_port=\"" + fromPort + "\" "
				+ (toOp == null ? "" : "to_op=\"" + toOp + "\" ") + "to_port=\"" + toPort + "\"/>";
	}

	/**
	 * Two well-separated groups of three rows, a near (1,1) and b near (5,5), with the nominal cls
	 * as the label.
	 */
	static ExampleSet training() {
		return data(new String[] {"x1", "x2", "cls"}, new Object[] {1, 1, "a"}, new Object[] {1.2, 0.8, "a"},
				new Object[] {0.9, 1.1, "a"}, new Object[] {5, 5, "b"}, new Object[] {5.2, 4.8, "b"}, new Object[] {4.9, 5.3, "b"});
	}

	/**
	 * One row near each group, the first near a and the second near b, with no label.
	 */
	static ExampleSet unlabelled() {
		return data(new String[] {"x1", "x2"}, new Object[] {1.1, 0.9}, new Object[] {5.1, 5.0});
	}

	@Test
	void transformerTemplateScalesNumbers() throws Exception {
		// The default transformer template with factor 10: per the assertions, x1 = 1.1 becomes 11
		// and x2 = 5.0 becomes 50.
		Process process = new Process(xml(operator("python_scripting:python_transformer", "T", "factor", "10"),
				connect(null, "input 1", "T", "data") + connect("T", "scaled", null, "result 1")));
		ExampleSet result = (ExampleSet) process.run(new IOContainer(unlabelled())).getElementAt(0);
		assertEquals(11, result.getExample(0).getValue(result.getAttributes().get("x1")), 1e-9);
		assertEquals(50, result.getExample(1).getValue(result.getAttributes().get("x2")), 1e-9);
	}

	@Test
	void transformerWithOwnDeclarationBuildsItsPortsAndParameters() throws Exception {
		// One string parameter with default n, two table inputs and two table outputs; the port
		// names declared here are the ones the connections below use.
		String declaration = "{\"name\": \"Join\", \"parameters\": [{\"name\": \"column\", \"type\": \"string\", \"value\": \"n\"}],"
				+ " \"inputs\": [{\"name\": \"left\", \"type\": \"table\"}, {\"name\": \"right\", \"type\": \"table\"}],"
				+ " \"outputs\": [{\"name\": \"rows\", \"type\": \"table\"}, {\"name\": \"count\", \"type\": \"table\"}]}";
		// rm_main receives the inputs in their declared order followed by the parameters, and
		// returns one value per declared output.
		String script = "import pandas as pd\n\ndef rm_main(left, right, parameters):\n"
				+ "    both = pd.concat([left, right])\n"
				+ "    return both, pd.DataFrame({parameters['column']: [len(both)]})\n";
		// The declaration and script travel together as one encoded operator parameter, and column
		// overrides the declared default with total.
		Process process = new Process(xml(operator("python_scripting:python_transformer", "T", "operator",
				ParameterTypeOperator.encode(declaration, script), "column", "total"),
				connect(null, "input 1", "T", "left") + connect(null, "input 2", "T", "right")
						+ connect("T", "rows", null, "result 1") + connect("T", "count", null, "result 2")));
		IOContainer results = process.run(new IOContainer(unlabelled(), unlabelled()));
		// Two unlabelled tables of two rows each concatenate to four rows, and the count table's
		// single cell also holds 4.
		assertEquals(4, ((ExampleSet) results.getElementAt(0)).size());
		ExampleSet count = (ExampleSet) results.getElementAt(1);
		assertEquals(4, count.getExample(0).getValue(count.getAttributes().get("total")), 1e-9);
	}

	@Test
	void learnerTemplateModelPredictsWithConfidences() throws Exception {
		// max_depth is a parameter of the default learner template; the learned model goes to the
		// platform's Apply Model operator.
		Process process = new Process(xml(operator("python_scripting:python_learner", "L", "max_depth", "2")
				+ operator("core:apply_model", "Apply"),
				connect(null, "input 1", "L", "training set") + connect("L", "model", "Apply", "model")
						+ connect(null, "input 2", "Apply", "unlabelled data") + connect("Apply", "labelled data", null, "result 1")));
		ExampleSet result = (ExampleSet) process.run(new IOContainer(training(), unlabelled())).getElementAt(0);
		Attribute prediction = result.getAttributes().getPredictedLabel();
		// The prediction column is named after the label cls; the groups lie far enough apart that
		// both rows are expected to be predicted with confidence 1.
		assertEquals("prediction(cls)", prediction.getName());
		Example first = result.getExample(0);
		Example second = result.getExample(1);
		assertEquals("a", first.getNominalValue(prediction));
		assertEquals("b", second.getNominalValue(prediction));
		assertEquals(1, first.getValue(result.getAttributes().getConfidence("a")), 1e-9);
		assertEquals(1, second.getValue(result.getAttributes().getConfidence("b")), 1e-9);
	}

	@Test
	void gaussianMixtureGivesBicAndAnomalyScores() throws Exception {
		Process process = new Process(xml(operator("solrevex_sklearn:gaussian_mixture_model", "G", "n_components", "2")
				+ operator("core:apply_model", "Apply"),
				connect(null, "input 1", "G", "training set") + connect("G", "model", "Apply", "model")
						+ connect(null, "input 2", "Apply", "unlabelled data") + connect("Apply", "labelled data", null, "result 1")
						+ connect("G", "Performance", null, "result 2")));
		ExampleSet features = training();
		// The label is removed, so the mixture is trained on x1 and x2 alone.
		features.getAttributes().remove(features.getAttributes().getLabel());
		IOContainer results = process.run(new IOContainer(features, unlabelled()));
		ExampleSet scored = (ExampleSet) results.getElementAt(0);
		Attribute score = scored.getAttributes().get("Anomaly_Score");
		// Only finiteness is checked, as the anomaly score and BIC depend on the fit.
		assertTrue(Double.isFinite(scored.getExample(0).getValue(score)));
		ExampleSet bic = (ExampleSet) results.getElementAt(1);
		assertTrue(Double.isFinite(bic.getExample(0).getValue(bic.getAttributes().get("BIC"))));
	}

	@Test
	void scriptFailuresAndWrongResultCountsAreUserErrors() throws Exception {
		String declaration = "{\"name\": \"Two\", \"inputs\": [{\"name\": \"in\", \"type\": \"table\"}],"
				+ " \"outputs\": [{\"name\": \"a\", \"type\": \"table\"}, {\"name\": \"b\", \"type\": \"table\"}]}";
		String oneResult = "def rm_main(data, parameters):\n    return data\n";
		// One value returned where two outputs are declared gives mismatching_outputs; a Python
		// exception gives python_runner_error, with the Python error text in the cause's message.
		UserError wrongCount = assertThrows(UserError.class, () -> transform(declaration, oneResult));
		assertEquals("python_scripting.mismatching_outputs", wrongCount.getErrorIdentifier());
		UserError failure = assertThrows(UserError.class, () -> transform(declaration, "def rm_main(data, parameters):\n    raise ValueError('no')\n"));
		assertEquals("python_scripting.python_runner_error", failure.getErrorIdentifier());
		assertTrue(failure.getCause().getMessage().contains("ValueError: no"));
	}

	/**
	 * Puts the encoded operator parameter ahead of the extra key-value pairs, so two extra pairs
	 * give an array of six; input 1 is wired to port in, and outputs a and b to results 1 and 2.
	 */
	private static void transform(String declaration, String script, String... parameters) throws Exception {
		String[] all = new String[parameters.length + 2];
		all[0] = "operator";
		all[1] = ParameterTypeOperator.encode(declaration, script);
		System.arraycopy(parameters, 0, all, 2, parameters.length);
		new Process(xml(operator("python_scripting:python_transformer", "T", all),
				connect(null, "input 1", "T", "in") + connect("T", "a", null, "result 1") + connect("T", "b", null, "result 2")))
				.run(new IOContainer(unlabelled()));
	}

	@Test
	void environmentsThatAreMissingAreNamed() {
		String declaration = "{\"name\": \"One\", \"inputs\": [{\"name\": \"in\", \"type\": \"table\"}],"
				+ " \"outputs\": [{\"name\": \"a\", \"type\": \"table\"}, {\"name\": \"b\", \"type\": \"table\"}]}";
		String script = "def rm_main(data, parameters):\n    return data, data\n";
		// Each call turns off the default Python and names an environment that does not exist: a
		// binary path under home that is never created, and conda and virtualenvwrapper
		// environments called nowhere; each case has its own error identifier.
		UserError binary = assertThrows(UserError.class, () -> transform(declaration, script, "use_default_python", "false",
				"package_manager", "specific python binaries", "python_binary", home.resolve("none/python").toString()));
		assertEquals("python_scripting.python_not_found", binary.getErrorIdentifier());
		UserError conda = assertThrows(UserError.class, () -> transform(declaration, script, "use_default_python", "false",
				"package_manager", "conda (anaconda)", "conda_environment", "nowhere"));
		assertEquals("python_scripting.conda_environment_not_found", conda.getErrorIdentifier());
		UserError venv = assertThrows(UserError.class, () -> transform(declaration, script, "use_default_python", "false",
				"package_manager", "virtualenvwrapper", "venvw_environment", "nowhere"));
		assertEquals("python_scripting.venvw_environment_not_found", venv.getErrorIdentifier());
	}

	@Test
	void forecasterTemplateForecastsTheTrend() throws Exception {
		// The series is v = 2t for t = 1, 2, 3, with t as index; the future rows t = 4 and 5 are
		// expected to be forecast as 8 and 10, continuing the line.
		Process process = new Process(xml(operator("python_scripting:python_forecaster", "F", "time_series_attribute", "v",
				"has_indices", "true", "indices_attribute", "t") + operator("core:apply_model", "Apply"),
				connect(null, "input 1", "F", "example set") + connect("F", "model", "Apply", "model")
						+ connect(null, "input 2", "Apply", "unlabelled data") + connect("Apply", "labelled data", null, "result 1")));
		ExampleSet series = data(new String[] {"t", "v"}, new Object[] {1, 2}, new Object[] {2, 4}, new Object[] {3, 6});
		ExampleSet future = data(new String[] {"t"}, new Object[] {4}, new Object[] {5});
		ExampleSet forecast = (ExampleSet) process.run(new IOContainer(series, future)).getElementAt(0);
		Attribute values = forecast.getAttributes().get("forecast of v");
		assertEquals(8, forecast.getExample(0).getValue(values), 1e-9);
		assertEquals(10, forecast.getExample(1).getValue(values), 1e-9);
	}

	@Test
	void aFailingForecastWithoutItsOperatorNamesAnOperator() {
		// A two-value real series built directly, with no process around it.
		com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries<Double, Double> series = new com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder<com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries<Double, Double>>(
				com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder.ValuesType.REAL).addRealValues(List.of(1.0, 2.0), "v").build();
		// a forecast read back from storage has no operator (nor, here, a trained model)
		com.solrevex.operator.WrapperOperatorRuntimeException failure = assertThrows(com.solrevex.operator.WrapperOperatorRuntimeException.class,
				() -> new com.solrevex.extension.pythonscripting.operator.PythonForecast().forecast(series));
		// The wrapped UserError must still carry an operator, even though the forecast was created
		// without one.
		assertTrue(((UserError) failure.getWrappedException()).getOperator() != null);
	}

	/**
	 * Sends the JSON as the bytes of a file object to the web service processor and returns its
	 * output table.
	 */
	private static ExampleSet command(String json) throws Exception {
		Process process = new Process(xml(operator("python_scripting:web_service_processor", "W"),
				connect(null, "input 1", "W", "file") + connect("W", "output", null, "result 1")));
		return (ExampleSet) process.run(new IOContainer(new BufferedFileObject(json.getBytes(StandardCharsets.UTF_8)))).getElementAt(0);
	}

	private static String cell(ExampleSet set, int row, String attribute) {
		return set.getExample(row).getNominalValue(set.getAttributes().get(attribute));
	}

	@Test
	void webServiceProcessorWritesReadsAndDeletesEntries() throws Exception {
		// The test command answers with the plugin's own version in the value column of the first
		// row.
		ExampleSet test = command("{\"command\": \"test\", \"library_version\": \"9.5.0\"}");
		assertEquals("Test succeeded, version: " + PluginInitPythonScripting.getVersion(), cell(test, 0, "value"));

		String csv = "x,cls\n1.5,a\n2.0,b\n";
		String pmd = "[{\"x\": [\"real\", \"regular\"]}, {\"cls\": [\"nominal\", \"label\"]}]";
		// write_resource carries the table as a CSV part and a metadata part giving each column's
		// type and role; the answer's first row has type version_info.
		ExampleSet written = command(new org.json.JSONObject().put("command", "write_resource").put("library_version", "9.6.0")
				.put("path", "//Local/data/table").put("data", new org.json.JSONArray()
						.put(new org.json.JSONObject().put("extension", "csv-encoded").put("content", csv))
						.put(new org.json.JSONObject().put("extension", "pmd-encoded").put("content", pmd))).toString());
		assertEquals("version_info", cell(written, 0, "type"));
		ExampleSet stored = (ExampleSet) ((com.solrevex.repository.IOObjectEntry) new RepositoryLocation("//Local/data/table").locateEntry()).retrieveData();
		// The stored table keeps cls as its label and x as a real column.
		assertEquals("cls", stored.getAttributes().getLabel().getName());
		assertEquals(2.0, stored.getExample(1).getValue(stored.getAttributes().get("x")), 1e-9);

		String read = "{\"command\": \"read_resource\", \"library_version\": \"9.5.0\", \"path\": \"//Local/data/table\", \"size_limit_kb\": ";
		// read_resource returns the stored table as parts, CSV on the first row and version_info
		// on the third; line endings are normalised before comparing. A size limit of 0 KB makes
		// the same read fail with size_limit.
		ExampleSet answer = command(read + "100}");
		assertEquals("csv-encoded", cell(answer, 0, "extension"));
		assertEquals(csv, cell(answer, 0, "content").replace("\r\n", "\n"));
		assertEquals("version_info", cell(answer, 2, "extension"));
		UserError tooLarge = assertThrows(UserError.class, () -> command(read + "0}"));
		assertEquals("python_scripting.size_limit", tooLarge.getErrorIdentifier());

		command("{\"command\": \"delete_resource\", \"library_version\": \"9.5.0\", \"path\": \"//Local/data/table\"}");
		// After delete_resource the location resolves to null.
		assertEquals(null, new RepositoryLocation("//Local/data/table").locateEntry());
		// library_version 9.4.9 is refused with a VersionMismatchException, while 9.5.0 and 9.6.0
		// were accepted above.
		assertThrows(VersionMismatchException.class, () -> command("{\"command\": \"test\", \"library_version\": \"9.4.9\"}"));
	}

	@Test
	void serializationFormatsRoundTrip() throws Exception {
		SerializationService service = SerializationService.getIntance();
		ExampleSet set = training();
		// The passes differ only in the file name's extension, and each must read back six rows
		// with nominal values intact; row 3 is the first b row of training.
		for (String format : new String[] {"csv", "csv-encoded", "ioo"}) {
			File file = home.resolve("table." + format).toFile();
			service.serialize(set, "file:" + file);
			ExampleSet back = (ExampleSet) service.deserialize("file:" + file);
			assertEquals(6, back.size());
			assertEquals("b", back.getExample(3).getNominalValue(back.getAttributes().get("cls")));
		}
		File macros = home.resolve("m.macros").toFile();
		// A .macros file holds a JSON object; written back, it comes out in compact form without
		// spaces.
		Files.writeString(macros.toPath(), "{\"run\": \"7\"}");
		IOObject table = service.deserialize("file:" + macros);
		service.serialize(table, "file:" + home.resolve("copy.macros"));
		assertEquals("{\"run\":\"7\"}", Files.readString(home.resolve("copy.macros")));
		// table.pmd was never written, so reading it fails with an IOException.
		assertThrows(java.io.IOException.class, () -> service.deserialize("file:" + home.resolve("table.pmd")));

		// Bytes wrapped as a native object must come back unchanged from the file of the object
		// that is read back.
		byte[] bytes = {1, 2, 3};
		service.serialize(new com.solrevex.extension.pythonscripting.operator.scripting.python.PythonNativeObject(
				new java.io.ByteArrayInputStream(bytes)), "file:" + home.resolve("object.pkl"));
		IOObject pickle = service.deserialize("file:" + home.resolve("object.pkl"));
		assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(((com.solrevex.extension.pythonscripting.operator.scripting.python.PythonNativeObject) pickle).getFile().toPath())));
		Files.write(home.resolve("notes.txt"), bytes);
		// A temporary folder is set before the file object round trip; the copy read back keeps
		// the .txt extension and the bytes of the source file.
		service.setTempDir(Files.createDirectories(home.resolve("serialization")));
		service.serialize(new com.solrevex.operator.nio.file.SimpleFileObject(home.resolve("notes.txt").toFile()), "file:" + home.resolve("copy.fo"));
		File copy = ((com.solrevex.operator.nio.file.SimpleFileObject) service.deserialize("file:" + home.resolve("copy.fo"))).getFile();
		assertTrue(copy.getName().endsWith(".txt"));
		assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(copy.toPath())));
	}

	@Test
	void serializationIntoAFolderBelowADottedFolderTakesTheResourcesFormat() throws Exception {
		SerializationService service = SerializationService.getIntance();
		// A parent folder name contains a dot; serializing into the existing folder writes
		// converted.<extension> inside it, using the first extension the service lists for the
		// table.
		Path folder = Files.createDirectories(home.resolve("v1.2/out"));
		ExampleSet set = training();
		service.serialize(set, "file:" + folder);
		String extension = service.getFileExtension(set)[0];
		assertEquals(6, ((ExampleSet) service.deserialize("file:" + folder.resolve("converted." + extension))).size());
	}

	@Test
	void connectionSecretsAreEncryptedWithTheObjectsKey() throws Exception {
		// The two parameters differ only in their third constructor argument, and only the second
		// comes out encrypted below.
		List<com.solrevex.connection.configuration.ConfigurationParameter> parameters = List.of(
				new com.solrevex.connection.configuration.ConfigurationParameterImpl("host", "db.local", false, null, true),
				new com.solrevex.connection.configuration.ConfigurationParameterImpl("password", "s3cret", true, null, true));
		com.solrevex.connection.ConnectionInformationContainerIOObject connection = new com.solrevex.connection.ConnectionInformationContainerIOObject(
				new com.solrevex.connection.ConnectionInformationBuilder(new com.solrevex.connection.configuration.ConnectionConfigurationBuilder("db", "jdbc")
						.withKeys("basic", parameters).build()).build());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		java.io.OutputStream[] streams = {out};
		// Without a serde-key annotation on the object, serializing the connection fails with an
		// IOException.
		assertThrows(java.io.IOException.class, () -> SerializationService.getIntance().serialize(connection, "connection", streams, null));

		// A random 16-byte key, so AES-128, attached Base64-encoded as the serde-key annotation.
		byte[] key = new byte[16];
		new java.security.SecureRandom().nextBytes(key);
		connection.getAnnotations().setAnnotation("serde-key", Base64.getEncoder().encodeToString(key));
		out.reset();
		SerializationService.getIntance().serialize(connection, "connection", streams, null);
		// Plain values appear under group.name keys; the secret becomes an object holding a type
		// and a Base64 message.
		org.json.JSONObject json = new org.json.JSONObject(out.toString(StandardCharsets.UTF_8));
		assertEquals("db.local", json.getString("basic.host"));
		org.json.JSONObject secret = json.getJSONObject("basic.password");
		assertEquals("aes-gcm-encrypted-utf8", secret.getString("type"));
		// The message is a 12-byte GCM nonce followed by the ciphertext and its 128-bit tag;
		// decrypting with the same key must give back the original value.
		byte[] message = Base64.getDecoder().decode(secret.getString("message"));
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
				new javax.crypto.spec.GCMParameterSpec(128, message, 0, 12));
		assertEquals("s3cret", new String(cipher.doFinal(message, 12, message.length - 12), StandardCharsets.UTF_8));
	}

	@Test
	void launcherRefusesWithoutTheStudioSignature() throws Exception {
		// Each argument is Base64-encoded before it is passed; the launcher is expected to stop at
		// the installation check, so the process file named by -P is never read.
		String[] args = {"-Pfile:" + home.resolve("p.xml"), "-ARUN_PROCESS", "-V9.5.0"};
		// Runs the launcher main in a fresh JVM with the same class path and the temporary home,
		// so that it goes through its own start.
		List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), CommandLineLauncherMain.class.getName()));
		for (String arg : args) {
			command.add(Base64.getEncoder().encodeToString(arg.getBytes(StandardCharsets.UTF_8)));
		}
		// Error output is merged into standard output, and all of it is read before waiting, so
		// the child cannot stall on a full pipe.
		java.lang.Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		child.getInputStream().transferTo(out);
		// waitFor returns false if the child has not exited within 60 seconds.
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		String text = out.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("SOLREVEX_VERSION=" + PluginInitPythonScripting.getVersion()), text);
		assertTrue(text.contains("SEVERE: Failed to verify SolreVex Studio installation"), text);
		assertTrue(text.contains("EXIT_CODE=1"), text);
		assertEquals(1, child.exitValue());
	}

	@Test
	void launcherJobsBehindTheCheckRunOneOperatorWithMacrosAndConvert() throws Exception {
		// what run does after the refused check: the process (with a macro) or one operator of it on the inputs
		Process process = new Process(xml(operator("python_scripting:python_transformer", "T", "factor", "3"),
				connect(null, "input 1", "T", "data") + connect("T", "scaled", null, "result 1")));
		// The macro f is set in the context, and ProcessExecutor runs operator T alone on the
		// given container; factor 3 turns x1 = 1.1 into 3.3, and the macro stays readable through
		// the process's macro handler.
		process.getContext().addMacro(new com.solrevex.tools.container.Pair<>("f", "3"));
		IOContainer results = new ProcessExecutor().run(process.getOperator("T"), new IOContainer(unlabelled()));
		ExampleSet scaled = (ExampleSet) results.getElementAt(0);
		assertEquals("3", process.getMacroHandler().getMacro("f"));
		assertEquals(3.3, scaled.getExample(0).getValue(scaled.getAttributes().get("x1")), 1e-9);
		// read and write resources: conversions between files and repository entries
		SerializationService service = SerializationService.getIntance();
		// The CSV goes from a file to a repository entry and back to a second file, and the two
		// files must match exactly.
		service.serialize(training(), "file:" + home.resolve("in.csv"));
		service.serialize(service.deserialize("file:" + home.resolve("in.csv")), "repositorylocation://Local/converted/t");
		service.serialize(service.deserialize("repositorylocation://Local/converted/t"), "file:" + home.resolve("out.csv"));
		assertEquals(Files.readString(home.resolve("in.csv")), Files.readString(home.resolve("out.csv")));
	}
}
