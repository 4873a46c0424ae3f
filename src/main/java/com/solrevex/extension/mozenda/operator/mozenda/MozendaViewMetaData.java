/*
 * Holds a view's ID, its collection ID, name and description, all set once in the constructor.
 * toString returns the name, so printing a view shows the name rather than the ID.
 */
package com.solrevex.extension.mozenda.operator.mozenda;

public class MozendaViewMetaData {

	private String ID;
	private String collectionID;
	private String name;
	private String description;

	public MozendaViewMetaData(String ID, String collectionID, String name, String description) {
		this.ID = ID;
		this.collectionID = collectionID;
		this.name = name;
		this.description = description;
	}

	/**
	 * @return the iD
	 */
	public String getID() {
		return ID;
	}

	/**
	 * @return the collectionID
	 */
	public String getCollectionID() {
		return collectionID;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
