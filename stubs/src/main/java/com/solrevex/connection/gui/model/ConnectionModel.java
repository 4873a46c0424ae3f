// Stand-in for the SolreVex Studio core: the editable state of a connection in the connection dialog.
package com.solrevex.connection.gui.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryLocation;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.beans.property.StringProperty;

public class ConnectionModel {

	private final String name;
	private final String type;
	private final RepositoryLocation location;
	private final boolean editable;
	private final Repository repository;
	private final List<ConnectionParameterGroupModel> groups = new CopyOnWriteArrayList<>();
	private final List<ValueProviderModel> valueProviders = new CopyOnWriteArrayList<>();
	private final List<Path> libraryFiles = new CopyOnWriteArrayList<>();
	private final ObservableList<Path> otherFiles = FXCollections.observableArrayList();
	private final Map<String, StringProperty> transientProperties = new ConcurrentHashMap<>();

	public ConnectionModel(ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		this.name = connection.getConfiguration().getName();
		this.type = connection.getConfiguration().getType();
		this.location = location;
		this.editable = editable;
		this.repository = connection.getRepository();
		connection.getConfiguration().getGroupMap().forEach((group, parameters) -> {
			ConnectionParameterGroupModel groupModel = getOrCreateParameterGroup(group);
			parameters.forEach(groupModel::addOrSetParameter);
		});
		connection.getConfiguration().getValueProviders().forEach(vp -> valueProviders.add(ValueProviderModel.of(vp)));
		libraryFiles.addAll(connection.getLibraryFiles());
		otherFiles.addAll(connection.getOtherFiles());
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public RepositoryLocation getLocation() {
		return location;
	}

	public boolean isEditable() {
		return editable;
	}

	public List<ConnectionParameterGroupModel> getParameterGroups() {
		return List.copyOf(groups);
	}

	public ConnectionParameterGroupModel getParameterGroup(String group) {
		return groups.stream().filter(g -> g.getName().equals(group)).findFirst().orElse(null);
	}

	public synchronized ConnectionParameterGroupModel getOrCreateParameterGroup(String group) {
		ConnectionParameterGroupModel model = getParameterGroup(group);
		if (model == null) {
			model = new ConnectionParameterGroupModel(type, group);
			groups.add(model);
		}
		return model;
	}

	public ConnectionParameterModel getParameter(String group, String parameter) {
		ConnectionParameterGroupModel model = getParameterGroup(group);
		return model == null ? null : model.getParameter(parameter);
	}

	/** Sets the value of a parameter of the group, or adds it (and the group). */
	public void addOrSetParameter(String group, String parameter, String value, boolean encrypted, String injectorName, boolean enabled) {
		getOrCreateParameterGroup(group).addOrSetParameter(parameter, value, encrypted, injectorName, enabled);
	}

	public void removeParameter(String group, String parameter) {
		ConnectionParameterGroupModel model = getParameterGroup(group);
		if (model != null) {
			model.removeParameter(parameter);
		}
	}

	public List<ValueProviderModel> valueProvidersProperty() {
		return valueProviders;
	}

	public List<Path> getLibraryFiles() {
		return List.copyOf(libraryFiles);
	}

	public void setLibraryFiles(List<Path> files) {
		libraryFiles.clear();
		libraryFiles.addAll(files);
	}

	/** The connection's other files, as edited. */
	public ObservableList<Path> getOtherFiles() {
		return otherFiles;
	}

	/** A value of the dialog that is not stored with the connection. */
	public StringProperty getOrCreateTransientProperty(String key, String defaultValue) {
		return transientProperties.computeIfAbsent(key, k -> new SimpleStringProperty(defaultValue));
	}

	/** The connection as currently edited. */
	public ConnectionInformation asConnectionInformation() {
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(name, type);
		for (ConnectionParameterGroupModel group : groups) {
			builder.withKeys(group.getName(), new ArrayList<ConfigurationParameter>(group.getParameters()));
		}
		builder.withValueProviders(new ArrayList<ValueProvider>(valueProviders));
		return new ConnectionInformationBuilder(builder.build()).withLibraryFiles(getLibraryFiles())
				.withOtherFiles(List.copyOf(otherFiles)).inRepository(repository).build();
	}
}
