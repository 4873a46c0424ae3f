package com.solrevex.extension.composescripting.operator.scripting.compose;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.composescripting.operator.scripting.InputStreamLogger;
import com.solrevex.extension.composescripting.operator.scripting.ScriptRunner;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

/**
 * Runs an OML function with Compose's batch program in a temporary folder: the inputs are written there as CSV files
 * (input_1.csv, ...), the function is the operator's function file or its script saved as rm_main.oml, and the
 * program is called as {@code -f <function> <input files...>}; the CSV files output_1.csv, ... that it leaves there
 * are the results.
 */
public class ComposeScriptRunner implements ScriptRunner {

	private static final String MAIN_FUNCTION_FILE = "rm_main.oml";

	private final String script;
	private final ComposeScriptingOperator operator;
	private final String composePath;
	private Logger logger = LogService.getRoot();
	private volatile Process process;
	private volatile boolean cancelled;

	public ComposeScriptRunner(String script, ComposeScriptingOperator operator, String composePath) {
		this.script = script;
		this.operator = operator;
		this.composePath = composePath;
	}

	@Override
	public List<Class<? extends IOObject>> getSupportedTypes() {
		return List.of(ExampleSet.class);
	}

	@Override
	public List<IOObject> run(List<IOObject> inputs, int maxIndex) throws IOException, CancellationException, OperatorException {
		Path folder = Files.createTempDirectory("compose");
		try {
			List<String> arguments = new ArrayList<>();
			arguments.add("-f");
			String functionFile = operator.getUserDefinedOMLFile();
			if (functionFile == null || functionFile.isEmpty()) {
				Path main = folder.resolve(MAIN_FUNCTION_FILE);
				Files.writeString(main, script == null ? "" : script, StandardCharsets.UTF_8);
				functionFile = main.toString();
			}
			arguments.add(functionFile);
			for (int i = 0; i < inputs.size(); i++) {
				Path input = folder.resolve("input_" + (i + 1) + ".csv");
				Files.writeString(input, Launcher.toText(inputs.get(i)) + System.lineSeparator(), StandardCharsets.UTF_8);
				arguments.add(input.toString());
			}
			ProcessBuilder builder = batchProcess(arguments);
			builder.directory(folder.toFile());
			builder.redirectErrorStream(true);
			process = builder.start();
			if (cancelled) {
				process.destroyForcibly();
			}
			InputStreamLogger.log(process.getInputStream(), logger);
			int exitCode;
			try {
				exitCode = process.waitFor();
			} catch (InterruptedException e) {
				process.destroyForcibly();
				Thread.currentThread().interrupt();
				throw new CancellationException("Interrupted while Compose runs");
			}
			if (cancelled) {
				throw new CancellationException("Compose was stopped");
			}
			if (exitCode != 0) {
				ComposeScriptExitCode code = ComposeScriptExitCode.getForCode(exitCode);
				throw new UserError(operator, (code != null ? code : ComposeScriptExitCode.EXECUTION_FAILED).getUserErrorKey(),
						functionFile, exitCode);
			}
			List<IOObject> results = new ArrayList<>();
			for (int i = 1; i <= maxIndex; i++) {
				File output = folder.resolve("output_" + i + ".csv").toFile();
				results.add(output.isFile() ? Launcher.readCsv(output) : null);
			}
			return results;
		} finally {
			ComposeUtils.deletePath(folder);
		}
	}

	/**
	 * The batch program of the installation with the arguments. Where the installation has the bridge, the builder
	 * starts it; its evaluation exchange is not in the code, so the function still runs in the batch program.
	 */
	private ProcessBuilder batchProcess(List<String> arguments) throws UserError {
		ComposeProcessBuilder composeBuilder = new ComposeProcessBuilder(ComposeProcessBuilder.ACTION_TYPE.INITIALIZE,
				composePath, arguments.toArray(new String[0]));
		if (!ComposeSetupTester.INSTANCE.isBridgeInstalled(composeBuilder) && composeBuilder.getProcessBuilder() != null) {
			return composeBuilder.getProcessBuilder();
		}
		Path batch = ComposeProcessManager.getInstance().getExePath(Paths.get(composePath));
		if (batch == null) {
			throw new UserError(operator, "compose_scripting.setup_test.failure.preferences");
		}
		List<String> command = new ArrayList<>();
		command.add(batch.toString());
		command.addAll(arguments);
		return new ProcessBuilder(command);
	}

	@Override
	public void cancel() {
		cancelled = true;
		Process running = process;
		if (running != null) {
			running.destroyForcibly();
		}
	}

	@Override
	public void registerLogger(Logger logger) {
		this.logger = logger;
	}
}
