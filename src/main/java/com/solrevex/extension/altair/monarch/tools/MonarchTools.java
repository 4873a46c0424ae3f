/*
 * Runs the Monarch automation executable as an external process and interprets its output.
 * runMonarch builds the command from MonarchOptions and appends passwords taken from connections.
 * It captures combined stdout and stderr in a temp file, then reads, filters and deletes that file
 * and returns the remaining text as the log. getWorkspaceMetaData uses this to parse that log as
 * XML. The other helpers find the executable, find the workspace provider among an operator's
 * parents, and build the missing-workspace errors that name the open-workspace operator.
 */
package com.solrevex.extension.altair.monarch.tools;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.extension.altair.monarch.ioo.MonarchOptions;
import com.solrevex.extension.altair.monarch.metadata.MonarchWorkspaceMetaData;
import com.solrevex.extension.altair.monarch.operator.OpenMonarchWorkspace;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.TempFileTools;
import com.solrevex.tools.Tools;
import com.solrevex.tools.password.connection.PasswordConnectionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An enum with no constants that serves only as a holder for static helpers and cannot be
 * instantiated.
 */
public enum MonarchTools {
	;

	/**
	 * Resolved once, when the class loads, by creating a throwaway operator; if creation fails, a
	 * fixed fallback name is used.
	 */
	private static final String OPEN_WORKSPACE_OPERATOR_NAME = findOpenMonarchWorkspaceName();

