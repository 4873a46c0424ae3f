// Stand-in for the SolreVex Studio core: a setup problem of an operator with an I18N message.
package com.solrevex.operator;

import java.util.Collections;
import java.util.List;

import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.tools.I18N;

public class SimpleProcessSetupError implements ProcessSetupError {

	private final Severity severity;
	private final PortOwner owner;
	private final String message;
	private final List<? extends QuickFix> fixes;

	public SimpleProcessSetupError(Severity severity, PortOwner owner, String i18nKey, Object... i18nArgs) {
		this(severity, owner, Collections.emptyList(), i18nKey, i18nArgs);
	}

	public SimpleProcessSetupError(Severity severity, PortOwner owner, List<? extends QuickFix> fixes, String i18nKey,
			Object... i18nArgs) {
		this.severity = severity;
		this.owner = owner;
		this.fixes = fixes;
		this.message = I18N.getErrorMessage("process.error." + i18nKey, i18nArgs);
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public PortOwner getOwner() {
		return owner;
	}

	@Override
	public List<? extends QuickFix> getQuickFixes() {
		return fixes;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String toString() {
		return severity + ": " + message;
	}

	/** With absoluteKey the key is the message itself (no I18N look-up). */
	public SimpleProcessSetupError(Severity severity, PortOwner owner, List<? extends QuickFix> fixes, boolean absoluteKey,
			String i18nKey, Object... i18nArgs) {
		this.severity = severity;
		this.owner = owner;
		this.fixes = fixes;
		this.message = absoluteKey ? i18nKey : I18N.getErrorMessage("process.error." + i18nKey, i18nArgs);
	}
}
