/*
 * Checks that the legacy extension's init is refused, then runs six legacy writer operators in one
 * process, each fed a different process input and writing to its own file in a temporary
 * directory. Each writer's through port goes to a result, so the test also sees that objects are
 * passed on as the same instances. File contents are compared as exact strings.
 */
package com.solrevex.extension.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.meta.ParameterSet;
import com.solrevex.operator.meta.ParameterValue;
import com.solrevex.operator.performance.EstimatedPerformance;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.postprocessing.Threshold;

/** The legacy writers, run in a process: each writes its input to its file and passes it on. */
class LegacyTest {

	/**
	 * Static and shared by the class; the writers' files f1 to f6 and the CSV input live here.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	@Test
	void initIsRefusedByTheSignatureCheck() throws Exception {
		// Calling start again returns the extension entries, in which the one with ID legacy must
		// be marked refused.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.filter(e -> e.getId().equals("legacy")).findFirst().orElseThrow().isRefused());
	}

	@Test
	void eachWriterWritesItsObjectToItsFile() throws Exception {
		// Pairs of writer operator class and the parameter that names its file. Writer Wi+1 reads
		// input i+1, writes file fi+1 and feeds result i+1, so this order must match the
		// IOContainer order below.
		String[][] writers = { { "write_weights", "attribute_weights_file" }, { "write_constructions", "attribute_constructions_file" },
				{ "write_performance", "performance_file" }, { "write_parameters", "parameter_file" },
				{ "write_threshold", "threshold_file" }, { "gnuplot", "output_file" } };
		StringBuilder xml = new StringBuilder("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>");
		for (int i = 0; i < writers.length; i++) {
			xml.append("<operator class=\"legacy:").append(writers[i][0]).append("\" name=\"W").append(i + 1).append("\">")
					.append("<parameter key=\"").append(writers[i][1]).append("\" value=\"").append(dir.resolve("f" + (i + 1)))
					.append("\"/></operator><connect from_port=\"input ").append(i + 1).append("\" to_op=\"W").append(i + 1)
					.append("\" to_port=\"input\"/><connect from_op=\"W").append(i + 1).append("\" from_port=\"through\" to_port=\"result ")
					.append(i + 1).append("\"/>");
		}
		Process process = new Process(xml.append("</process></operator></process>").toString());
		AttributeWeights weights = new AttributeWeights();
		weights.setWeight("a", 0.5);
		// x reads as numeric and y as nominal. The same data object feeds both the constructions
		// writer and gnuplot.
		ExampleSet data = Launcher.readCsv(write("data.csv", "x,y\n1,u\n3,v\n"));
		PerformanceVector performance = new PerformanceVector();
		performance.addCriterion(new EstimatedPerformance("accuracy", 0.75, 4, false));
		ParameterSet parameters = new ParameterSet(List.of(new ParameterValue("Tree", "depth", "5")), performance);
		Threshold threshold = new Threshold(0.3, "no", "yes");
		IOContainer results = process.run(new IOContainer(weights, data, performance, parameters, threshold, data));

		// assertSame checks that the through port hands on the very object it received.
		assertSame(weights, results.getElementAt(0));
		assertSame(threshold, results.getElementAt(4));
		assertEquals("a = 0.5\n", read(1));
		// One line per attribute in the form name = construction; an attribute read from a file
		// has its own name as its construction.
		assertEquals("x = x\ny = y\n", read(2));
		assertEquals("PerformanceVector:\naccuracy: 0.75\n", read(3));
		assertEquals("Tree.depth = 5\n", read(4));
		assertEquals("threshold = 0.3\nzero_class = no\none_class = yes\n", read(5));
		// The title comes from the operator name W6. Only the numeric x is plotted, against the
		// example number: rows 1 and 2 with values 1 and 3. The e line ends the inline data.
		assertEquals("set title 'W6'\nset xlabel 'example'\nplot '-' with linespoints title 'x'\n1 1\n2 3\ne\n", read(6));
	}

	/**
	 * Reads writer file fn from the temporary directory.
	 */
	private static String read(int file) throws Exception {
		return Files.readString(dir.resolve("f" + file));
	}

	/**
	 * Writes the text to a file in the temporary directory and returns it as a File, the form
	 * Launcher.readCsv takes.
	 */
	private static File write(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toFile();
	}
}
