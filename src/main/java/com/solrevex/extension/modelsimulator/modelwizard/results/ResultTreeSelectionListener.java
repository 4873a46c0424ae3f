/*
 * Reacts to each selection in the results tree. It tells the results panel which result to show
 * and whether the selection is a finished, openable process. It then asks the wizard panel to
 * recheck its buttons. The openable flag is reset first. A selection of an inner node or a spacer
 * puts the previous selection back. The fixed keys are shown under their own name, and any other
 * leaf under "parentKey.leafKey".
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardPanel;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The tree listener responsible for showing the results of the selected process.
 *
 */
public class ResultTreeSelectionListener implements TreeSelectionListener {

	private JTree menuTree;
	private WizardResultsPanel wizardResultsPanel;
	private ModelWizardPanel modelWizardPanel;

	ResultTreeSelectionListener(final JTree menuTree, final WizardResultsPanel wizardResultsPanel, final ModelWizardPanel modelWizardPanel) {
		super();
		this.menuTree = menuTree;
		this.wizardResultsPanel = wizardResultsPanel;
		this.modelWizardPanel = modelWizardPanel;
	}

	@Override
	public void valueChanged(final TreeSelectionEvent e) {

		// The reset comes before every early return, so a selection that ends up showing nothing
		// never leaves the openable flag set from an earlier one.
		wizardResultsPanel.setOpenableProcessSelected(false); // Default to false and check
		modelWizardPanel.checkButtons(); // Check if next should be enabled

		final Object nodeObject = menuTree.getLastSelectedPathComponent();
		if (!(nodeObject instanceof DefaultMutableTreeNode)) {
			return;
		}
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodeObject;
		final Object treeEntryObject = node.getUserObject();
		if (!(treeEntryObject instanceof ResultTreeEntry)) {
			return;
		}

		final ResultTreeEntry treeEntry = (ResultTreeEntry) treeEntryObject;
		final String nodeName = treeEntry.getKey();

		// Make sure this is actually a leaf and not a spacer node
		if (!node.isLeaf() || "SPACER_KEY".equals(nodeName)) {

			// Such nodes cannot be selected, so restore the last selection
			if (e.getSource() != null && e.getOldLeadSelectionPath() != null) {
				// Clearing and then setting the old lead path restores the previous selection.
				// Both calls change the selection and so notify this listener again. Without an
				// old lead path, the rejected node stays selected but nothing is shown.
				menuTree.getSelectionModel().clearSelection();
				menuTree.getSelectionModel().setSelectionPath(e.getOldLeadSelectionPath());
			}
			return;
		}

		// The fixed keys are matched by their plain names; every other leaf falls through to the
		// default branch.
		switch (nodeName) {
		case "Data":
		case "Correlations":
		case WizardResultsPanel.WEIGHTS:
			// These keys are openable only once the results panel reports their process as
			// finished.
			if (wizardResultsPanel.isProcessFinished(nodeName)) {
				wizardResultsPanel.setOpenableProcessSelected(true);
			} else {
				wizardResultsPanel.setOpenableProcessSelected(false);
			}
			modelWizardPanel.checkButtons();
			wizardResultsPanel.showResult(nodeName);
			break;
		case "Overview":
		case "ROC Comparison":
			// Overview and ROC Comparison are never openable, whatever their state.
			wizardResultsPanel.setOpenableProcessSelected(false);
			modelWizardPanel.checkButtons();
			wizardResultsPanel.showResult(nodeName);
			break;
		default:

			// Other leaves are identified through their parent: a leaf "B" under a parent "A" is
			// shown and checked as "A.B".
			final Object parentNodeObject = node.getParent();
			if (!(parentNodeObject instanceof DefaultMutableTreeNode)) {
				return;
			}
			final DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) parentNodeObject;
			final Object parentEntryObject = parentNode.getUserObject();
			if (!(parentEntryObject instanceof ResultTreeEntry)) {
				return;
			}

			final ResultTreeEntry parentEntry = (ResultTreeEntry) parentEntryObject;
			final String parentName = parentEntry.getKey();

			// Here the result is shown before the flag is set. checkButtons still runs last, so it
			// sees the final flag.
			wizardResultsPanel.showResult(parentName + "." + nodeName);
			if (wizardResultsPanel.isProcessFinished(parentName + "." + nodeName)) {
				wizardResultsPanel.setOpenableProcessSelected(true);
			} else {
				wizardResultsPanel.setOpenableProcessSelected(false);
			}
			modelWizardPanel.checkButtons();
			break;
		}
	}
}
