/*
 * Reads the items of one Mozenda view into an example set. createExampleSet looks up the selected
 * connection, fetches the view items with its API key and optional paging, and turns every field
 * name into a nominal attribute in first-seen order. It then pads each row to the final column
 * count, gives the ItemID column the ID role and runs value-type guessing. The collection and view
 * parameters are combos whose providers read the connection's cached collections. The view list
 * depends on the collection currently chosen.
 */
package com.solrevex.extension.mozenda.operator.mozenda;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.mozenda.PluginInitMozenda;
import com.solrevex.extension.mozenda.parameter.ParameterTypeUpdatableCombo;
import com.solrevex.extension.mozenda.parameter.UpdatableComboProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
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
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.xml.sax.SAXException;

public class MozendaReader extends AbstractExampleSource {

	private static final String PARAMETER_CONNECTION = "connection";
	private static final String PARAMETER_COLLECTION = "collection";
	private static final String PARAMETER_VIEW = "view";
	private static final String PARAMETER_PAGE = "page number";
	private static final String PARAMETER_PAGE_COUNT = "page item count";
	/**
	 * Kept between executions and replaced only when the connection's key changes.
	 */
	private MozendaClient client = null;

	static {
		// Runs once, when the class is first initialized.
		PluginInitMozenda.verifyInstallation();
	}

	public MozendaReader(OperatorDescription description) {
		super(description);
	}

	public ExampleSet createExampleSet() throws OperatorException {
		MozendaConnection connection = null;
		try {
			// A failed lookup becomes a user error. The literal type id equals
			// MozendaConnectionConfigurator.TYPE_ID.
			connection = (MozendaConnection) ConfigurationManager.getInstance().lookup("cloud-mozenda",
					getParameterAsString(PARAMETER_CONNECTION), getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "mozenda.configuration_read");
		}
		String apiKey = connection.getAPIKey();

		String viewID = getParameterAsString(PARAMETER_VIEW);
		if (this.client == null || !this.client.getAPIKey().equals(apiKey))
			this.client = new MozendaClient(apiKey);
		List<MozendaItem> viewItems = null;
		try {
			// An unset page or page-size parameter is passed as -1.
			viewItems = client.getViewItems(viewID,
					isParameterSet(PARAMETER_PAGE) ? getParameterAsInt(PARAMETER_PAGE) : -1,
					isParameterSet(PARAMETER_PAGE_COUNT) ? getParameterAsInt(PARAMETER_PAGE_COUNT) : -1);
		} catch (IOException|SAXException e) {
			// Transport and XML failures map to a connection error. A MozendaException maps to a
			// retrieve-data error.
			throw new UserError(this, e, "mozenda.connection_failed");
		} catch (MozendaException e) {
			throw new UserError(this, e, "mozenda.retrieve_data_failed");
		}
		// A null item list yields no example set at all.
		if (viewItems == null) {
			return null;
		}
		List<double[]> dataList = new LinkedList<double[]>();
		List<Attribute> attributes = new LinkedList<Attribute>();
		// Runs parallel to attributes: a name's index here is its attribute's column index.
		List<String> createdAttNames = new LinkedList<String>();
		for (MozendaItem item : viewItems) {
			// Sized by the columns known before this item plus its field count, which leaves room
			// for every new column. For example, item 1 with fields A,B,C gets length 3. Item 2
			// with A,B,D gets length 6, and D lands in column 3.
			double data[] = new double[createdAttNames.size() + item.getData().size()];
			// Columns an item doesn't have stay NaN, meaning missing.
			Arrays.fill(data, Double.NaN);
			for (Map.Entry<String, String> field : item.getData().entrySet()) {
				// Null field names are never added, so their indexOf below gives -1 and they are
				// dropped.
				if (field.getKey() != null && !createdAttNames.contains(field.getKey())) {
					Attribute newAttr = AttributeFactory.createAttribute(field.getKey(), Ontology.NOMINAL);
					attributes.add(newAttr);
					createdAttNames.add(field.getKey());
				}
				int indexOfAtt = createdAttNames.indexOf(field.getKey());
				if (indexOfAtt != -1) {
					// Stores the value's index in the attribute's nominal mapping as a double.
					data[indexOfAtt] = attributes.get(indexOfAtt).getMapping().mapString(field.getValue());
				}
			}
			dataList.add(data);
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes).withExpectedSize(dataList.size());
		for (double[] data : dataList) {
			// Earlier rows are shorter than the final column count. In the example above, item 1's
			// length-3 row is copied into a length-4 row whose column 3 stays NaN.
			double[] row = new double[attributes.size()];
			Arrays.fill(row, Double.NaN);
			System.arraycopy(data, 0, row, 0, Math.min(data.length, row.length));
			builder.addRow(row);
		}
		// Only a field named exactly ItemID gets the ID role.
		int idIdx = createdAttNames.indexOf(MozendaItem.ITEM_ID_NAME);
		if (idIdx!=-1) {
			builder.withRole(attributes.get(idIdx), Attributes.ID_NAME);
		}

		// Every column is built as nominal, and this step decides the final value types.
		GuessValueTypes guessValueTypes = new GuessValueTypes(getOperatorDescription());
		ExampleSet exampleSet = guessValueTypes.apply(builder.build());
		return exampleSet;
	}

