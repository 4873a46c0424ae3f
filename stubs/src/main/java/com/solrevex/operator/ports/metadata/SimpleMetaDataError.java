// Stand-in for the SolreVex Studio core: a setup problem at a port with an I18N message.
package com.solrevex.operator.ports.metadata;

import java.util.Collections;
import java.util.List;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.tools.I18N;

public class SimpleMetaDataError implements MetaDataError {

	private final ProcessSetupError.Severity severity;
	private final Port port;
	private final String message;

	public SimpleMetaDataError(ProcessSetupError.Severity severity, Port port, String i18nKey, Object... i18nArgs) {
		this.severity = severity;
		this.port = port;
		this.message = I18N.getErrorMessage("metadata.error." + i18nKey, i18nArgs);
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
		return fixes;
	}

	@Override
	public String toString() {
		return severity + ": " + message;
	}

	private List<? extends QuickFix> fixes = Collections.emptyList();

	public SimpleMetaDataError(ProcessSetupError.Severity severity, Port port, List<? extends QuickFix> fixes,
			String i18nKey, Object... i18nArgs) {
		this(severity, port, i18nKey, i18nArgs);
		this.fixes = fixes;
	}
}
