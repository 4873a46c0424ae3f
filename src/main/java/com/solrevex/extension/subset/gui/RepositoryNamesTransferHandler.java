/*
 * Lets a JList be dragged from as a copy only, joining the string forms of its selected values
 * into one text, one value per line. On a drop of any string data, the text is split on newlines,
 * and each non-empty line goes to the consumer given at construction.
 */
package com.solrevex.extension.subset.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Drags the selected repository names out of a list (one name a line) and hands each dropped name to the consumer.
 */
public class RepositoryNamesTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so serializing the handler leaves the consumer out.
	 */
	private final transient Consumer<String> dropConsumer;

	public RepositoryNamesTransferHandler(Consumer<String> dropConsumer) {
		this.dropConsumer = dropConsumer;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		if (!(c instanceof JList)) {
			return null;
		}
		StringBuilder names = new StringBuilder();
		for (Object name : ((JList<?>) c).getSelectedValuesList()) {
			// A separator goes before every name except the first: a selection of a and b gives
			// "a\nb".
			names.append(names.length() == 0 ? "" : "\n").append(name);
		}
		return new StringSelection(names.toString());
	}

	@Override
	public boolean canImport(TransferSupport support) {
		return support.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		try {
			String names = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
			// Empty lines are skipped: "a\n\nb" hands over a and b only, and the drop still counts
			// as a success when no line is left.
			for (String name : names.split("\n")) {
				if (!name.isEmpty()) {
					dropConsumer.accept(name);
				}
			}
			return true;
		} catch (UnsupportedFlavorException | IOException e) {
			// A failure while reading the transfer data happens before any name is handed over.
			return false;
		}
	}
}
