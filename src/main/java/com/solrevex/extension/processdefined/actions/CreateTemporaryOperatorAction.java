package com.solrevex.extension.processdefined.actions;

import com.solrevex.extension.processdefined.operator.TempProcessDefinedOperator;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Temporarily creates a custom operator from an entry chosen in the repository.
 *
 *
 */
public class CreateTemporaryOperatorAction extends AbstractRepositoryAction<BinaryEntry> {

	private static final long serialVersionUID = 1L;

	/**
	 * sets the tree, selection type and the resource key
	 *
	 * @param tree
	 *            the RepositoryTree (needs to be non null!)
	 */
	public CreateTemporaryOperatorAction(final RepositoryTree tree) {
		super(tree, BinaryEntry.class, false, "create_temporary_custom_operator");
	}

	/**
	 * registers a temporary custom operator from the given entry in the background
	 *
	 * @param entry
	 *            the repositoryEntry
	 */
	@Override
	public void actionPerformed(final BinaryEntry entry) {
		// Registration runs in a background ProgressThread so the GUI stays responsive, and the
		// outcome is always reported by a dialog.
		new ProgressThread("custom_operators.creating_temp_operator") {

			@Override
			public void run() {
				try {
					TempProcessDefinedOperator.register(entry);

					SwingTools.showMessageDialog("custom_operators.temporary_create_success");
				} catch (OperatorCreationException | IOException | SAXException | RepositoryException e) {
					// All four checked failures share one error dialog with the exception message.
					// Runtime exceptions are not caught here.
					SwingTools.showSimpleErrorMessage("custom_operators.temporary_create_failure", e, e.getMessage());
				}
			}
		}.start();

	}

}
