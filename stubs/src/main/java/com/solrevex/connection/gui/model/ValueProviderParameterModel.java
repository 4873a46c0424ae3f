// Stand-in for the SolreVex Studio core: the editable state of one value provider parameter.
package com.solrevex.connection.gui.model;

import com.solrevex.connection.valueprovider.ValueProviderParameter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ValueProviderParameterModel implements ValueProviderParameter {

	private final String name;
	private final boolean encrypted;
	private final StringProperty value = new SimpleStringProperty();
	private final BooleanProperty enabled = new SimpleBooleanProperty(true);

	public ValueProviderParameterModel(String name, String value) {
		this(name, value, false);
	}

	public ValueProviderParameterModel(String name, String value, boolean encrypted) {
		this.name = name;
		this.encrypted = encrypted;
		this.value.set(value);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value.get();
	}

	@Override
	public void setValue(String value) {
		this.value.set(value);
	}

	public StringProperty valueProperty() {
		return value;
	}

	@Override
	public boolean isEncrypted() {
		return encrypted;
	}

	@Override
	public boolean isEnabled() {
		return enabled.get();
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled.set(enabled);
	}

	public BooleanProperty enabledProperty() {
		return enabled;
	}
}