	/**
	 * Get the selected connection
	 * 
	 * @return the MozendaConnection obtained from the selected PARAMETER_CONNECTION
	 */
	private MozendaConnection getConnection() {
		// Logs errors and returns null instead of throwing, so the combo providers below can treat
		// any failure as "no connection".
		MozendaConnection connection = null;
		try {
			connection = (MozendaConnection) ConfigurationManager.getInstance().lookup("cloud-mozenda",
					getParameterAsString(PARAMETER_CONNECTION), getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			LogService.getRoot().log(Level.WARNING, "Misconfigured connection: " + e, e);
		} catch (UndefinedParameterError e) {
			LogService.getRoot().log(Level.WARNING, "Undefined parameter: " + e, e);
		}
		return connection;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<ParameterType>();
		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION,
				I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.mozenda.connection.message"),
				MozendaConnectionConfigurator.TYPE_ID);
		type.setOptional(false);
		type.setExpert(false);
		types.add(type);

		// Suggestions are collection IDs, and the display value maps an ID to its name.
		type = new ParameterTypeUpdatableCombo(PARAMETER_COLLECTION, "The ID of the collection.",
				new UpdatableComboProvider() {

					@Override
					public List<String> getSuggestedItems() {
						MozendaConnection connection = null;
						connection = getConnection();
						if (connection != null) {
							List<MozendaCollectionMetaData> collections = connection.getCollections();
							java.util.List<String> result = new ArrayList<String>(collections.size());
							for (MozendaCollectionMetaData coll : collections) {
								result.add(coll.getID());
							}
							return result;
						} else {
							return new ArrayList<String>();
						}

					}

					@Override
					public void refresh(ProgressListener progressListener) {
						MozendaConnection connection = null;
						connection = getConnection();
						if (connection != null) {
							// Loads only if the connection was never loaded, so refreshing here
							// does not force a new fetch.
							connection.update(progressListener, true);
						}
					}

					@Override
					public String getDisplayValue(String value) {
						MozendaConnection connection = null;
						connection = getConnection();
						String displayString = null;
						if (connection != null) {
							// An ID found in the cache shows its name. A non-empty ID that isn't
							// found returns null. A null or empty value is returned as given.
							MozendaCollectionMetaData coll = connection.getCollectionByID(value);
							if (coll != null && coll.getID().equals(value)) {
								displayString = coll.getName();
								return displayString;
							} else if (coll == null && value != null && !value.equals("")) {
								return null;
							} else {
								return value;
							} 
						} else {
							return value;
						}
					}

					@Override
					public boolean isLoaded() {
						MozendaConnection connection = null;
						connection = getConnection();
						if (connection != null) {
							return connection.isLoaded();
						} else {
							return false;
						}
					}
				});
		types.add(type);

		type = new ParameterTypeUpdatableCombo(PARAMETER_VIEW, "The ID of the view.", new UpdatableComboProvider() {

			@Override
			public List<String> getSuggestedItems() {
				MozendaConnection connection = null;
				connection = getConnection();
				if (connection != null) {
					MozendaCollectionMetaData collection = null;
					try {
						// An unset collection is logged at FINE and yields an empty list, just
						// like an unknown collection.
						collection = connection.getCollectionByID(getParameterAsString(PARAMETER_COLLECTION));
					
					
						if (collection != null) {
							List<MozendaViewMetaData> views = collection.getViews();
							java.util.List<String> result = new ArrayList<String>(views.size());
							for (MozendaViewMetaData view : views) {
								result.add(view.getID());
							}
							return result;
						} 
					} catch (UndefinedParameterError e) {
						LogService.getRoot().log(Level.FINE, "Undefined parameter: " + e, e);
					}
				} 
				return new ArrayList<String>();

			}

			@Override
			public void refresh(ProgressListener progressListener) {
				MozendaConnection connection = null;
				connection = getConnection();
				if (connection != null) {
					connection.update(progressListener, true);
				}

			}

			@Override
			public String getDisplayValue(String value) {
				MozendaConnection connection = null;
				connection = getConnection();
				if (connection != null) {
					MozendaCollectionMetaData collection = null;
					try {
						collection = connection.getCollectionByID(getParameterAsString(PARAMETER_COLLECTION));
					} catch (UndefinedParameterError e) {
						LogService.getRoot().log(Level.FINE, "Undefined parameter: " + e, e);
					}
					MozendaViewMetaData view = null;
					if (collection != null) {
						// An unknown collection leaves view null. The rule below then returns null
						// for any non-empty value.
						view = collection.getViewByID(value);
						if (view != null && view.getID().equals(value)) {
							String displayString = view.getName();
							return displayString;
						}
					}
					if ((collection == null || view == null) && value != null && !value.equals("")) {
						return null;
					} else {
						return value;
					} 
				} else {
					return value;
				}
			}

			@Override
			public boolean isLoaded() {
				MozendaConnection connection = null;
				connection = getConnection();
				if (connection != null) {
					return connection.isLoaded();
				} else {
					return false;
				}
			}
		});
		types.add(type);
		
		// Page numbers start at 1, and page size ranges from 1 to 1000. Both are optional, which
		// is why createExampleSet checks isParameterSet.
		types.add(new ParameterTypeInt(PARAMETER_PAGE, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.mozenda.page.message"), 1, Integer.MAX_VALUE, true));
		types.add(new ParameterTypeInt(PARAMETER_PAGE_COUNT, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.mozenda.page_count.message"), 1, 1000, true));

		// The superclass's parameters follow the Mozenda ones.
		types.addAll(super.getParameterTypes());
		return types;
	}
}
