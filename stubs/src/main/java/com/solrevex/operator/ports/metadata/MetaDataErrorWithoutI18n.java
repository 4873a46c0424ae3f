// Stand-in for the SolreVex Studio core: a setup problem at a port whose message is given as plain text.
package com.solrevex.operator.ports.metadata;

import java.util.Collections;
import java.util.List;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.quickfix.QuickFix;

public class MetaDataErrorWithoutI18n implements MetaDataError {

	private final ProcessSetupError.Severity severity;
	private final Port port;
	private final String message;

	public MetaDataErrorWithoutI18n(ProcessSetupError.Severity severity, Port port, String message) {
		this.severity = severity;
		this.port = port;
		this.message = message;
	}

	@Override
	public Port getPort() {
		return port;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public ProcessSetupError.Severity getSeverity() {
		return severity;
	}

	@Override
	public List<? extends QuickFix> getQuickFixes() {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return severity + ": " + message;
	}
}
