/*
 * One handler serves drags from the column list, the function description and input panels, and
 * text components, and drops onto registered ColumnNameDropTarget components. createTransferable
 * records the kind of drag in transferableType, remembers the source list for column drags, and
 * highlights each registered target that accepts the payload's flavor. The drag listener removes
 * all highlighting when a drag ends. canImport and importData branch on the recorded kind, so they
 * depend on createTransferable having run in this handler for the current drag. Non-drop imports
 * paste clipboard text into text components. For text drags, exportDone removes the moved text
 * using the positions saved when the drag started.
 */
package com.solrevex.extension.modelsimulator.preparation.columndrag;

import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.generate.GenerateFunctionDescriptionPanel;
import com.solrevex.extension.modelsimulator.preparation.generate.GenerateFunctionInputPanel;
import com.solrevex.gui.dnd.AbstractPatchedTransferHandler;
import com.solrevex.gui.dnd.DragListener;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

/**
 * The transfer handler to handle data transfers between the column names in the column panel and the drop targets in the
 * views.
 *
 */
public class ColumnNameTransferHandler extends AbstractPatchedTransferHandler {

	/**
	 * Set by createTransferable and kept until the next drag replaces it.
	 */
	private enum TransferableType {
		COLUMN, FUNCTION, CONSTANT, TEXT, UNKNOWN
	}

	/**
	 * Carries one column under a single flavor chosen from its value type. getTransferData returns
	 * the column whatever flavor is requested, and importData relies on this when it always asks
	 * for NOMINAL_COLUMN_FLAVOR.
	 */
	private class ColumnNameTransferable implements Transferable {

		private SelectedColumn selectedColumn;

		private DataFlavor dataFlavor;

		private ColumnNameTransferable(SelectedColumn selectedColumn, DataFlavor dataFlavor) {
			this.selectedColumn = selectedColumn;
			this.dataFlavor = dataFlavor;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { dataFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return dataFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) {
			return selectedColumn;
		}
	}

	private static final long serialVersionUID = 8542570417472727539L;

	/**
	 * Targets registered through addDropTarget; each drag highlights those that accept its flavor,
	 * and drag end unhighlights all of them.
	 */
	private List<ColumnNameDropTarget> dropTargets = new LinkedList<>();

	// in case of a text transfer:
	/** the start position within the text of the source */
	private Position startPosition = null;

	/** the end position within the text of the source */
	private Position endPosition = null;

	/**
	 * The column list a drag started from; importData empties its selection afterwards and resets
	 * this field.
	 */
	private JList source;

	private TransferableType transferableType;

	public ColumnNameTransferHandler() {
		// The highlighting set in createTransferable is removed when every drag ends, whether or
		// not it was dropped.
		addDragListener(new DragListener() {

			@Override
			public void dragStarted(Transferable t) {
			}

			@Override
			public void dragEnded() {
				removeAllHighlighting();
			}
		});
	}

	/**
	 * We don't need a custom drag image here.
	 */
	@Override
	public Icon getVisualRepresentation(Transferable t) {
		return null;
	}

	/**
	 * Registers the given drop target.
	 *
	 * @param dropTarget
	 * 		the drop target to register
	 */
	public void addDropTarget(ColumnNameDropTarget dropTarget) {
		dropTargets.add(dropTarget);
	}

	@Override
	public int getSourceActions(JComponent c) {
		// Only text components allow a move, which lets exportDone cut the dragged text. Every
		// other source copies, so the column list never loses entries.
		if (c instanceof JTextComponent) {
			return TransferHandler.COPY_OR_MOVE;
		} else {
			return TransferHandler.COPY;
		}
	}

	@Override
	public Transferable createTransferable(JComponent c) {
		// Reset first so a later import cannot clear the selection of a list from an earlier drag.
		source = null;
		if (c instanceof GenerateFunctionDescriptionPanel) {
			GenerateFunctionDescriptionPanel panel = (GenerateFunctionDescriptionPanel) c;
			String functionName = panel.getFunctionDisplayName();

			// Highlighting of valid drop targets
			for (ColumnNameDropTarget dropTarget : dropTargets) {
				// Function names travel as plain strings, so targets are highlighted by whether
				// they accept stringFlavor.
				dropTarget.setHighlighting(dropTarget.isAcceptingDataFlavors(
						new DataFlavor[] { DataFlavor.stringFlavor }));
			}

			transferableType = TransferableType.FUNCTION;
			return new StringSelection(functionName);
		} else if (c instanceof GenerateFunctionInputPanel) {
			GenerateFunctionInputPanel panel = (GenerateFunctionInputPanel) c;
			String inputName = panel.getInputName();

			// Highlighting of valid drop targets
			for (ColumnNameDropTarget dropTarget : dropTargets) {
				dropTarget.setHighlighting(dropTarget.isAcceptingDataFlavors(
						new DataFlavor[] { DataFlavor.stringFlavor }));
			}

			transferableType = TransferableType.CONSTANT;
			return new StringSelection(inputName);
		} else if (c instanceof JList) {
			source = (JList) c;

			SelectedColumn selectedColumn = (SelectedColumn) source.getSelectedValue();

			DataFlavor flavor;
			// Nominal types take the nominal flavor, then date-time types the date flavor, and
			// everything else counts as numerical. For example, a date column fails the nominal
			// test and passes DATE_TIME, so only targets accepting DATE_COLUMN_FLAVOR light up.
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(selectedColumn.getValueType(), Ontology.NOMINAL)) {
				flavor = ColumnNameDropTarget.NOMINAL_COLUMN_FLAVOR;
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(selectedColumn.getValueType(), Ontology.DATE_TIME)) {
				flavor = ColumnNameDropTarget.DATE_COLUMN_FLAVOR;
			} else {
				flavor = ColumnNameDropTarget.NUMERICAL_COLUMN_FLAVOR;
			}

			// Highlighting of valid drop targets
			for (ColumnNameDropTarget dropTarget : dropTargets) {
				dropTarget.setHighlighting(dropTarget.isAcceptingDataFlavors(new DataFlavor[] { flavor }));
			}

			transferableType = TransferableType.COLUMN;
			return new ColumnNameTransferable(selectedColumn, flavor);
		} else if (c instanceof JTextComponent) {
			JTextComponent textComponent = (JTextComponent) c;

			int start = textComponent.getSelectionStart();
			int end = textComponent.getSelectionEnd();

			Document doc = textComponent.getDocument();
			// An empty text selection starts no drag.
			if (start == end) {
				return null;
			}
			try {
				// Saved so exportDone can remove the dragged range after a move.
				startPosition = doc.createPosition(start);
				endPosition = doc.createPosition(end);
			} catch (BadLocationException e) {
				LogService.getRoot().log(Level.SEVERE, "Cannot cut text.", e);
			}

			transferableType = TransferableType.TEXT;
			return new StringSelection(textComponent.getSelectedText());
		}
		transferableType = TransferableType.UNKNOWN;
		return null;
	}

