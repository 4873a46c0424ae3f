// Stand-in for the SolreVex Studio core: the editable state of one value provider parameter.
package com.solrevex.connection.gui.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ValueProviderParameterModel {

	private final String name;
	private final StringProperty value = new SimpleStringProperty();

	public ValueProviderParameterModel(String name, String value) {
		this.name = name;
		this.value.set(value);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value.get();
	}

	public StringProperty valueProperty() {
		return value;
	}
}
