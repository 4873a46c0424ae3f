package com.solrevex.extension.utility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;

/** The utility extension's init: its signature check refuses at the start; its hooks are empty. */
class UtilityTest {

	@Test
	void startReportsTheInitRefusedAndKeepsTheSmileExtension() throws Exception {
		List<Launcher.Extension> extensions = Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		assertTrue(extensions.stream().anyMatch(e -> e.getId().equals("utility") && e.isRefused()));
		assertFalse(extensions.stream().anyMatch(e -> e.getId().equals("smile") && e.isRefused()));
		// the class stays unusable; the refusal names every class the check was given
		Throwable error = assertThrows(Throwable.class, PluginInitUtility::initPlugin);
		String causes = "";
		for (Throwable t = error; t != null; t = t.getCause()) {
			causes += t + "\n";
		}
		assertTrue(causes.contains("No studio signature on the code of: com.solrevex.altair.license.StudioConstraintsManager"),
				causes);
		assertTrue(causes.contains("com.solrevex.extension.professional.PluginInitProfessional, "
				+ "com.solrevex.extension.utility.PluginInitUtility"), causes);
	}
}
