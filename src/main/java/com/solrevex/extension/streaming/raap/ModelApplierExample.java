package com.solrevex.extension.streaming.raap;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.local.LocalRepository;

/**
 * What a streaming engine does with the bridge, and no more: a process learns a model on the training CSV (as
 * {@code Launcher run} runs it), its first result is stored as a repository entry, a PF4J plugin manager over the build
 * finds the applier factory, which gets the stored entry's stream, and the applier predicts the rows of the second CSV.
 */
public final class ModelApplierExample {

	private ModelApplierExample() {}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: ModelApplierExample <process.xml> <training.csv> <rows.csv>");
			System.exit(2);
		}
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		System.exit(run(new File(args[0]), new File(args[1]), new File(args[2]), System.out));
	}

	/** Prints the output schema's names, then one line per row (prediction and confidences); returns the exit code. */
	public static int run(File processFile, File training, File rows, PrintStream out) throws Exception {
		Path folder = Files.createTempDirectory("streaming");
		PluginManager plugins = null;
		try {
			IOObject result = Launcher.runProcess(processFile, List.of(training)).getElementAt(0);
			new LocalRepository("streaming", folder.toFile()).store(result, "/model");
			plugins = new DefaultPluginManager(folder.resolve("plugins"));
			plugins.loadPlugins();
			plugins.startPlugins();
			SolreVexModelApplier applier;
			try (InputStream in = Files.newInputStream(folder.resolve("model" + LocalRepository.IOOBJECT_SUFFIX))) {
				applier = plugins.getExtensions(SolreVexModelApplierFactory.class).get(0).create(in);
			}
			ExampleSet data = Launcher.readCsv(rows);
			List<Object[]> input = new ArrayList<>();
			for (Example example : data) {
				List<Object> row = new ArrayList<>();
				for (String name : applier.getInputSchema().keySet()) {
					Attribute attribute = data.getAttributes().get(name);
					double value = example.getValue(attribute);
					row.add(Double.isNaN(value) ? null : attribute.isNominal() ? example.getValueAsString(attribute) : (Object) value);
				}
				input.add(row.toArray());
			}
			out.println(String.join(",", applier.getOutputSchema().keySet()));
			for (Object[] row : applier.apply(input)) {
				out.println(Arrays.stream(row).map(value -> value == null ? "?" : value.toString()).collect(Collectors.joining(",")));
			}
			return 0;
		} catch (Exception e) {
			out.println(e.getMessage());
			return 1;
		} finally {
			if (plugins != null) {
				plugins.stopPlugins();
				plugins.unloadPlugins();
			}
			Files.deleteIfExists(folder.resolve("model" + LocalRepository.IOOBJECT_SUFFIX));
			Files.deleteIfExists(folder);
		}
	}
}
