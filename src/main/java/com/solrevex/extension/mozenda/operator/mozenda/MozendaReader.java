/*
 * Reads the items of one Mozenda view into an example set, using a connection chosen through
 * either the newer connection parameters or the older configurable one. The collection and view
 * parameters are combo boxes whose suggestions and display names come from the connection's cached
 * collection metadata, so the chosen collection determines which views are offered.
 * createExampleSet fetches the view's items, optionally a single page, makes one nominal attribute
 * per distinct field name, fills one row per item, marks an ItemID column as id and passes the
 * result through GuessValueTypes.
 */
package com.solrevex.extension.mozenda.operator.mozenda;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.mozenda.PluginInitMozenda;
import com.solrevex.extension.mozenda.parameter.ParameterTypeUpdatableCombo;
import com.solrevex.extension.mozenda.parameter.UpdatableComboProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.preprocessing.GuessValueTypes;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang.ArrayUtils;
import org.xml.sax.SAXException;

public class MozendaReader extends AbstractExampleSource implements ConnectionSelectionProvider {
	static {
		// Runs once when the class is loaded, before any reader instance is created.
		PluginInitMozenda.verifyInstallation();
	}

	private static final String PARAMETER_CONNECTION="connection";
	private static final String PARAMETER_COLLECTION="collection";
	private static final String PARAMETER_VIEW="view";
	private static final String PARAMETER_PAGE="page number";
	private static final String PARAMETER_PAGE_COUNT="page item count";

	/**
	 * Kept across runs and rebuilt only when the connection's key differs from the one it was
	 * created with.
	 */
	private MozendaClient client = null;
	private ConnectionInformationSelector connectionInformationSelector;

