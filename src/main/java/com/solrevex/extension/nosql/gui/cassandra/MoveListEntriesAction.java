/*
 * Swing action that shifts every selected entry of a list one place up or down and keeps the moved
 * entries selected. The constructor hooks listeners on the list model and on the selection model,
 * so the enabled state is recomputed after any change to entries or selection. isMoveable and
 * loggedActionPerformed apply the same bounds rule through the shared offset. swap reads through
 * the list's own model but writes into listModel, so both must be the same model instance.
 */
package com.solrevex.extension.nosql.gui.cassandra;

import com.solrevex.gui.tools.ResourceAction;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Range;

public class MoveListEntriesAction<E> extends ResourceAction {

	/**
	 * Added to each selected index: -1 moves up, +1 moves down.
	 */
	private final int offset;
	private final JList<E> list;
	private final DefaultListModel<E> listModel;

	MoveListEntriesAction(JList<E> list, DefaultListModel<E> listModel, boolean moveUp) {
		super(true, "connection.move_entry_" + (moveUp ? "up" : "down"));

		this.offset = moveUp ? -1 : 1;
		this.list = list;
		this.listModel = listModel;
		listModel.addListDataListener(new ListDataListener() {
			@Override
			public void intervalAdded(ListDataEvent e) {
				setEnabled(isMoveable());
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
				setEnabled(isMoveable());
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
				setEnabled(isMoveable());
			}
		});
		list.getSelectionModel().addListSelectionListener(e -> setEnabled(isMoveable()));
		// Starts disabled, because nothing is selected yet; the listeners above enable it later.
		setEnabled(false);
	}

	@Override
	protected void loggedActionPerformed(ActionEvent e) {
		final int[] indices = list.getSelectedIndices();
		final int size = listModel.getSize();
		// Target positions, e.g. selected {2, 3} moving up gives {1, 2}; used both for the bounds
		// check and as the new selection.
		final int[] converted = Arrays.stream(indices).map(i -> i + offset).toArray();
		// If any target falls outside [0, size) nothing moves, e.g. index 0 moving up gives -1.
		if (Arrays.stream(converted).anyMatch(i -> i < 0 || i >= size)) {
			return;
		}
		// Ascending order lets upward moves handle the top entry first: {2, 3} up runs swap(2,1)
		// then swap(3,2), so both entries rise by one.
		Arrays.sort(indices);
		// when moving down, start with the last entry so entries don't overtake each other
		if (offset > 0) {
			ArrayUtils.reverse(indices);
		}
		for (int index : indices) {
			swap(index, index + offset);
		}
		// Reselecting fires the selection listener, which re-evaluates whether a further move is
		// possible.
		list.setSelectedIndices(converted);
	}

	private void swap(int a, int b) {
		E temp = list.getModel().getElementAt(a);
		listModel.set(a, list.getModel().getElementAt(b));
		listModel.set(b, temp);
	}

	private boolean isMoveable() {
		final int[] indices = list.getSelectedIndices();
		final int size = listModel.getSize();
		// all selected indices must stay inside the list after applying the offset
		final Range<Integer> range = Range.between(-offset, size - 1 - offset);
		// An empty selection disables the action. With size 5 moving down the range is [-1, 3], so
		// a selected index 4 blocks it; moving up it is [1, 5].
		return indices.length != 0 && Arrays.stream(indices).allMatch(range::contains);
	}
}