	@Override
	public void exportDone(JComponent c, Transferable t, int action) {
		// Text is removed only for a MOVE of a non-empty range. For example, with start 4 and end
		// 9, five characters are removed at offset 4.
		if (c instanceof JTextComponent) {
			JTextComponent textComponent = (JTextComponent) c;
			if (action == TransferHandler.MOVE && (startPosition != null && endPosition != null)
					&& (startPosition.getOffset() != endPosition.getOffset())) {
				try {
					textComponent.getDocument().remove(startPosition.getOffset(),
							endPosition.getOffset() - startPosition.getOffset());
				} catch (BadLocationException e) {
					LogService.getRoot().log(Level.SEVERE, "Can't remove text from source.", e);
				}
			}
		}
	}

	@Override
	public boolean canImport(TransferSupport support) {
		// Non-drop imports such as pastes are accepted only by expression targets.
		if (!support.isDrop()) {
			return support.getComponent() instanceof ExpressionColumnNameDropTarget;
		} else {
			// Null before this handler has started any drag.
			if (transferableType == null) {
				return false;
			}
			switch (transferableType) {
				case COLUMN:
					// Expression targets take any column; other drop targets decide by the
					// column's flavor, so a target not accepting the date flavor refuses date
					// columns.
					if (support.getComponent() instanceof ExpressionColumnNameDropTarget) {
						return true;
					} else if (support.getComponent() instanceof ColumnNameDropTarget) {
						ColumnNameDropTarget dropTarget = (ColumnNameDropTarget) support.getComponent();
						return dropTarget.isAcceptingDataFlavors(support.getDataFlavors());
					} else {
						return false;
					}
				case FUNCTION:
				case CONSTANT:
					return (support.getComponent() instanceof ExpressionColumnNameDropTarget);
				case TEXT:
					return (support.getComponent() instanceof JTextComponent);
				case UNKNOWN:
					return false;
			}
			// Java requires a return after a switch statement on an enum even when every constant
			// is handled.
			return false;
		}
	}

	@Override
	public boolean importData(TransferSupport support) {
		try {
			Transferable transferable = support.getTransferable();

			if (!support.isDrop()) {
				if (support.getComponent() instanceof JTextComponent) {
					// A paste prefers the system clipboard and falls back to the support's
					// transferable only when the clipboard holds nothing.
					Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
					Transferable clipboardTransferable = c.getContents(this);
					String str;
					if (clipboardTransferable == null) {
						str = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
					} else {
						str = (String) clipboardTransferable.getTransferData(DataFlavor.stringFlavor);
					}
					JTextComponent textComponent = (JTextComponent) support.getComponent();
					textComponent.replaceSelection(str);
				}
			} else if (support.getComponent() instanceof ColumnNameDropTarget) {
				ColumnNameDropTarget dropTarget = (ColumnNameDropTarget) support.getComponent();

				if (transferableType != null) {
					switch (transferableType) {
						case COLUMN:
							// Any flavor works here, since ColumnNameTransferable returns its
							// column for every request.
							SelectedColumn dropObject = (SelectedColumn) transferable
									.getTransferData(ColumnNameDropTarget.NOMINAL_COLUMN_FLAVOR);
							dropTarget.acceptColumn(dropObject, support.getDropLocation());
							break;
						case FUNCTION:
						case CONSTANT:
						case TEXT:
							// plain text targets only receive text transfers, expression targets all string transfers
							if (transferableType == TransferableType.TEXT && dropTarget instanceof JTextComponent) {
								JTextComponent textComponent = (JTextComponent) dropTarget;
								String str = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
								textComponent.replaceSelection(str);
							}
							// Expression targets receive function names, constants and text alike.
							if (dropTarget instanceof ExpressionColumnNameDropTarget) {
								ExpressionColumnNameDropTarget textComponent = (ExpressionColumnNameDropTarget) dropTarget;
								String str = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
								textComponent.replaceSelection(str);
							}
							break;
						default:
							break;
					}
				}
			}

			// empty selection
			if (source != null) {
				// After an import the source list loses its selection so the dragged column no
				// longer appears selected.
				source.setSelectedIndices(new int[0]);
				source = null;
			}

			return true;
		} catch (UnsupportedFlavorException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Removes the highlighting from all registered drop targets.
	 */
	private void removeAllHighlighting() {
		// Called from the drag listener once each drag ends.
		for (ColumnNameDropTarget dropTarget : dropTargets) {
			dropTarget.setHighlighting(false);
		}
	}
}
