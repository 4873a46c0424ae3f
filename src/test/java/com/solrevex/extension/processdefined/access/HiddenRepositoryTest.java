package com.solrevex.extension.processdefined.access;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.plugin.Plugin;

/**
 * A custom extension's hidden repository, copied by {@code ProcessDefinedOperators.register} as its init would (the
 * runtime's init refuses), read by the retrieve operator. This class stands as the custom extension's init.
 */
class HiddenRepositoryTest {

	@Test
	void registerCopiesTheHiddenRepositoryThatCustomRetrieveReads(@TempDir Path jar) throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		Path folder = Files.createDirectories(jar.resolve("com/solrevex/extension/resources/repository"));
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(folder.resolve("data")))) {
			zip.putNextEntry(new ZipEntry("samples/prices.ioo"));
			ObjectOutputStream objects = new ObjectOutputStream(zip);
			Attribute price = AttributeFactory.createAttribute("price", Ontology.REAL);
			objects.writeObject(ExampleSets.from(price).addRow(new double[] { 4.5 }).build());
			objects.flush();
			zip.closeEntry();
		}
		Plugin custom = Plugin.registerClassPathExtension("hidden_repository_test", HiddenRepositoryTest.class.getName());
		custom.getClassLoader().addURL(jar.toUri().toURL());

		ProcessDefinedOperators.register(HiddenRepositoryTest.class);

		Process process = new Process();
		Operator retrieve = OperatorService.createOperator("process_defined_operators:retrieve_custom_extension");
		retrieve.setParameter("extension_name", "hidden_repository_test");
		retrieve.setParameter("object_name", "samples/prices");
		process.getRootOperator().getSubprocess(0).addOperator(retrieve);
		retrieve.getOutputPorts().getPortByIndex(0).connectTo(process.getRootOperator().getProcessResult(0));
		ExampleSet result = (ExampleSet) process.run(new IOContainer()).getElementAt(0);
		assertEquals(4.5, result.getExample(0).getValue(result.getAttributes().get("price")), 1e-9);
	}
}
