package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.CostMatrix;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * Dialog to display or edit a cost matrix.
 *
 */
public class CostMatrixDialog extends JDialog {

	private static final long serialVersionUID = -8930888826084407664L;

	/** The intro text shown for editable matrices. */
	private static final String EDITABLE_INTRO_TEXT = HTMLStringUtils.encloseInHtml(I18N.getGUIMessage("gui.dialog.model_explorer.editable.text"));

	/** The intro text shown for non-editable matrices. */
	private static final String NON_EDITABLE_INTRO_TEXT = HTMLStringUtils.encloseInHtml(I18N.getGUIMessage("gui.dialog.model_explorer.editable.not.text"));

	/** A flag indicating that this dialog was OKed and not cancelled. */
	private boolean finished = false;

	/** The original cost matrix, returned in case the dialog is cancelled. */
	private final CostMatrix originalCostMatrix;

	/** A clone of the cost matrix which is shown and edited in the table. */
	private final CostMatrix costMatrix;

	/**
	 * Creates an editable cost matrix dialog.
	 *
	 * @param owner
	 * 		the owner frame
	 * @param matrix
	 * 		the cost matrix to show
	 */
	public CostMatrixDialog(final Frame owner, CostMatrix matrix) {
		this(owner, matrix, true);
	}

	/**
	 * Creates a cost matrix dialog.
	 *
	 * @param owner
	 * 		the owner frame
	 * @param matrix
	 * 		the cost matrix to show
	 * @param editable
	 * 		indicates if the matrix should be editable
	 */
	public CostMatrixDialog(final Frame owner, CostMatrix matrix, boolean editable) {
		// The dialog is modal, so setVisible(true) returns only after OK, Cancel or close, and
		// getCostMatrix can be read right after it.
		super(owner, I18N.getGUILabel(editable ? "model_explorer.costs.editable.title" : "model_explorer.costs.non_editable.title"), true);

		this.originalCostMatrix = matrix;
		// Edits go to this clone so the caller's matrix stays unchanged until OK; getCostMatrix
		// decides which of the two is handed back.
		this.costMatrix = (CostMatrix) matrix.clone();
		initGUI(owner, editable);
	}

	/**
	 * Initializes the GUI.
	 *
	 * @param owner
	 * 		the owner frame (required for positioning)
	 * @param editable
	 * 		indicates if the matrix should be editable
	 */
	private void initGUI(final Frame owner, boolean editable) {
		SwingTools.setDialogIcon(this);
		// Closing with the window button disposes without setting finished, so it counts as a
		// cancel.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout());

		JEditorPane introText = new JEditorPane("text/html", editable ? EDITABLE_INTRO_TEXT : NON_EDITABLE_INTRO_TEXT);
		introText.setEditable(false);

		ExtendedHTMLEditorKit editorKit = new ExtendedHTMLEditorKit();
		editorKit.setStyleSheet(StylesheetProvider.updateStyleSheet(editorKit.getStyleSheet()));
		introText.setEditorKit(editorKit);
		// Installing the editor kit replaces the document, so the content type and text are set
		// again here; the text given to the constructor would otherwise be lost.
		introText.setContentType("text/html");
		introText.setText(editable ? EDITABLE_INTRO_TEXT : NON_EDITABLE_INTRO_TEXT);
		introText.setEditable(false);
		introText.setBackground(getBackground());
		introText.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		add(introText, BorderLayout.NORTH);

		CostMatrixTable table = new CostMatrixTable(costMatrix, editable, getBackground(), true);
		table.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
		add(table, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));

		// An OK button to close the dialog. Closes the dialog which has the same effect as cancelling
		// if not editable
		JButton okButton = new JButton(I18N.getGUILabel("model_explorer.button.ok"));
		// In the read-only dialog the clone is never changed, so OK returns a matrix with the same
		// costs as the original.
		okButton.addActionListener(e -> {
			finished = true;
			dispose();
		});
		buttonPanel.add(okButton);

		if (editable) {

			// A cancel button to close the dialog. Undoes any editing done
			JButton cancelButton = new JButton(I18N.getGUILabel("model_explorer.button.cancel"));
			cancelButton.addActionListener(e -> {
				finished = false;
				dispose();
			});
			buttonPanel.add(cancelButton);
		}
		add(buttonPanel, BorderLayout.SOUTH);

		pack();
		// This fixed size replaces the size computed by pack().
		setSize(new Dimension(800, 600));
		setLocationRelativeTo(owner);
	}

	/**
	 * Gets the edited cost matrix. If the dialog was cancelled, the original matrix is returned.
	 *
	 * @return the edited matrix
	 */
	public CostMatrix getCostMatrix() {
		// This is only true after OK, so the original is returned on cancel, on close, and before
		// the dialog is closed.
		if (finished) {
			return costMatrix;
		} else {
			return originalCostMatrix;
		}
	}
}
