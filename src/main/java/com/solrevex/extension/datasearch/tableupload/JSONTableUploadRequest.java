/*
 * Carries a table title, a key column index and the table data as column-major string lists, all
 * exposed through bean getters.
 */
package com.solrevex.extension.datasearch.tableupload;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

import java.util.LinkedList;
import java.util.List;

public class JSONTableUploadRequest {

	private List<List<String>> relation;

	private String keyColumnIndex;
	private String title;

	/**
	 * Builds one list per attribute, holding the name first and then that attribute's value in
	 * each example. A numeric age with 31 and 40 plus a nominal city with Paris and Rome gives
	 * [[age, 31.0, 40.0], [city, Paris, Rome]]. An attribute that is none of nominal, date-time or
	 * numerical keeps only its name.
	 */
	public void setRelation(ExampleSet relation) {
		List<List<String>> relationList = new LinkedList<List<String>>();

		for (Attribute attribute : relation.getAttributes()) {
			List<String> attributeList = new LinkedList<String>();
			attributeList.add(attribute.getName());
			for (Example example : relation) {
				if (attribute.isNominal()) {
					attributeList.add(example.getNominalValue(attribute));
				} else if (attribute.isDateTime()) {
					attributeList.add(example.getDateValue(attribute).toString());
				} else if (attribute.isNumerical()) {
					attributeList.add(example.getNumericalValue(attribute) + "");
				}
			}
			relationList.add(attributeList);
		}
		this.relation = relationList;
	}

	public String getKeyColumnIndex() {
		return keyColumnIndex;
	}

	public void setKeyColumnIndex(String keyColumnIndex) {
		this.keyColumnIndex = keyColumnIndex;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<List<String>> getRelation() {
		return relation;
	}

}