	public MozendaReader(OperatorDescription description) {
		super(description);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));

	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return connectionInformationSelector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		this.connectionInformationSelector = selector;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// ArrayUtils.add returns the array typed as Object[], so the cast is needed to return the
		// appended version list.
		return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}

	/**
	 * Creates an {@link ExampleSet} from the items retrieved from Mozenda. The attributes are formed from the attribute
	 * columns that are extracted and placed in order of their first occurrence in the retrieved {@link MozendaItem}s.
	 */
	@Override
	public ExampleSet createExampleSet() throws OperatorException {
		MozendaConnection connection = null;
		try {
			// A configuration problem is reported as a UserError; other errors from getAdapter
			// propagate unchanged.
			connection = (MozendaConnection) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, MozendaConnectionConfigurator.TYPE_ID);
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "mozenda.configuration_read");
		}

		String apiKey = connection.getAPIKey();
		// Only the view ID is sent; the collection parameter is used by the combo boxes, not by
		// the fetch.
		String viewID = getParameterAsString(PARAMETER_VIEW);

		// Update client if it is not set or the API key changed
		if (client == null || !client.getAPIKey().equals(apiKey)) {
			client = new MozendaClient(apiKey);
		}

		List<MozendaItem> viewItems = null;
		try {
			// An unset page number or page item count is passed as -1; set values are limited to
			// the ranges declared in getParameterTypes.
			viewItems = client.getViewItems(viewID,
					isParameterSet(PARAMETER_PAGE) ? getParameterAsInt(PARAMETER_PAGE) : -1,
					isParameterSet(PARAMETER_PAGE_COUNT) ? getParameterAsInt(PARAMETER_PAGE_COUNT) : -1);
		} catch (IOException | SAXException e) {
			throw new UserError(this, e, "mozenda.connection_failed");
		} catch (MozendaException e) {
			throw new UserError(this, e, "mozenda.retrieve_data_failed");
		}

		if (viewItems == null) {
			// A null item list yields a null result rather than an empty example set.
			return null;
		}

		// the list of examples.
		List<double[]> dataList = new LinkedList<>();

		// Create attributes
		List<Attribute> attributes = new LinkedList<>();
		List<String> createdAttNames = new LinkedList<>();

		// First pass collects field names in order of first appearance and skips null keys; items
		// with fields {A, B} and {B, C} give attributes A, B, C.
		for (MozendaItem item : viewItems) {
			for (Map.Entry<String, String> field : item.getData().entrySet()) {
				// create attribute if it can not be found
				if (field.getKey() != null && !createdAttNames.contains(field.getKey())) {
					Attribute newAttr = AttributeFactory.createAttribute(field.getKey(), Ontology.NOMINAL);
					attributes.add(newAttr);
					createdAttNames.add(field.getKey());
				}
			}
		}
		// Each value goes to its field's attribute; a field an item lacks is missing.
		for (MozendaItem item : viewItems) {
			// createdAttNames and attributes are appended together, so a name's index in one is
			// its attribute's index in the other.
			double[] data = new double[attributes.size()];
			// Prefilled with NaN so a field an item lacks stays missing; the second item above
			// becomes [NaN, B value, C value].
			Arrays.fill(data, Double.NaN);
			for (Map.Entry<String, String> field : item.getData().entrySet()) {
				int indexOfAtt = createdAttNames.indexOf(field.getKey());
				if (indexOfAtt != -1) {
					// mapString adds the string to the nominal attribute's mapping if needed and
					// returns its index, which is stored as the cell value.
					data[indexOfAtt] = attributes.get(indexOfAtt).getMapping().mapString(field.getValue());
				}
			}
			dataList.add(data);
		}

		// Build example sets
		ExampleSetBuilder builder = ExampleSets.from(attributes).withExpectedSize(dataList.size());
		for (double[] data : dataList) {
			builder.addRow(data);
		}

		// Set id role if available
		int idIdx = createdAttNames.indexOf("ItemID");
		// The id role is set only when at least one item had an ItemID field.
		if (idIdx != -1) {
			builder.withRole(attributes.get(idIdx), "id");
		}

		// Guess value types
		GuessValueTypes guessValueTypes = new GuessValueTypes(getOperatorDescription());
		// The built set, whose columns are all nominal at this point, is passed through
		// GuessValueTypes so column types are guessed from the values.
		return guessValueTypes.apply(builder.build());
	}

	/**
	 * Returns null instead of throwing and logs the reason, because the combo providers below call
	 * it from the parameter UI.
	 */
	private MozendaConnection getConnection() {
		MozendaConnection connection = null;
		try {
			connection = (MozendaConnection) ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, MozendaConnectionConfigurator.TYPE_ID);
		} catch (ConfigurationException e) {
			LogService.getRoot().log(Level.WARNING, "Misconfigured connection: " + e, e);
		} catch (UndefinedParameterError e) {
			LogService.getRoot().log(Level.WARNING, "Undefined parameter: " + e, e);
		} catch (UserError e) {
			LogService.getRoot().log(Level.WARNING, e.toString(), e);
		}
		return connection;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();

		ParameterTypeConfigurable oldConnection = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.mozenda.connection.message"), MozendaConnectionConfigurator.TYPE_ID);
		// Adds the connection parameters from the handler, built around the older configurable
		// parameter.
		types.addAll(ConnectionAdapterHandler.getConnectionParameters(this, MozendaConnectionConfigurator.TYPE_ID, oldConnection));

		ParameterType type = new ParameterTypeUpdatableCombo(PARAMETER_COLLECTION, "The ID of the collection.", new UpdatableComboProvider() {
			@Override
			public List<String> getSuggestedItems() {
				MozendaConnection connection = getConnection();
				if (connection != null) {
					// May block while the connection loads its collections for the first time.
					List<MozendaCollectionMetaData> collections = connection.getCollections();
					List<String> result = new ArrayList<>(collections.size());
					for (MozendaCollectionMetaData coll : collections) {
						result.add(coll.getID());
					}
					return result;
				} else {
					return new ArrayList<>();
				}
			}

			@Override
			public String getDisplayValue(String value) {
				MozendaConnection connection = getConnection();
				if (connection != null) {
					MozendaCollectionMetaData coll = connection.getCollectionByID(value);
					if(coll != null && coll.getID().equals(value)){
						return coll.getName();
					} else if (coll == null && value != null && !value.equals("")) {
						return null;
					}
				}
				return value;
			}

			@Override
			public void refresh(ProgressListener progressListener) {
				MozendaConnection connection = getConnection();
				if (connection != null) {
					// onlyIfNotLoaded is true, so a refresh fetches only when no list has been
					// loaded yet.
					connection.update(progressListener, true);
				}
			}

			@Override
			public boolean isLoaded() {
				MozendaConnection connection = getConnection();
				if (connection != null) {
					return connection.isLoaded();
				}
				return false;
			}
		});
		types.add(type);

		type = new ParameterTypeUpdatableCombo(PARAMETER_VIEW, "The ID of the view.", new UpdatableComboProvider() {
			@Override
			public List<String> getSuggestedItems() {
				MozendaConnection connection = getConnection();
				if (connection != null) {
					MozendaCollectionMetaData collection = null;
					try {
						// Views come from the currently selected collection in the connection's
						// cache; no load is triggered here.
						collection = connection.getCollectionByID(getParameterAsString(PARAMETER_COLLECTION));
						if (collection != null) {
							List<MozendaViewMetaData> views = collection.getViews();
							List<String> result = new ArrayList<>(views.size());
							for (MozendaViewMetaData view : views) {
								result.add(view.getID());
							}
							return result;
						}
					} catch (UndefinedParameterError e) {
						// With no collection selected the view list stays empty.
						LogService.getRoot().log(Level.FINE, "Undefined parameter: " + e, e);
					}

				}
				return new ArrayList<>();
			}

			@Override
			public String getDisplayValue(String value) {
				MozendaConnection connection = getConnection();
				if (connection != null) {
					MozendaCollectionMetaData collection = null;
					try {
						collection = connection.getCollectionByID(getParameterAsString(PARAMETER_COLLECTION));
					} catch (UndefinedParameterError e) {
						LogService.getRoot().log(Level.FINE, "Undefined parameter: " + e, e);
					}
					MozendaViewMetaData view = null;
					if (collection != null) {
						view = collection.getViewByID(value);
						if(view != null && view.getID().equals(value)) {
							return view.getName();
						}
					}
					// A non-empty view ID shows as null when either the collection or the view
					// cannot be found.
					if (((collection == null) || (view == null)) && value != null && !value.equals("")) {
						return null;
					}
				}
				return value;
			}

			@Override
			public void refresh(ProgressListener progressListener) {
				MozendaConnection connection = getConnection();
				if (connection != null) {
					// Refreshing the view combo reloads the whole collection list, since views are
					// read from the collection metadata.
					connection.update(progressListener, true);
				}
			}

			@Override
			public boolean isLoaded() {
				MozendaConnection connection = getConnection();
				if (connection != null) {
					return connection.isLoaded();
				}
				return false;
			}
		});
		types.add(type);

		// Page numbers start at 1; when unset, createExampleSet passes -1.
		type = new ParameterTypeInt(PARAMETER_PAGE, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.mozenda.page.message"), 1, Integer.MAX_VALUE, true);
		types.add(type);

		// Between 1 and 1000 items per page; when unset, createExampleSet passes -1.
		type = new ParameterTypeInt(PARAMETER_PAGE_COUNT, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.mozenda.page_count.message"), 1, 1000, true);
		types.add(type);

		// The parent's parameters are appended after the Mozenda-specific ones.
		types.addAll(super.getParameterTypes());
		return types;
	}
}
