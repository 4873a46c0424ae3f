// Stand-in for the SolreVex Studio core: a list of IOObjects passed as one object.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.List;

public class IOObjectCollection<T extends IOObject> extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final List<T> objects;

	public IOObjectCollection() {
		this.objects = new ArrayList<>();
	}

	public IOObjectCollection(List<T> objects) {
		this.objects = new ArrayList<>(objects);
	}

	public IOObjectCollection(T[] objects) {
		this.objects = new ArrayList<>(List.of(objects));
	}

	public void add(T object) {
		objects.add(object);
	}

	public void addAll(List<T> list) {
		objects.addAll(list);
	}

	public List<T> getObjects() {
		return objects;
	}

	public int size() {
		return objects.size();
	}

	public T get(int index) {
		return objects.get(index);
	}

	/**
	 * The element at the index; with {@code recursive}, nested collections are flattened first.
	 */
	@SuppressWarnings("unchecked")
	public T getElement(int index, boolean recursive) {
		if (!recursive) {
			return objects.get(index);
		}
		return (T) getObjectsRecursive().get(index);
	}

	public List<IOObject> getObjectsRecursive() {
		List<IOObject> result = new ArrayList<>();
		for (T object : objects) {
			if (object instanceof IOObjectCollection) {
				result.addAll(((IOObjectCollection<?>) object).getObjectsRecursive());
			} else {
				result.add(object);
			}
		}
		return result;
	}

	@Override
	public String toResultString() {
		StringBuilder b = new StringBuilder("Collection of " + objects.size() + " objects");
		for (T object : objects) {
			b.append('\n').append(object instanceof ResultObject ? ((ResultObject) object).toResultString() : String.valueOf(object));
		}
		return b.toString();
	}

	@Override
	public String toString() {
		return toResultString();
	}
}
