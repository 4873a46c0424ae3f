/*
 * Checks that a custom extension's hidden repository becomes readable once the extension is
 * registered. The repository is packed as a zip named data inside a temporary class-path folder.
 * Against it, the retrieve operator loads a stored example set, the execute operator reports a
 * missing process by its path, and stored suggestion processes return nominal values, both through
 * ProcessResultMetadataResolver and through a parameter's suggestion provider. Each test starts
 * the command-line launcher, builds the archive with customExtension, then drives the operators
 * inside a fresh Process. Entries are passed as alternating name and content values, and the
 * content's type decides how each entry is written.
 */
package com.solrevex.extension.processdefined.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.extension.processdefined.cloud.ProcessResultMetadataResolver;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.plugin.Plugin;

/**
 * A custom extension's hidden repository, copied by {@code ProcessDefinedOperators.register} as its init would (the
 * runtime's init refuses), read by the retrieve operator and by a suggestion process. This class stands as the custom
 * extension's init.
 */
class HiddenRepositoryTest {

	/** The custom extension hidden_repository_test (this class as its init), whose jar's hidden repository holds the entries (name, object or text; null for a folder). */
	private static void customExtension(Path jar, Object... entries) throws Exception {
		// The archive sits at com/solrevex/extension/resources/repository/data relative to the
		// folder that is added to the extension's class loader below, so it becomes a class-path
		// resource of the extension there.
		Path folder = Files.createDirectories(jar.resolve("com/solrevex/extension/resources/repository"));
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(folder.resolve("data")))) {
			// Entries come in pairs, so i steps by two: entries[i] is the entry name and entries[i
			// + 1] is its content.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				// A String is written as UTF-8 text, which is how the .rmp suggestion processes
				// and the plain text file are stored.
				if (entries[i + 1] instanceof String text) {
					zip.write(text.getBytes(StandardCharsets.UTF_8));
				} else if (entries[i + 1] != null) {
					// The ObjectOutputStream is never closed, because closing it would also close
					// the zip stream beneath it and end the archive before the remaining entries.
					ObjectOutputStream objects = new ObjectOutputStream(zip);
					objects.writeObject(entries[i + 1]);
					// Flushing pushes the buffered serialized bytes into the current entry before
					// closeEntry ends it.
					objects.flush();
				}
				zip.closeEntry();
			}
		}
		// The extension is registered with this test class as its init, and only then is the jar
		// folder added to the plugin's loader, so the archive is reachable before
		// ProcessDefinedOperators.register runs.
		Plugin custom = Plugin.registerClassPathExtension("hidden_repository_test", HiddenRepositoryTest.class.getName());
		custom.getClassLoader().addURL(jar.toUri().toURL());
		// Registration comes last; a second call overwrites the data archive in the same folder
		// and runs both registrations again.
		ProcessDefinedOperators.register(HiddenRepositoryTest.class);
	}

	@Test
	void registerCopiesTheHiddenRepositoryThatCustomRetrieveReads(@TempDir Path jar) throws Exception {
		// Each test starts the launcher itself, so any of them can run on its own.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		Attribute price = AttributeFactory.createAttribute("price", Ontology.REAL);
		// One REAL attribute with a single row of 4.5 is stored as samples/prices.ioo, while the
		// operator below asks for samples/prices without the .ioo suffix.
		customExtension(jar, "samples/prices.ioo", ExampleSets.from(price).addRow(new double[] { 4.5 }).build());

		Process process = new Process();
		Operator retrieve = OperatorService.createOperator("process_defined_operators:retrieve_custom_extension");
		retrieve.setParameter("extension_name", "hidden_repository_test");
		retrieve.setParameter("object_name", "samples/prices");
		process.getRootOperator().getSubprocess(0).addOperator(retrieve);
		// Connecting the retrieve output to the first process result makes the example set element
		// 0 of the IOContainer that run returns.
		retrieve.getOutputPorts().getPortByIndex(0).connectTo(process.getRootOperator().getProcessResult(0));
		ExampleSet result = (ExampleSet) process.run(new IOContainer()).getElementAt(0);
		// The value is compared within 1e-9 because it is a double read back from a deserialized
		// example set.
		assertEquals(4.5, result.getExample(0).getValue(result.getAttributes().get("price")), 1e-9);
	}

	@Test
	void hiddenRepositoryArchiveListingItsFoldersIsCopied(@TempDir Path jar) throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		Attribute price = AttributeFactory.createAttribute("price", Ontology.REAL);
		// Here the archive also lists the folder samples/ as its own empty entry ahead of the file
		// inside it, and the row holds 2.5, so this result cannot be confused with the first
		// test's 4.5.
		customExtension(jar, "samples/", null, "samples/prices.ioo", ExampleSets.from(price).addRow(new double[] { 2.5 }).build());

		Process process = new Process();
		Operator retrieve = OperatorService.createOperator("process_defined_operators:retrieve_custom_extension");
		retrieve.setParameter("extension_name", "hidden_repository_test");
		retrieve.setParameter("object_name", "samples/prices");
		process.getRootOperator().getSubprocess(0).addOperator(retrieve);
		retrieve.getOutputPorts().getPortByIndex(0).connectTo(process.getRootOperator().getProcessResult(0));
		ExampleSet result = (ExampleSet) process.run(new IOContainer()).getElementAt(0);
		assertEquals(2.5, result.getExample(0).getValue(result.getAttributes().get("price")), 1e-9);
	}

	@Test
	void executingAProcessMissingFromTheHiddenRepositoryNamesIt(@TempDir Path jar) throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// The archive holds only a text file under lists, so the process /lists/missing named
		// below is absent.
		customExtension(jar, "lists/readme.txt", "no process here");

		Process process = new Process();
		Operator execute = OperatorService.createOperator("process_defined_operators:custom_execute_process");
		execute.setParameter("extension_name", "hidden_repository_test");
		execute.setParameter("process_name", "/lists/missing");
		process.getRootOperator().getSubprocess(0).addOperator(execute);
		// The run must fail with a UserError whose message begins by naming the requested path;
		// the full message is passed as the assertion text, so a mismatch shows it.
		UserError error = assertThrows(UserError.class, () -> process.run(new IOContainer()));
		assertTrue(error.getMessage().startsWith("The repository entry /lists/missing cannot be read"), error.getMessage());
	}

	/** A suggestion process delivering the stored object at the hidden repository's location. */
	private static String retrieving(String hidden, String location) {
		// The location is appended to // and the hidden repository name, so a location of
		// /lists/colors yields an absolute entry path into that repository; the retrieve output
		// feeds result 1.
		return "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"core:retrieve\" name=\"Data\"><parameter key=\"repository_entry\" value=\"//" + hidden + location
				+ "\"/></operator><connect from_op=\"Data\" from_port=\"output\" to_port=\"result 1\"/></process></operator></process>";
	}

	/**
	 * Builds a one-column NOMINAL example set with one row per value, in the given order; each row
	 * stores the number mapString returns for its value, so the strings come back through the same
	 * mapping.
	 */
	private static ExampleSet values(String name, String... values) {
		Attribute attribute = AttributeFactory.createAttribute(name, Ontology.NOMINAL);
		ExampleSetBuilder builder = ExampleSets.from(attribute);
		for (String value : values) {
			builder.addRow(new double[] { attribute.getMapping().mapString(value) });
		}
		return builder.build();
	}

	@Test
	void resolverGivesTheSuggestionsOfTheProcessItIsAskedForAgain(@TempDir Path jar) throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		ExampleSet colorValues = values("color", "red", "green");
		ExampleSet sizeValues = values("size", "S", "M");
		customExtension(jar, "lists/colors.ioo", colorValues, "lists/sizes.ioo", sizeValues);
		// The hidden repository's name is only known after a first registration, so the archive is
		// written twice: first with the data alone to learn the name, then again with suggestion
		// processes that embed it.
		String hidden = RepositoryUtils.hiddenRepoForExtension("hidden_repository_test").getName();
		customExtension(jar, "lists/colors.ioo", colorValues, "lists/sizes.ioo", sizeValues,
				"lists/suggest_colors.rmp", retrieving(hidden, "/lists/colors"), "lists/suggest_sizes.rmp", retrieving(hidden, "/lists/sizes"));
		// The helper is placed into a new process before the resolver is initialized on its value
		// parameter.
		Operator helper = OperatorService.createOperator("process_defined_operators:process_suggestion_parameter_macro");
		helper.setParameter("extension_name", "hidden_repository_test");
		helper.setParameter("suggestion_process", "/lists/suggest_colors");
		new Process().getRootOperator().getSubprocess(0).addOperator(helper);
		ProcessResultMetadataResolver resolver = new ProcessResultMetadataResolver();
		resolver.initialize(helper, helper.getParameters().getParameterType("value"));

		// The resolver was set up for suggest_colors but is asked first for suggest_sizes and then
		// for suggest_colors again; expecting S, M and then red, green checks that each answer
		// follows the parameters passed in, not the initial process or the last one run.
		Map<String, String> sizes = Map.of("extension_name", "hidden_repository_test", "suggestion_process", "/lists/suggest_sizes");
		Map<String, String> colors = Map.of("extension_name", "hidden_repository_test", "suggestion_process", "/lists/suggest_colors");
		assertEquals(List.of("S", "M"), resolver.resolveMetaData(sizes).getValue());
		assertEquals(List.of("red", "green"), resolver.resolveMetaData(colors).getValue());
	}

	@Test
	void suggestionsComeBackFromAProcessOfTheHiddenRepository(@TempDir Path jar) throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		Attribute color = AttributeFactory.createAttribute("color", Ontology.NOMINAL);
		// Two rows, red then green; the suggestions are expected back in this order.
		ExampleSet colors = ExampleSets.from(color).addRow(new double[] { color.getMapping().mapString("red") })
				.addRow(new double[] { color.getMapping().mapString("green") }).build();
		// the suggestion process runs at the location of the operator's process, so it names its data absolutely
		customExtension(jar, "lists/colors.ioo", colors);
		// As in the resolver test, the name is learned from a first registration before the
		// suggestion process that embeds it is stored.
		String hidden = RepositoryUtils.hiddenRepoForExtension("hidden_repository_test").getName();
		customExtension(jar, "lists/colors.ioo", colors, "lists/suggest.rmp", "<process version=\"1.0\">"
				+ "<operator class=\"process\" name=\"Process\"><process><operator class=\"core:retrieve\" name=\"Colors\">"
				+ "<parameter key=\"repository_entry\" value=\"//" + hidden + "/lists/colors\"/></operator>"
				+ "<connect from_op=\"Colors\" from_port=\"output\" to_port=\"result 1\"/></process></operator></process>");
		Operator helper = OperatorService.createOperator("process_defined_operators:process_suggestion_parameter_macro");
		helper.setParameter("extension_name", "hidden_repository_test");
		helper.setParameter("suggestion_process", "/lists/suggest");
		new Process().getRootOperator().getSubprocess(0).addOperator(helper);
		// The value parameter is cast to ParameterTypeSuggestion to reach its provider, whose
		// action is fired next.
		SuggestionProvider<?> provider = ((ParameterTypeSuggestion) helper.getParameters().getParameterType("value")).getSuggestionProvider();

		// The action gets a null event; the test then polls instead of reading once, so the
		// suggestions may arrive after actionPerformed returns.
		provider.getAction().actionPerformed(null);

		// The loop polls every 50 ms for up to 20 seconds while the list is empty; after the
		// deadline the assertion still runs and fails on the empty list.
		long end = System.currentTimeMillis() + 20000;
		while (provider.getSuggestions(helper, null).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(List.of("red", "green"), provider.getSuggestions(helper, null));
	}
}
