package com.solrevex.extension.pythonscripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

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
import com.solrevex.extension.pythonscripting.parameter.ParameterTypeOperator;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

/** The Python operators and their models, run in processes with the system's python3 (pandas, scikit-learn). */
class PythonScriptingTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", home.toString());
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** Rows of numbers; a last nominal column (when names has one more entry than a row has numbers) gets the label role. */
	static ExampleSet data(String[] names, Object[]... rows) {
		Attribute[] attributes = new Attribute[names.length];
		for (int c = 0; c < names.length; c++) {
			attributes[c] = AttributeFactory.createAttribute(names[c], rows[0][c] instanceof String ? Ontology.NOMINAL : Ontology.REAL);
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (Object[] row : rows) {
			double[] values = new double[row.length];
			for (int c = 0; c < row.length; c++) {
				values[c] = row[c] instanceof String ? attributes[c].getMapping().mapString((String) row[c]) : ((Number) row[c]).doubleValue();
			}
			builder.addRow(values);
		}
		if (attributes[names.length - 1].isNominal()) {
			builder.withRole(attributes[names.length - 1], "label");
		}
		return builder.build();
	}

	static String xml(String operators, String connections) {
		return "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>" + operators + connections
				+ "</process></operator></process>";
	}

	static String operator(String key, String name, String... parameters) {
		StringBuilder b = new StringBuilder("<operator class=\"" + key + "\" name=\"" + name + "\">");
		for (int i = 0; i < parameters.length; i += 2) {
			b.append("<parameter key=\"").append(parameters[i]).append("\" value=\"")
					.append(parameters[i + 1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace("\n", "&#10;"))
					.append("\"/>");
		}
		return b.append("</operator>").toString();
	}

	static String connect(String fromOp, String fromPort, String toOp, String toPort) {
		return "<connect " + (fromOp == null ? "" : "from_op=\"" + fromOp + "\" ") + "from_port=\"" + fromPort + "\" "
				+ (toOp == null ? "" : "to_op=\"" + toOp + "\" ") + "to_port=\"" + toPort + "\"/>";
	}

	static ExampleSet training() {
		return data(new String[] {"x1", "x2", "cls"}, new Object[] {1, 1, "a"}, new Object[] {1.2, 0.8, "a"},
				new Object[] {0.9, 1.1, "a"}, new Object[] {5, 5, "b"}, new Object[] {5.2, 4.8, "b"}, new Object[] {4.9, 5.3, "b"});
	}

	static ExampleSet unlabelled() {
		return data(new String[] {"x1", "x2"}, new Object[] {1.1, 0.9}, new Object[] {5.1, 5.0});
	}

	@Test
	void transformerTemplateScalesNumbers() throws Exception {
		Process process = new Process(xml(operator("python_scripting:python_transformer", "T", "factor", "10"),
				connect(null, "input 1", "T", "data") + connect("T", "scaled", null, "result 1")));
		ExampleSet result = (ExampleSet) process.run(new IOContainer(unlabelled())).getElementAt(0);
		assertEquals(11, result.getExample(0).getValue(result.getAttributes().get("x1")), 1e-9);
		assertEquals(50, result.getExample(1).getValue(result.getAttributes().get("x2")), 1e-9);
	}

	@Test
	void transformerWithOwnDeclarationBuildsItsPortsAndParameters() throws Exception {
		String declaration = "{\"name\": \"Join\", \"parameters\": [{\"name\": \"column\", \"type\": \"string\", \"value\": \"n\"}],"
				+ " \"inputs\": [{\"name\": \"left\", \"type\": \"table\"}, {\"name\": \"right\", \"type\": \"table\"}],"
				+ " \"outputs\": [{\"name\": \"rows\", \"type\": \"table\"}, {\"name\": \"count\", \"type\": \"table\"}]}";
		String script = "import pandas as pd\n\ndef rm_main(left, right, parameters):\n"
				+ "    both = pd.concat([left, right])\n"
				+ "    return both, pd.DataFrame({parameters['column']: [len(both)]})\n";
		Process process = new Process(xml(operator("python_scripting:python_transformer", "T", "operator",
				ParameterTypeOperator.encode(declaration, script), "column", "total"),
				connect(null, "input 1", "T", "left") + connect(null, "input 2", "T", "right")
						+ connect("T", "rows", null, "result 1") + connect("T", "count", null, "result 2")));
		IOContainer results = process.run(new IOContainer(unlabelled(), unlabelled()));
		assertEquals(4, ((ExampleSet) results.getElementAt(0)).size());
		ExampleSet count = (ExampleSet) results.getElementAt(1);
		assertEquals(4, count.getExample(0).getValue(count.getAttributes().get("total")), 1e-9);
	}

	@Test
	void learnerTemplateModelPredictsWithConfidences() throws Exception {
		Process process = new Process(xml(operator("python_scripting:python_learner", "L", "max_depth", "2")
				+ operator("core:apply_model", "Apply"),
				connect(null, "input 1", "L", "training set") + connect("L", "model", "Apply", "model")
						+ connect(null, "input 2", "Apply", "unlabelled data") + connect("Apply", "labelled data", null, "result 1")));
		ExampleSet result = (ExampleSet) process.run(new IOContainer(training(), unlabelled())).getElementAt(0);
		Attribute prediction = result.getAttributes().getPredictedLabel();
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
		features.getAttributes().remove(features.getAttributes().getLabel());
		IOContainer results = process.run(new IOContainer(features, unlabelled()));
		ExampleSet scored = (ExampleSet) results.getElementAt(0);
		Attribute score = scored.getAttributes().get("Anomaly_Score");
		assertTrue(Double.isFinite(scored.getExample(0).getValue(score)));
		ExampleSet bic = (ExampleSet) results.getElementAt(1);
		assertTrue(Double.isFinite(bic.getExample(0).getValue(bic.getAttributes().get("BIC"))));
	}

	@Test
	void scriptFailuresAndWrongResultCountsAreUserErrors() throws Exception {
		String declaration = "{\"name\": \"Two\", \"inputs\": [{\"name\": \"in\", \"type\": \"table\"}],"
				+ " \"outputs\": [{\"name\": \"a\", \"type\": \"table\"}, {\"name\": \"b\", \"type\": \"table\"}]}";
		String oneResult = "def rm_main(data, parameters):\n    return data\n";
		UserError wrongCount = assertThrows(UserError.class, () -> transform(declaration, oneResult));
		assertEquals("python_scripting.mismatching_outputs", wrongCount.getErrorIdentifier());
		UserError failure = assertThrows(UserError.class, () -> transform(declaration, "def rm_main(data, parameters):\n    raise ValueError('no')\n"));
		assertEquals("python_scripting.python_runner_error", failure.getErrorIdentifier());
		assertTrue(failure.getCause().getMessage().contains("ValueError: no"));
	}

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
}
