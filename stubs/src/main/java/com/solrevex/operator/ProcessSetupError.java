// Stand-in for the SolreVex Studio core: a problem found while setting up a process.
package com.solrevex.operator;

import java.util.List;

import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.quickfix.QuickFix;

public interface ProcessSetupError {

	enum Severity {
		INFORMATION, HINT, WARNING, ERROR
	}

	String getMessage();

	default PortOwner getOwner() {
		return null;
	}

	List<? extends QuickFix> getQuickFixes();

	Severity getSeverity();
}
