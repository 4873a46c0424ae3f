/*
 * Builds small processes in code from operators keyed "process_defined_operators:..." and runs
 * them. add() creates each operator, sets its parameters from key and value pairs, and chains its
 * first input to the process input or to the first output of the operator before it; data()
 * supplies a one-row example set as input. The tests then check the macros the parameter helpers
 * set, the errors of the date-time helper, of throw_custom_error and of retrieving from an unknown
 * extension, and the one-row table read from a dictionary connection. start() must run before any
 * operator is created.
 */
package com.solrevex.extension.processdefined;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConfigurationParameterBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.processdefined.dictionary.connection.DictionaryHandler;
import com.solrevex.extension.processdefined.operator.OpenableCustomOperator;
import com.solrevex.extension.processdefined.operator.utility.ThrowCustomError;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.tools.Ontology;

/** The process-defined operators' own operators, created from the extension list and run in a process. */
class ProcessDefinedOperatorsTest {

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** Adds the operator, chained by its first input and output after the previous one (or the process input). */
	private static Operator add(Process process, Operator previous, String key, String... parameters) throws Exception {
		// Parameters come as alternating key and value; an odd count throws on the missing value.
		Operator operator = OperatorService.createOperator("process_defined_operators:" + key);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		ExecutionUnit main = process.getRootOperator().getSubprocess(0);
		main.addOperator(operator);
		(previous == null ? process.getRootOperator().getProcessInput(1) : previous.getOutputPorts().getPortByIndex(0))
				.connectTo(operator.getInputPorts().getPortByIndex(0));
		return operator;
	}

	private static ExampleSet data() {
		Attribute a = AttributeFactory.createAttribute("a", Ontology.REAL);
		// A single real attribute "a" with one row holding 1.
		return ExampleSets.from(a).addRow(new double[] { 1 }).build();
	}

	@Test
	void helpersSetTypedMacrosAndPassTheirInputOn() throws Exception {
		Process process = new Process();
		Operator last = add(process, null, "boolean_parameter_macro", "macro", "flag", "value", "true");
		last = add(process, last, "integer_parameter_macro", "macro", "count", "value", "7", "min", "1", "max", "9");
		last = add(process, last, "categories_parameter_macro", "macro", "color", "value", "green", "possible_values",
				ParameterTypeEnumeration.transformEnumeration2String(List.of("red", "green", "blue")),
				"set_as_integer_macro", "true");
		last = add(process, last, "datetime_parameter_macro", "macro", "when", "value", "2024-02-03 10:11:12");
		// The last helper's first output goes to result 1, so a one-row result shows the input
		// passed through all four helpers.
		last.getOutputPorts().getPortByIndex(0).connectTo(process.getRootOperator().getProcessResult(1));
		ExampleSet input = data();

		IOContainer results = process.run(new IOContainer(input));

		assertEquals(1, ((ExampleSet) results.getElementAt(0)).size());
		assertEquals("true", process.getMacroHandler().getMacro("flag"));
		assertEquals("7", process.getMacroHandler().getMacro("count"));
		// With set_as_integer_macro, "green" is stored as its position among red, green, blue
		// counted from 1, so "2".
		assertEquals("2", process.getMacroHandler().getMacro("color"));
		assertEquals("2024-02-03 10:11:12", process.getMacroHandler().getMacro("when"));
	}

	@Test
	void dateTimeHelperRefusesAValueOutsideItsFormatAndABadPattern() throws Exception {
		Process process = new Process();
		// "03.02.2024" does not match the default format, whose accepted form is shown by
		// "2024-02-03 10:11:12" in the test above.
		add(process, null, "datetime_parameter_macro", "macro", "when", "value", "03.02.2024");
		UserError error = assertThrows(OpenableCustomOperator.VisibleUserError.class, () -> process.run(new IOContainer(data())));
		assertEquals("process_defined_operators.datetime_parameter_helper.invalid_format", error.getErrorIdentifier());
		// The failed check leaves the macro unset.
		assertEquals(null, process.getMacroHandler().getMacro("when"));

		Process badPattern = new Process();
		add(badPattern, null, "datetime_parameter_macro", "macro", "when", "value", "x", "date_format", "yyyy-MM-dd {");
		// UserError.class also accepts subclasses, so this only pins the error identifier.
		error = assertThrows(UserError.class, () -> badPattern.run(new IOContainer(data())));
		assertEquals("process_defined_operators.datetime_parameter_helper.invalid_pattern", error.getErrorIdentifier());
	}

	@Test
	void throwCustomErrorFailsWithItsTexts() throws Exception {
		Process process = new Process();
		add(process, null, "throw_custom_error", "title", "Stop", "message", "Not allowed", "details", "why");
		OperatorException error = assertThrows(OperatorException.class, () -> process.run(new IOContainer(data())));
		ThrowCustomError.CustomUserError custom = (ThrowCustomError.CustomUserError) error;
		// The title, message and details become the error arguments in that order, and the message
		// joins the first two with ": ".
		assertArrayEquals(new Object[] { "Stop", "Not allowed", "why" }, custom.getArguments());
		assertEquals("Stop: Not allowed", custom.getMessage());
	}

	@Test
	void retrievingFromAnUnknownCustomExtensionNamesIt() throws Exception {
		Process process = new Process();
		Operator retrieve = OperatorService.createOperator("process_defined_operators:retrieve_custom_extension");
		retrieve.setParameter("extension_name", "nosuchext");
		retrieve.setParameter("object_name", "samples/prices");
		process.getRootOperator().getSubprocess(0).addOperator(retrieve);
		retrieve.getOutputPorts().getPortByIndex(0).connectTo(process.getRootOperator().getProcessResult(0));
		// The process gets no input: retrieve has no input port wired, and its output goes to
		// result 0.
		UserError error = assertThrows(UserError.class, () -> process.run(new IOContainer()));
		assertEquals("There is no custom extension named nosuchext.", error.getMessage());
	}

	@Test
	void dictionaryGivesOneRowOfItsPairs() throws Exception {
		// Two keys in the dictionary group; their order gives the column order checked below.
		ConnectionInformation dictionary = new ConnectionInformationBuilder(
				new ConnectionConfigurationBuilder("dict", DictionaryHandler.TYPE).withKeys(DictionaryHandler.GROUP, List.of(
						new ConfigurationParameterBuilder("country", false).withValue("DE").build(),
						new ConfigurationParameterBuilder("unit", false).withValue("kg").build())).build()).build();
		Process process = new Process();
		Operator read = OperatorService.createOperator("process_defined_operators:read_dictionary_operator");
		process.getRootOperator().getSubprocess(0).addOperator(read);
		// Process input 1 is connected to the reader's "connection" port, so the run passes the
		// connection wrapped as an IO object.
		process.getRootOperator().getProcessInput(1).connectTo(read.getInputPorts().getPortByName("connection"));
		read.getOutputPorts().getPortByName("example set").connectTo(process.getRootOperator().getProcessResult(1));

		Table table = ((IOTable) process.run(new IOContainer(new ConnectionInformationContainerIOObject(dictionary)))
				.getElementAt(0)).getTable();

		assertEquals(List.of("country", "unit"), table.labels());
		assertEquals(1, table.height());
		// With one row, "kg" is the only category in the unit column, stored at dictionary index
		// 1.
		assertEquals("kg", table.column("unit").getDictionary().get(1));
	}
}
