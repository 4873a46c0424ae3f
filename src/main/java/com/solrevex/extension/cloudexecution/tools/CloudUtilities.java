package com.solrevex.extension.cloudexecution.tools;

import com.solrevex.extension.cloudexecution.ProblemOperator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.tools.ParameterService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's address, reading replies and checking a process against the operators allowed in the cloud.
 */
public final class CloudUtilities {

	/**
	 * The setting that names the cloud server's address.
	 */
	public static final String PROPERTY_CLOUD_ORCHESTRATION_URL = "solrevex.cloud.orchestration_url";

	private static volatile List<String> whitelist;

	private CloudUtilities() {
	}

	/**
	 * The cloud server's address (the setting), without a trailing slash; empty where it is not set.
	 */
	public static String getCloudOrchestrationURL() {
		String url = ParameterService.getParameterValue(PROPERTY_CLOUD_ORCHESTRATION_URL);
		if (url == null) {
			return "";
		}
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * The whole text of the reader, its lines joined by line breaks where asked for.
	 */
	public static String readAllLinesFromInput(Reader reader, boolean addLineBreaks) throws IOException {
		StringBuilder text = new StringBuilder();
		try (BufferedReader lines = new BufferedReader(reader)) {
			String line;
			while ((line = lines.readLine()) != null) {
				text.append(line);
				if (addLineBreaks) {
					text.append('\n');
				}
			}
		}
		return text.toString();
	}

	/**
	 * Sets the keys of the operators that may run in the cloud (null allows every operator).
	 */
	public static void setWhitelist(List<String> operatorKeys) {
		whitelist = operatorKeys == null ? null : List.copyOf(operatorKeys);
	}

	/**
	 * The enabled operators of the process that are not allowed in the cloud.
	 */
	public static List<ProblemOperator> getProblematicOperators(com.solrevex.Process process) {
		List<ProblemOperator> problems = new ArrayList<>();
		List<String> allowed = whitelist;
		if (allowed == null) {
			return problems;
		}
		for (Operator operator : process.getAllOperators()) {
			if (!(operator instanceof ProcessRootOperator) && operator.isEnabled()
					&& !allowed.contains(operator.getOperatorDescription().getKey())) {
				problems.add(new ProblemOperator(operator, process, ProblemOperator.ProblemType.BLACKLISTED));
			}
		}
		return problems;
	}
}
