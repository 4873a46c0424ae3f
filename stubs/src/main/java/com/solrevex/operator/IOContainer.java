// Stand-in for the SolreVex Studio core: an ordered bundle of IOObjects, e.g. the results of a process.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class IOContainer {

	private final List<IOObject> objects;

	public IOContainer() {
		this.objects = new ArrayList<>();
	}

	public IOContainer(IOObject... objects) {
		this.objects = new ArrayList<>(Arrays.asList(objects));
	}

	public IOContainer(Collection<? extends IOObject> objects) {
		this.objects = new ArrayList<>(objects);
	}

	public int size() {
		return objects.size();
	}

	public IOObject getElementAt(int index) {
		return objects.get(index);
	}

	public List<IOObject> asList() {
		return Collections.unmodifiableList(objects);
	}

	public IOObject[] getIOObjects() {
		return objects.toArray(new IOObject[0]);
	}

	/** The first object of the given class. */
	public <T extends IOObject> T get(Class<T> clazz) throws MissingIOObjectException {
		return get(clazz, 0);
	}

	/** The n-th object of the given class. */
	public <T extends IOObject> T get(Class<T> clazz, int nr) throws MissingIOObjectException {
		int n = 0;
		for (IOObject object : objects) {
			if (clazz.isInstance(object) && n++ == nr) {
				return clazz.cast(object);
			}
		}
		throw new MissingIOObjectException(clazz);
	}

	public boolean contains(Class<? extends IOObject> clazz) {
		return objects.stream().anyMatch(clazz::isInstance);
	}

	public IOContainer append(IOObject object) {
		List<IOObject> list = new ArrayList<>(objects);
		list.add(object);
		return new IOContainer(list);
	}

	@Override
	public String toString() {
		return objects.toString();
	}
}
