/*
 * Writes an empty process as Pass On.cusop with a title, two inputs and one output, reads it back
 * as a BinaryEntry of a LocalRepository over the temp folder, and registers it as a temporary
 * operator. The created operator is checked for those port counts, then run inside a process that
 * is expected to throw NoClassDefFoundError naming the runtime's init class.
 */
package com.solrevex.extension.processdefined.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.local.LocalRepository;

/** A {@code .cusop} registered as a temporary operator, as the creator's action would; its run meets the refused init. */
class TempProcessDefinedOperatorTest {

	@Test
	void cusopBecomesAnOperatorWithItsPortsWhoseRunShowsTheRefusal(@TempDir Path folder) throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		String xml = new Process().getXML().replace("</process>", "<title>Pass On</title><number-of-inputs>2</number-of-inputs>"
				+ "<number-of-outputs>1</number-of-outputs></process>");
		Files.write(folder.resolve("Pass On.cusop"), xml.getBytes(StandardCharsets.UTF_8));
		BinaryEntry entry = new LocalRepository("cusops", folder.toFile()).locateData("/Pass On.cusop", BinaryEntry.class, false);

		TempProcessDefinedOperator.register(entry);

		// The test expects the key pass_on for the title Pass On written into the file.
		Operator operator = OperatorService.createOperator("process_defined_operators:pass_on");
		assertEquals(2, operator.getInputPorts().getNumberOfPorts());
		assertEquals(1, operator.getOutputPorts().getNumberOfPorts());
		Process process = new Process();
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		// The error leaves process.run unwrapped, so assertThrows catches the NoClassDefFoundError
		// itself.
		Throwable refusal = assertThrows(NoClassDefFoundError.class, () -> process.run(new IOContainer()));
		assertTrue(refusal.getMessage().contains("PluginInitProcessDefinedOperators"), refusal.getMessage());
	}
}
