package com.solrevex.extension.shapelet.ioobject;

import com.solrevex.operator.ResultObjectAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data container for shapelet model
 */
public class ShapeletModel extends ResultObjectAdapter implements Serializable {

	private static final long serialVersionUID = -5500019466363809858L;
	private Map<String, Shapelet> shapeletMap;

	/**
	 * basic constructor
	 */
	public ShapeletModel() {
		// Insertion order is kept, so keys() and toResultString list shapelets in the order they
		// were added.
		this.shapeletMap = new LinkedHashMap<String, Shapelet>();
	}

	
	/**
	 * @param shapeletMap map containing the shapelets
	 */
	public ShapeletModel(Map<String, Shapelet> shapeletMap) {
		// The given map is used as is, not copied, so later changes to it show in the model.
		this.shapeletMap = shapeletMap;
	}

	
	/**
	 * @return true if a candidate with these properties is already in the map
	 */
	public boolean candidateAlreadyInMap(String attributeName, String batchIdentifier, int startPosition, int length) {
		String key = Shapelet.getKey(attributeName, batchIdentifier, startPosition, length);
		return hasKey(key);
	}

	
	/**
	 * 
	 * @param keyToFind
	 * @return true if key in shapelets
	 */
	public boolean hasKey(String keyToFind) {
		return this.shapeletMap.containsKey(keyToFind);
	}

	
	/**
	 * Number of shapelets
	 * 
	 * @return number of shapelets
	 */
	public int size() {
		return this.shapeletMap.size();
	}

	
	/**
	 * Keys of internal map, needed for iteration over the map
	 * 
	 * @return set of keys
	 */
	public Set<String> keys() {
		// Live key view; adding shapelets while iterating it fails.
		return this.shapeletMap.keySet();
	}

	
	/**
	 * returns values of a shapelet for a given key
	 * 
	 * @param key
	 * @return values of the shapelet
	 */
	public List<Double> getValues(String key) {
		// An unknown key gives null from the map, so this throws NullPointerException rather than
		// returning null.
		return this.shapeletMap.get(key).getValues();
	}

	
	/**
	 * returns shapelet for a given shapelet key
	 * @param key
	 * @return the shapelet
	 */
	public Shapelet getShapelet(String key) {
		return this.shapeletMap.get(key);
	}

	
	/**
	 * Adds a shapelet to the model
	 * 
	 * @param values
	 */
	public void addShapelet(String attributeName, String batchIdentifier, int startPosition, int length, List<Double> values) {
		// An existing shapelet with the same key is silently replaced, so size() does not grow.
		this.shapeletMap.put(Shapelet.getKey(attributeName, batchIdentifier, startPosition, length),
				new Shapelet(values, attributeName, batchIdentifier, startPosition, length));
	}


	/**
	 * Adds a shapelet to the model
	 * 
	 * @param shapelet
	 */
	public void addShapelet(Shapelet shapelet) {
		this.shapeletMap.put(shapelet.getKey(), shapelet);
	}


	
	/**
	 * Adds a shapelet to the model
	 * 
	 * @param arr
	 */
	public void addArray(String attributeName, String batchIdentifier, int startPosition, int length, double[] arr) {
		ArrayList<Double> listArray = new ArrayList<Double>(); 
		for (double value : arr) { 
			listArray.add(value); 
		}

		this.shapeletMap.put(Shapelet.getKey(attributeName, batchIdentifier, startPosition, length),
				new Shapelet(listArray, attributeName, batchIdentifier, startPosition, length));
	}

	
	/**
	 * Adds String of the shapelet candidates to the result
	 */
	@Override
	public String toResultString() {
		StringBuilder buidl = new StringBuilder();
		buidl.append("Shapelet Model. Number of candidates in the map: " + shapeletMap.size() + "\n");
		buidl.append("Lengthes of candidates: [");
		for (Shapelet shapelet : this.shapeletMap.values()) {
			int length = shapelet.getLength();
			// Every length is followed by ", ", so three candidates of lengths 3, 5, 2 print as
			// "[3, 5, 2, ]".
			buidl.append(length + ", ");
		}
		buidl.append("]");
		return buidl.toString()
			;
	}
}
