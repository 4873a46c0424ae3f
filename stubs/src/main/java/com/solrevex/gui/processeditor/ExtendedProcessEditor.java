// Stand-in for the SolreVex Studio core: is told by the main window when the displayed process changes.
package com.solrevex.gui.processeditor;

import java.util.List;

import com.solrevex.Process;
import com.solrevex.operator.Operator;

public interface ExtendedProcessEditor {

	/** Another process is displayed. */
	void processChanged(Process process);

	/** The displayed process was edited. */
	void processUpdated(Process process);

	/** The view on the displayed process changed (another subprocess shown, say). */
	void processViewChanged(Process process);

	/** Operators were selected. */
	void setSelection(List<Operator> selection);
}
