package com.solrevex.extension.shapelet.ioobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data container of a shapelet
 */
public class Shapelet implements Serializable {

	private static final long serialVersionUID = -7194442958810152356L;
	private List<Double> values;
	private String attributeName;
	private String batchIdentifier;
	private int startPosition;
	private int length;
	private String key;


	/**
	 * basic constructor
	 * @param values
	 * @param attributeName
	 * @param batchIdentifier
	 * @param startPosition
	 * @param length
	 */
	public Shapelet(List<Double> values, String attributeName, String batchIdentifier, int startPosition, int length) {
		this.values = values;
		this.attributeName = attributeName;
		this.batchIdentifier = batchIdentifier;
		this.startPosition = startPosition;
		this.length = length;
		// The key is built once here. Only the values can be replaced later, so the key stays in
		// step with its fields.
		this.key = getKey(attributeName, batchIdentifier, startPosition, length);
	}

	
	/**
	 * creates the shapelet key consisting of the batch identifier, the attribute, the start position and the length
	 * @param attributeName Attribute the shapelet is referring to
	 * @param batchIdentifier Identifier of the batch the shapelet is referring to
	 * @param startPosition
	 * @param length
	 * @return the key
	 */
	public static String getKey(String attributeName, String batchIdentifier, int startPosition, int length) {
		return "Shapelet(ID: " + batchIdentifier + " Attribute: " + attributeName + " StartPosition: " + startPosition
				+ " Length: " + length + ")";
	}

	
	/**
	 * returns the key of this shapelet
	 * @return the key
	 */
	public String getKey(){
		return key;
	}

	
	/**
	 * @return the values
	 */
	public List<Double> getValues() {
		// This is the stored list itself, so changes made through it show in the shapelet.
		return values;
	}

	
	/**
	 * @param values
	 */
	public void setValues(List<Double> values) {
		this.values = values;
	}

	
	public String getAttributeName(){
		return this.attributeName;
	}

	public int getLength(){
		return this.length;
	}
	
	public int getStartPosition(){
		return this.startPosition;
	}
	
	
	/**
	 * Creates a copy with its own list of values
	 * @return the copy
	 */
	public Shapelet copy(){
		// Strings are immutable and the key is rebuilt from the same fields, so only the value
		// list needs a new instance.
		return new Shapelet(new ArrayList<Double>(this.getValues()), this.attributeName, this.batchIdentifier, this.startPosition, this.length);
	}
}