	/**
	 * Because the method is static and synchronized, all callers share one lock and only one
	 * Monarch process runs through it at a time. The caller is handed to the wait only when
	 * checkForStop is true and null otherwise.
	 */
	public static synchronized String runMonarch(Operator caller, File monarchExe,
												 List<MonarchOptions> options, boolean checkForStop, boolean logCommand) throws OperatorException {
		List<String> command = new ArrayList<>();
		command.add(monarchExe.getAbsolutePath());
		for (MonarchOptions option : options) {
			// The real password goes into the process arguments here; only logging and error
			// messages use the masked form.
			command.add(option.getOption() + passwordParameter(option, caller));
		}
		if (logCommand) {
			logCommand(caller, monarchExe, options);
		}
		// This may be null if the temp file cannot be created; output is then not redirected and
		// the returned log is empty.
		File monarchLog = createLogFile();
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			if (monarchLog != null) {
				processBuilder.redirectErrorStream(true);
				processBuilder.redirectOutput(monarchLog);
			}
			licenseFrameWorkBugWorkaround(processBuilder);
			Process process = processBuilder.start();
			Tools.waitForProcess(checkForStop ? caller : null, process, "Monarch");
			String log = getAndDeleteLog(monarchLog);
			// An error is raised only when a line says Export failed without also saying skipped,
			// so a line such as "Export failed: skipped" still counts as success.
			if (exportFailed(log)) {
				throw new UserError(caller, "monarch.exe_failed", log, "");
			}
			return log;
		} catch (IOException e) {
			FileUtils.deleteQuietly(monarchLog);
			// Rebuilds the command with :p=***** in place of the password for any option that has
			// a connection, so the error text does not contain it.
			List<String> maskedCommand = new ArrayList<>();
			maskedCommand.add(monarchExe.getAbsolutePath());
			for (MonarchOptions option : options) {
				maskedCommand.add(option.getOption() + (option.getConnection() != null ? ":p=*****" : ""));
			}
			throw new UserError(caller, e, 310, maskedCommand, e.getMessage());
		} catch (UserError e) {
			// If this UserError came from the export check above, the log file is already deleted.
			// Reading it then fails, the empty result rethrows the original error, and otherwise
			// any captured output is added to a new error.
			String log = getAndDeleteLog(monarchLog);
			if (log.isEmpty()) {
				throw e;
			}
			throw new UserError(caller, "monarch.exe_failed", e.getMessage(), log);
		}
	}

	public static MonarchWorkspaceMetaData getWorkspaceMetaData(Operator caller, File monarchExe, File workspace,
																ConnectionInformation workspacePassword, boolean checkForStop, boolean logCommand) throws OperatorException, IOException, SAXException {
		// The workspace password travels as the option's connection, so runMonarch appends it to
		// this switch.
		String log = runMonarch(caller, monarchExe,
				Collections.singletonList(new MonarchOptions("/dpwxinfo:" + workspace.getAbsolutePath() + ":ro=rtp", workspacePassword)), checkForStop, logCommand);
		// The filtered log is parsed as one XML document.
		Document document = XMLTools.parse(log);
		// Tables, runtime parameters and exports come back as sorted sets of element text with
		// duplicates removed.
		return new MonarchWorkspaceMetaData(workspace.getAbsolutePath(), getElementsByTagNameAndExtractText(document, "Table"),
				getElementsByTagNameAndExtractText(document, "RuntimeParameter"), getElementsByTagNameAndExtractText(document, "Export"), workspacePassword);
	}

	public static String findMonarch() {
		// Tries folder suffixes from 2100 down to 2001 and returns the first path that exists, so
		// the highest number wins.
		for (int i = 2100; i > 2000; i--) {
			String path = "C:\\Program Files\\Altair Monarch " + i + "\\DPS\\MonarchDataPrepStudio.Automation.exe";
			if (new File(path).exists()) {
				return path;
			}
		}
		// Returns an empty string, not null, when no folder matches.
		return "";
	}

	public static MonarchWorkspaceProvider findMonarchWorkspace(Operator operator) {
		Operator op = operator;
		// Checks the operator itself first, then each parent in turn, and returns null once it
		// passes the top.
		while (op != null) {
			if (op instanceof MonarchWorkspaceProvider) {
				break;
			}
			op = op.getParent();
		}
		return (MonarchWorkspaceProvider) op;
	}

	public static UserError missingWorkspaceUserError(Operator caller) {
		return new UserError(caller, "monarch.missing_workspace", caller.getName(), OPEN_WORKSPACE_OPERATOR_NAME);
	}

	public static ProcessSetupError missingWorkspaceProcessSetupError(Operator caller, ProcessSetupError.Severity severity) {
		return new SimpleProcessSetupError(severity, caller.getPortOwner(), "monarch.missing_workspace",
				caller.getName(), OPEN_WORKSPACE_OPERATOR_NAME);
	}

	private static boolean exportFailed(String log) {
		return log.lines().filter(s -> s.contains("Export failed"))
				.anyMatch(s -> !s.contains("skipped"));
	}

	private static String passwordParameter(MonarchOptions option, Operator caller) {
		if (option.getConnection() != null) {
			return ":p=" + PasswordConnectionHandler.getPassword(option.getConnection(), caller);
		}
		return "";
	}

	/**
	 * Returns null instead of throwing, so a run can go ahead without captured output.
	 */
	private static File createLogFile() {
		try {
			return TempFileTools.createTempFile("monarch", "err").toFile();
		} catch (IOException e) {
			return null;
		}
	}

	private static void licenseFrameWorkBugWorkaround(ProcessBuilder processBuilder) {
		// accessing the environment makes the builder copy the current process environment
		processBuilder.environment();
	}

	private static String getAndDeleteLog(File err) {
		if (err != null) {
			try {
				String errors = FileUtils.readFileToString(err, StandardCharsets.UTF_8);
				FileUtils.deleteQuietly(err);
				return removeLicenseLog(errors);
			} catch (IOException e) {
				// ignore
			}
		}
		return "";
	}

	/**
	 * Drops blank lines and every line containing INFO: or DEBUG:, then joins the rest with \n, so
	 * a log made only of such lines becomes empty.
	 */
	private static String removeLicenseLog(String log) {
		return log.lines().filter(s -> !s.isEmpty() && !s.contains("INFO:") && !s.contains("DEBUG:"))
				.collect(Collectors.joining("\n"));
	}

	/**
	 * A TreeSet sorts the names and drops duplicates.
	 */
	private static Set<String> getElementsByTagNameAndExtractText(Document document, String tagName) {
		NodeList tables = document.getElementsByTagName(tagName);
		Set<String> tableNames = new TreeSet<>();
		for (int i = 0; i < tables.getLength(); i++) {
			tableNames.add(tables.item(i).getTextContent());
		}
		return tableNames;
	}

	private static String findOpenMonarchWorkspaceName() {
		try {
			return OperatorService.createOperator(OpenMonarchWorkspace.class).getName();
		} catch (OperatorCreationException e) {
			return "Open Monarch Workspace";
		}
	}

	/**
	 * Masking depends on whether a password string is produced, so the password is still fetched
	 * even though only the mask is logged.
	 */
	private static void logCommand(Operator caller, File monarchExe, List<MonarchOptions> options) {
		List<String> command = new ArrayList<>();
		command.add(monarchExe.getAbsolutePath());
		for (MonarchOptions option : options) {
			command.add(option.getOption() + (passwordParameter(option, caller).isEmpty() ? "" : ":p=*****"));
		}
		LogService.getRoot().log(Level.INFO, "Running Altair Monarch Data Prep Studio command line interface: " + command);
	}
}
