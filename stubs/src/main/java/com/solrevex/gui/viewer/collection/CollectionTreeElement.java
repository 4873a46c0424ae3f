// Stand-in for the SolreVex Studio core: a node of a collection's tree: an object, its children the elements of a collection.
package com.solrevex.gui.viewer.collection;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.ResultObject;

public class CollectionTreeElement {

	private final IOObject ioObject;
	private final List<CollectionTreeElement> children = new ArrayList<>();

	public CollectionTreeElement(IOObject ioObject) {
		this.ioObject = ioObject;
		if (ioObject instanceof IOObjectCollection<?> collection) {
			for (IOObject element : collection.getObjects()) {
				children.add(new CollectionTreeElement(element));
			}
		}
	}

	public IOObject getIOObject() {
		return ioObject;
	}

	public List<CollectionTreeElement> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		String source = ioObject instanceof ResultObject ? ((ResultObject) ioObject).getSource() : null;
		return source != null ? source : ioObject instanceof ResultObject ? ((ResultObject) ioObject).getName() : ioObject.toString();
	}
}
