// Stand-in for the SolreVex Studio core: a setup error of a parameter naming a repository entry that is missing or of another type.
package com.solrevex.operator;

import java.util.List;

import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.quickfix.QuickFix;

public class InvalidRepositoryEntryError extends SimpleProcessSetupError {

	private final String parameterKey;

	public InvalidRepositoryEntryError(Severity severity, PortOwner owner, String parameterKey,
			List<? extends QuickFix> fixes, String i18nKey, Object... i18nArgs) {
		super(severity, owner, fixes, i18nKey, i18nArgs);
		this.parameterKey = parameterKey;
	}

	public String getParameterKey() {
		return parameterKey;
	}
}
