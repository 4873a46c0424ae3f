package com.solrevex.extension.keras.ioobject;

import com.solrevex.operator.ResultObjectAdapter;

import java.util.LinkedList;
import java.util.List;

public class LayerListIOObject extends ResultObjectAdapter {

	/**
	 * A LayerList stores python code for different layers in a list.
	 */

	private static final long serialVersionUID = -8352092139197656311L;

	private List<String> layers = new LinkedList<>();

	/**
	 * @return the layers
	 */
	public List<String> getLayers() {
		return layers;
	}

	/**
	 * @param layers
	 *            the layers to set
	 */
	public void setLayers(List<String> layers) {
		// Keeps the given list itself, so later changes to it through either reference are shared.
		this.layers = layers;
	}

	public void addLayer(String layer) {
		layers.add(layer);
	}

	@Override
	public String toString() {
		// Joins the layers with ",\n"; for example, ["A", "B"] gives "A,\nB". An empty list throws
		// IndexOutOfBoundsException.
		String s = layers.get(0);
		for (int i = 1; i <= layers.size() - 1; i++) {
			s += "," + "\n" + layers.get(i);
		}
		return s;
	}
}
