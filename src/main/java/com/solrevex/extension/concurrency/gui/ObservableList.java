package com.solrevex.extension.concurrency.gui;

import com.solrevex.tools.AbstractObservable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that tells its observers of its new content after every change.
 */
public class ObservableList<T> extends AbstractObservable<List<T>> {

	private final List<T> items = new ArrayList<>();

	public void set(List<T> list) {
		synchronized (items) {
			items.clear();
			items.addAll(list);
		}
		fireUpdate(getAll());
	}

	public void add(T item) {
		synchronized (items) {
			items.add(item);
		}
		fireUpdate(getAll());
	}

	public void remove(T item) {
		synchronized (items) {
			items.remove(item);
		}
		fireUpdate(getAll());
	}

	/** A copy of the content. */
	public List<T> getAll() {
		synchronized (items) {
			return new ArrayList<>(items);
		}
	}
}
