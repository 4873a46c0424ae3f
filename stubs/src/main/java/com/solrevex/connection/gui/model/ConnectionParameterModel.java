// Stand-in for the SolreVex Studio core: the editable state of one connection value in the connection dialog.
package com.solrevex.connection.gui.model;

import com.solrevex.connection.configuration.ConfigurationParameter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ConnectionParameterModel implements ConfigurationParameter {

	private final String type;
	private final String groupName;
	private final String name;
	private boolean encrypted;
	private final StringProperty value = new SimpleStringProperty();
	private final StringProperty injectorName = new SimpleStringProperty();
	private final BooleanProperty enabled = new SimpleBooleanProperty(true);

	ConnectionParameterModel(String type, String groupName, String name, String value, boolean encrypted,
			String injectorName, boolean enabled) {
		this.type = type;
		this.groupName = groupName;
		this.name = name;
		this.encrypted = encrypted;
		this.value.set(value);
		this.injectorName.set(injectorName);
		this.enabled.set(enabled);
	}

	/** The connection type this value belongs to. */
	public String getType() {
		return type;
	}

	public String getGroupName() {
		return groupName;
	}

	@Override
	public String getName() {
		return name;
	}

	public StringProperty valueProperty() {
		return value;
	}

	@Override
	public String getValue() {
		return value.get();
	}

	public void setValue(String value) {
		this.value.set(value);
	}

	/** Whether the value is kept encrypted (and shown masked). */
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	@Override
	public boolean isEncrypted() {
		return encrypted;
	}

	public BooleanProperty enabledProperty() {
		return enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled.get();
	}

	public void setEnabled(boolean enabled) {
		this.enabled.set(enabled);
	}

	public StringProperty injectorNameProperty() {
		return injectorName;
	}

	@Override
	public String getInjectorName() {
		return injectorName.get();
	}

	public void setInjectorName(String injectorName) {
		this.injectorName.set(injectorName);
	}

	private boolean editable = true;

	/** Whether the value may be changed in the dialog (false where the connection is shown read-only). */
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
