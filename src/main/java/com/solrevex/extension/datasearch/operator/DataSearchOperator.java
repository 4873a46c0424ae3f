package com.solrevex.extension.datasearch.operator;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.ProcessStateListener;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.datasearch.collection.DataSearchOperatorCollection;
import com.solrevex.extension.datasearch.exampleset.DataSearchExampleSet;
import com.solrevex.extension.datasearch.json.Correspondence;
import com.solrevex.extension.datasearch.json.JSONRelatedTablesRequest;
import com.solrevex.extension.datasearch.json.JSONRelatedTablesResponse;
import com.solrevex.extension.datasearch.json.JSONTableResponse;
import com.solrevex.extension.datasearch.json.MetaDataTable;
import com.solrevex.extension.datasearch.json.TableInformation;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionClient;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionConfigurable;
import com.solrevex.extension.datasearch.tableupload.RepositoryCollectionProvider;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SolreVex Operator that executes a webservice request to the DataSearch service
 */
public class DataSearchOperator extends Operator {

	public static final String ROLE_ADDITIONAL_ATTRIBUTE = "Extension_Attribute";

	public static final String ROLE_SUBJECTL_ATTRIBUTE = "Subject_Attribute";
	
	public final static String PARAMETER_ADDITIONAL_ATTRIBUTE = "additional attribute";
	
	public final static String PARAMETER_URL = "url";
	public final static String PARAMETER_MAX_NO_OF_TABLES = "max. number of tables";
	
	public final static String[] RANKING_POLICIES = {"coverage", "quality"};

	private DataSearchOperatorCollection tableCollection;

	private ProcessStateListener processStateListener;
	
	private InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private OutputPort exampleSetCollection = getOutputPorts().createPort("collection of data search example sets");
	private OutputPort exampleSetSchemaCorrespondences = getOutputPorts().createPort("schema level correspondences");
	private OutputPort exampleSetInstancesCorrespondences = getOutputPorts().createPort("instance level correspondences");
	
	/**
	 * Maximum length of tablename shown in the tree view of GUI
	 */
	public final static int MAX_LENGTH_OF_TABLE_NAME_IN_TREE = 30;
	
	private static final Logger LOGGER = LogService.getRoot();	
	
	public static final String PARAMETER_CONTROL = "apply manual refinements";
	public static final String PARAMETER_CONFIG = "data search connection";
    public static final String PARAMETER_REPOS = "repository";
	public static final String PARAMETER_SUBJECT_ID = "subject id";	

	/**
	 * Constructs the operator and assigns generation rules to its three output ports: the collection port gets the
	 * {@link DataSearchOperatorCollection} class, the two correspondence ports get the {@link ExampleSet} class.
	 * @param description operator description of data search operator
	 */
	public DataSearchOperator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(exampleSetCollection, DataSearchOperatorCollection.class);
		getTransformer().addGenerationRule(exampleSetSchemaCorrespondences, ExampleSet.class);
		getTransformer().addGenerationRule(exampleSetInstancesCorrespondences, ExampleSet.class);
	}

	@Override
	public List<ParameterType> getParameterTypes() {

        List<ParameterType> types = super.getParameterTypes();

        ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONFIG,
                I18N.getGUIMessage("operator.parameter.datasearch_connection.description"),
                "datasearch_instance");
		type.setOptional(false);
		types.add(type);
		
		type = new ParameterTypeSuggestion(PARAMETER_REPOS,
                I18N.getGUIMessage("operator.parameter.datasearch_search_repositories.description"),
                new RepositoryCollectionProvider());
		type.setOptional(false);
		types.add(type);	
		
		// The subject id is chosen from the attributes of the example set at the input port.
		type = new ParameterTypeAttribute(PARAMETER_SUBJECT_ID, 
				I18N.getGUIMessage("operator.parameter.datasearch_search_subject_id.description"), exampleSetInput, false, false);
		types.add(type);

        final ParameterTypeEnumeration additionalAttributesParameterTypeEnumeration = new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_ATTRIBUTE,
                "The additional attribute that you want to search for",
                new ParameterTypeString(PARAMETER_ADDITIONAL_ATTRIBUTE, "Attribute name", false),
                false);

        additionalAttributesParameterTypeEnumeration.setOptional(false);
        types.add(additionalAttributesParameterTypeEnumeration);
        
		// Bounds are 1 to 1,000,000 with a default of 100.
		types.add(new ParameterTypeInt(
				PARAMETER_MAX_NO_OF_TABLES,
				"The maximal number of tables that should be returned by the web service",
				1,
				1000000,
				100,
				true)
		);

		types.add(new ParameterTypeBoolean(PARAMETER_CONTROL, "Select to apply manual refinements on the output of the operator during process execution", false));

        return types;
	}
	
	/**
	 * This method is called, when the operation runs. Invokes other lower-level methods which communicate with DataSearch webservice.
	 */
	@Override
	public void doWork() throws OperatorException {

		// Take control of the process if the appropriate checkbox is checked.
		if (getParameterAsBoolean(PARAMETER_CONTROL)) {
            // With manual refinements on, the process pauses after this operator so its outputs
            // can be changed before later operators run.
            setBreakpoint(Operator.BREAKPOINT_AFTER, true);	
		}
		
		// The listener is replaced on every execution of this operator.
		if(processStateListener != null) {
			getProcess().removeProcessStateListener(processStateListener);
		}
		processStateListener = new ProcessStateListener() {

			@Override
			public void stopped(com.solrevex.Process process) {
	            if (getParameterAsBoolean(PARAMETER_CONTROL)) {

					// Clears the breakpoint set at the start of doWork, so a stopped process does
					// not keep pausing after this operator.
					setBreakpoint(Operator.BREAKPOINT_AFTER, false); //if the process stops, set the breakpoint to false, only on manual selection this might be true
				}
				try {
					// A failed save is only logged, and the stop handling goes on.
					getRoot().getProcess().save();
					SolreVexGUI.getMainFrame().processHasBeenSaved();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Problem saving process");
				}
			}

			@Override
			public void resumed(com.solrevex.Process process) {
				// no implementation required				
			}

			@Override
			public void paused(com.solrevex.Process process) {

				// no implementation required				
			}

			@Override
			public void started(com.solrevex.Process process) {

				// no implementation required				
			}
		};
		getProcess().addProcessStateListener(processStateListener);
		//start webservice REST call to search related table on the server
		String responseREST = getRelatedTableInformationREST();
		JSONRelatedTablesResponse responseObject = getJSONRelatedTablesResponse(responseREST);
		
		// A null response, a missing table list and an empty table list are treated alike and
		// raise the same error code as a failed /search call.
		if(responseObject == null || responseObject.getRelatedTables() == null || responseObject.getRelatedTables().size() < 1) {
			LOGGER.log(Level.SEVERE, " The /search operation for DataSearch webservice either timed-out or returned no results. Please try again later.");
			throw new UserError(this, "data_search.5001");
		}
		/**
		 * Present the correspondences at Schema Level as an example Set to the user for further refinements in output
		 */
		ExampleSet correspondencesSchemaLevel = createCorrespondencesAtSchemaLevel(responseObject);
		this.exampleSetSchemaCorrespondences.deliver(correspondencesSchemaLevel);
		/**
		 * Create a collection of relevant tables retrieved from DataSearch webservice
		 */
		DataSearchOperatorCollection dataSearchCollection = getRelevantTablesCollection(responseObject);
		/**
		 * Present the Target Schema as an example Set to the user for further refinements in output
		 */
		ExampleSet targetSchema = createTargetSchema(responseObject);
		
		dataSearchCollection.setTargetSchema(targetSchema);
		dataSearchCollection.setCorrespondencesSchemaLevel(correspondencesSchemaLevel);
	
		/**
		 * Present the correspondences at Instance Level as an example Set to the user for further refinements in output
		 */
		ExampleSet correspondencesInstanceLevel = createCorrespondencesAtInstanceLevel(responseObject);
		dataSearchCollection.setCorrespondencesInstanceLevel(correspondencesInstanceLevel);
		this.exampleSetInstancesCorrespondences.deliver(correspondencesInstanceLevel);
		
		/**
		 * Update the meta data information of the new relevant tables collection
		 */
		ExampleSet relevanceStrengthExampleSet = dataSearchCollection.createOrUpdateRelevanceStrength();
		dataSearchCollection.setRelevanceStrengthExampleSet(relevanceStrengthExampleSet);
				
		String[] extendedParameters = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ADDITIONAL_ATTRIBUTE));
		// Null and empty entries are skipped, so only named attributes reach the collection.
		for(String parameter: extendedParameters) {
			if(parameter != null && parameter.length() > 0) {
				dataSearchCollection.getListOfExtendedAttributes().add(parameter);
			}
		}
		
		exampleSetCollection.deliver(dataSearchCollection);
	}

	/**
	* Returns the {@link DataSearchConnectionClient} used by this operator to communicate with the configured data search server.
	*
	* @return the client
	* @throws UserError if the connection client retrieval was not successful
	*/
	public DataSearchConnectionClient getConnectionClient() throws UserError {
        try {
            final String dataSearchServiceName = getParameterAsString(PARAMETER_CONFIG);
            // The type id must match the one given to the configurable parameter in
            // getParameterTypes, or the lookup cannot resolve the selected connection.
            final DataSearchConnectionConfigurable configurable = (DataSearchConnectionConfigurable) ConfigurationManager.getInstance().lookup("datasearch_instance", dataSearchServiceName, getProcess().getRepositoryAccessor());
            return configurable.getDataSearchConnectionClient();
        } catch (ConfigurationException e) {
            // Only configuration lookup failures are turned into this user error.
            throw new UserError(this, e, "data_table_upload.102");
        }
	}

	/**
	* Return a collection of all relevant tables contained in the JSON response object
	*
	* @param responseObject which is the response of /search request to DataSearch service
	* @return a collection of relevant tables
	* @throws UserError
	*/
	private DataSearchOperatorCollection getRelevantTablesCollection(JSONRelatedTablesResponse responseObject) throws UserError {
        // Replaces the field on every run, and createCorrespondencesAtInstanceLevel reads it
        // afterwards.
        this.tableCollection = new DataSearchOperatorCollection();	
		List<TableInformation> tableInformationList = responseObject.getRelatedTables();

		for(TableInformation tableInfo: tableInformationList) {
	
			String tableName = tableInfo.getTableName();
			String responseTableREST = null;
			try {
				// A failed fetch is only logged. The null response then makes getJSONTableResponse
				// return null, and the table is skipped below, so one bad table does not stop the
				// rest.
				responseTableREST = fetchTableREST(tableName);
			} catch (UserError e) {
				LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
			}
			JSONTableResponse tableObject = getJSONTableResponse(responseTableREST);
			//if response object is null the table could not be retrieved or created
			if(tableObject == null) {
				LOGGER.log(Level.WARNING, "Table: " + tableName + " could not be retrieved or read.");
				continue;
			}
			tableObject.setTableName(tableName);
			DataSearchExampleSet table = createExampleSetFromTableResponse(tableObject);
			
			/**
			 * we need tablename for matching purpose with correspondences
			 */
			table.setUserData("table-name", tableName);
			//If table name shorter than maximum number of characters then show it completely
			int maxLengthOfNameToShow = tableName.length() > MAX_LENGTH_OF_TABLE_NAME_IN_TREE ? MAX_LENGTH_OF_TABLE_NAME_IN_TREE : tableName.length();
			table.setSource(tableName.substring(0, maxLengthOfNameToShow));
			if(tableInfo.getTableSchema2TargetSchema().entrySet().size() > 0) {
				table.setSchemaCorrespondending(true);
			}
			if(tableInfo.getInstancesCorrespondences2QueryTable().entrySet().size() > 0) {
				table.setInstanceCorrespondending(true);
			}
			// Both flags can only have been set by the two checks above, so this needs to run
			// after them.
			if(table.isInstanceCorrespondending() && table.isSchemaCorrespondending()) {
				table.setBothCorrespondending(true);
			}
			tableCollection.add(table);
			tableCollection.addTableStatistics(tableName, table.getMetaData().getCoverage(), table.getMetaData().getRatio(), table.getMetaData().getTrust(), 
					table.getMetaData().getEmptyValues(), table.getMetaData().getTableScore());

		}
	
		tableCollection.setSource("Data Search Collection");
		tableCollection.setProcess(getProcess());
		// Collection statistics are computed once, after every table and its per-table statistics
		// have been added.
		tableCollection.calculateCollectionStatistics();
		return tableCollection;
	}
	
	/**
	 * This method invokes the /fetch request on DataSearch webservice.
	 * @param tableName name of the table the /fetch request should be performed on
	 * @return the webservice response in JSON format as String (not yet an example set)
	 * @throws UserError
	 */
	private String fetchTableREST(String tableName) throws UserError{
		DataSearchConnectionClient connectionClient = getConnectionClient();
		String jsonInput = getRelatedTablesRequestAsJSON();
		String response = null;
		try {
			// The /fetch call sends the same request body as /search, plus the repository and the
			// table name. Any failure becomes data_search.5002.
			response = connectionClient.fetchTable(jsonInput, getParameterAsString(PARAMETER_REPOS), tableName);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
			throw new UserError(this, e, "data_search.5002");
		}
		return response;
	}
	
	/**
	 * This method invokes the /search request on DataSearch webservice
	 * @return The webservice response in JSON format as String (not yet an example set)
	 * @throws UserError
	 */
	private String getRelatedTableInformationREST() throws UserError {
		DataSearchConnectionClient connectionClient = getConnectionClient();
		String jsonInput = getRelatedTablesRequestAsJSON();
		String response = null;
		try {
			// Any failure of the /search call becomes data_search.5001, the same code used for an
			// empty result.
			response = connectionClient.searchTables(jsonInput, getParameterAsString(PARAMETER_REPOS));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
			throw new UserError(this, e, "data_search.5001");
		}
		return response;
	}
	
	/***
	 * Creates a 2nd level output that contains correspondences on the instance level
	 * @param responseObject
	 * @return
	 */
	private ExampleSet createCorrespondencesAtInstanceLevel(JSONRelatedTablesResponse responseObject) {
		// Reads this.tableCollection, so it must run after getRelevantTablesCollection. Tables
		// that failed to fetch are not in the collection, so their correspondences yield no rows.
		List<TableInformation> relatedTables = responseObject.getRelatedTables(); 
		
		List<Attribute> listOfAtts = new LinkedList<Attribute>();
		Attribute tableAtt = AttributeFactory.createAttribute("table", Ontology.NOMINAL);
		listOfAtts.add(tableAtt);
		Attribute instanceAtt = AttributeFactory.createAttribute("instance", Ontology.NOMINAL);
		listOfAtts.add(instanceAtt);
		Attribute contentAttribute = AttributeFactory.createAttribute("content", Ontology.STRING);
		listOfAtts.add(contentAttribute);
		Attribute targetSchemaAtt = AttributeFactory.createAttribute("instanceFromTargetSchema", Ontology.NOMINAL);
		listOfAtts.add(targetSchemaAtt);
		Attribute confidencesAtt = AttributeFactory.createAttribute("confidence", Ontology.REAL);
		listOfAtts.add(confidencesAtt);

		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAtts);
		for(TableInformation relatedTable : relatedTables) {
			
			String tableName = relatedTable.getTableName();
		
			for(Map.Entry<String, Correspondence> entry: relatedTable.getInstancesCorrespondences2QueryTable().entrySet()) {
				
				Correspondence curCorrespondence = entry.getValue();
				String instanceId = entry.getKey();	
				String instanceQueryTableId = curCorrespondence.getMatching();
				
				double[] doubleArray = new double[listOfAtts.size()];
				// Array positions 0 to 4 follow the order in which listOfAtts was filled above.
				doubleArray[0] = tableAtt.getMapping().mapString(tableName);
				doubleArray[1] = instanceAtt.getMapping().mapString(instanceId);
				
				String instanceMatchRowContent = "";
				for(Object currentObject: tableCollection.getObjects()) {
					DataSearchExampleSet currentTable = (DataSearchExampleSet) currentObject;
					// Matches on the "table-name" user data set when the table was fetched, which
					// holds the full name rather than the truncated source shown in the tree.
					String nameOfTableInCollection = currentTable.getUserData("table-name").toString();
					if(nameOfTableInCollection != null && nameOfTableInCollection.equals(tableName)) {
						// Instance ids from the service are 1-based row numbers of the fetched
						// table, so "3" selects example index 2. An id that is not an integer
						// throws NumberFormatException here.
						Example example = currentTable.getExample(Integer.parseInt(instanceId) - 1);
						Iterator<Attribute> attributesOfExample = example.getAttributes().allAttributes();
						
						if(attributesOfExample != null) {
							while(attributesOfExample.hasNext()) {
								Attribute attributeOfExample = attributesOfExample.next();
								instanceMatchRowContent = instanceMatchRowContent + attributeOfExample.getName() + "=" + example.getValueAsString(attributeOfExample)+ ",";
							}
						}
					}
				}
				// only rows whose matching instance was found in the collection are added
				if(instanceMatchRowContent.length() > 1) {
					// Drops the trailing comma left by the loop, e.g. "a=1,b=2," becomes
					// "a=1,b=2".
					instanceMatchRowContent = instanceMatchRowContent.substring(0, instanceMatchRowContent.length() -1);
					doubleArray[2] = contentAttribute.getMapping().mapString(instanceMatchRowContent);
					doubleArray[3] = targetSchemaAtt.getMapping().mapString(instanceQueryTableId);
					doubleArray[4] = curCorrespondence.getConfidence();
					exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));
				}
			}
		}
		return exampleSetBuilder.build();
	}
	
	/**
	 * Creates a 1st level output that contains schema-level correspondences
	 */
	private ExampleSet createCorrespondencesAtSchemaLevel(JSONRelatedTablesResponse responseObject) {
		List<TableInformation> relatedTables = responseObject.getRelatedTables(); 
		
		List<Attribute> listOfAtts = new LinkedList<Attribute>();
		Attribute tableAtt = AttributeFactory.createAttribute("table", Ontology.NOMINAL);
		listOfAtts.add(tableAtt);
		Attribute attributeAtt = AttributeFactory.createAttribute("attribute", Ontology.NOMINAL);
		listOfAtts.add(attributeAtt);
		Attribute targetSchemaAtt = AttributeFactory.createAttribute("targetSchema", Ontology.NOMINAL);
		listOfAtts.add(targetSchemaAtt);
		Attribute confidencesAtt = AttributeFactory.createAttribute("confidence", Ontology.REAL);
		listOfAtts.add(confidencesAtt);
		
		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAtts);
		for(TableInformation relatedTable : relatedTables) {
			String tableName = relatedTable.getTableName();
		
			for(Map.Entry<String, Correspondence> entry: relatedTable.getTableSchema2TargetSchema().entrySet()) {
				String attributeId = entry.getKey();	
				Correspondence curCorrespondence = entry.getValue();
				String targetSchemaId = curCorrespondence.getMatching();
				
				// One output row is written per schema correspondence, in the order the response
				// maps return them.
				double[] doubleArray = new double[listOfAtts.size()];
				doubleArray[0] = tableAtt.getMapping().mapString(tableName);
				doubleArray[1] = attributeAtt.getMapping().mapString(attributeId);
				doubleArray[2] = targetSchemaAtt.getMapping().mapString(targetSchemaId);
				doubleArray[3] = curCorrespondence.getConfidence();
				exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));

			}
		}
		return exampleSetBuilder.build();

	}
	
	/**
	 * Creates the example set representing one table
	 * @param responseObject /fetch response as JSON object
	 * @return a respective data search example set representign the related table
	 */
	private DataSearchExampleSet createExampleSetFromTableResponse(JSONTableResponse responseObject) {
		List<List<String>> relation = responseObject.getRelation();
		Map<String, String> dataTypes = responseObject.getDataTypes();
		MetaDataTable metaData = responseObject.getMetaData();
		List<Attribute> listOfAtts = new LinkedList<Attribute>();
		int attIndex = 0;
		boolean hasHeader = responseObject.isHasHeader();
		String headerRow = responseObject.getHeaderRowIndex();
		int headerRowIndex = 0;
		// The header index is read only when a header is declared, and it defaults to 0 otherwise.
		// Non-numeric text throws NumberFormatException.
		if(hasHeader && headerRow != null) {
			headerRowIndex = Integer.parseInt(headerRow);
		}
		
		boolean hasSubjectColumn = responseObject.isHasKeyColumn();
		String subjectColumn = responseObject.getKeyColumnIndex();
		String subjectName = null;
		
		for (List<String> attribute : relation) {
			// relation is column-major: each inner list is one column and the index is the row, so
			// the cell at headerRowIndex is the column's name and the key into dataTypes.
			String name = attribute.get(headerRowIndex);		
			// "numeric" maps to NUMERICAL, "date" to DATE_TIME, and any other or missing type (a
			// column without a header cell has none) to NOMINAL.
			int dataType = "numeric".equals(dataTypes.get(name)) ? Ontology.NUMERICAL : "date".equals(dataTypes.get(name)) ? Ontology.DATE_TIME : Ontology.NOMINAL;
			
			// Unnamed columns get generated names from their 1-based position, e.g. the third
			// column becomes "att3".
			if(!hasHeader || name == null || name.isEmpty()) {
				Attribute tableAtt = AttributeFactory.createAttribute("att" + (attIndex+1), dataType);
				//keep the subject column pointing to the generated attribute name
				if(hasSubjectColumn && String.valueOf(attIndex).equals(subjectColumn)) {
					subjectName = "att" + (attIndex+1);
				}
				listOfAtts.add(tableAtt);
			}else {
				Attribute tableAtt = AttributeFactory.createAttribute(name, dataType);
				if(hasSubjectColumn && String.valueOf(attIndex).equals(subjectColumn)) {
					subjectName = name;
				}
				listOfAtts.add(tableAtt);
			}	
			attIndex++;
		}
		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAtts);
		// Rows up to and including the header row are skipped. For example, header row 0 and
		// columns of 5 cells give data rows 1 to 4; without a header every row is data. All
		// columns are assumed as long as the first.
		for (int i = hasHeader ? headerRowIndex+1 : 0; i < relation.get(0).size(); i++) {
			double[] doubleArray = new double[listOfAtts.size()];
			attIndex = 0;
			for (List<String> attribute : relation) {
				String name = attribute.get(headerRowIndex);
				double value = Double.NaN;
				if ("numeric".equals(dataTypes.get(name))) {
					// Parses with US conventions, so "1,234.5" becomes 1234.5. NumberFormat.parse
					// reads only a leading number ("12abc" gives 12), and text that does not start
					// with a number leaves the value NaN, i.e. missing.
					NumberFormat format = NumberFormat.getInstance(Locale.US);
					Number number = null;
					try {
						number = format.parse(attribute.get(i));
						value = number != null ? number.doubleValue() : Double.NaN;
					} catch (ParseException e) {
						LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
					}catch (Exception e) {
						LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
					}
				} else if("date".equals(dataTypes.get(name))) {
					// The value stored is epoch milliseconds. Text that Date(String) cannot parse
					// leaves the value NaN, i.e. missing.
					try {
						Date date = new Date(attribute.get(i));
						value = date.getTime();
					} catch (IllegalArgumentException e) {
						LOGGER.log(Level.WARNING, "Error: " + e.getMessage());
					}
				}else {
					// attIndex walks relation in the same order that listOfAtts was filled, so the
					// nominal value is mapped in its own column's mapping.
					value = listOfAtts.get(attIndex).getMapping().mapString(attribute.get(i));
				}
				doubleArray[attIndex] = value;
				attIndex++;
			}
			exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));

		}
		
		// Only the example table of the built set is reused, and the new set starts with an empty
		// map of special roles.
		DataSearchExampleSet exampleSet = new DataSearchExampleSet(exampleSetBuilder.build().getExampleTable(), new HashMap<String, String>());
		exampleSet.setMetaData(metaData);
		if(hasSubjectColumn) {
			// The subject is looked up by attribute name. If no attribute has that name, the set
			// is returned without a subject role.
			Attribute subject = subjectName != null ? exampleSet.getAttributes().get(subjectName) : null;
			
			if(subject != null) {
				exampleSet.getAttributes().setSpecialAttribute(subject, ROLE_SUBJECTL_ATTRIBUTE);
			}
		}

		return exampleSet;
	}

	/**
	 *
	 * Integrates the target schema received from DataSearch webservice with the locally available query table. Adds the
	 * additional attributes to the query table and restores all original names of the other attributes.
	 * @param responseObject {@link JSONTableResponse} which contains all important and required JSON response object  information from the REST service
	 * @return the query table of data set extended for the retrieved target schema
	 */
	private ExampleSet createTargetSchema(JSONRelatedTablesResponse responseObject) throws UserError {
		List<String> targetSchemaAttributeNames = responseObject.getTargetSchema();/*list of ALL target schema attributes  */
		Map<String, String> targetSchemaDataTypes = responseObject.getDataTypes();
		Map<String, String> queryTable2TargetSchema = responseObject.getQueryTable2TargetSchema();
		Map<String, String> extensionAttributes2TargetSchema = responseObject.getExtensionAttributes2TargetSchema();

		// Runs after the /search request was built in doWork, so that request carried the original
		// attribute names. From here on, the input set from the port is changed in place.
		ExampleSet queryTableFromInputPort = this.exampleSetInput.getDataOrNull(ExampleSet.class);
		Attributes attributes = queryTableFromInputPort.getAttributes();
		for(Attribute attribute :attributes){ // replace attribute names of query table with name from target schema
			// Renames each query attribute to its target-schema name. An attribute missing from
			// the map keeps its original name.
			String targetName = queryTable2TargetSchema.get(attribute.getName());
			if(targetName != null) {
				attribute.setName(targetName);
			}
		}

		String subjectId = getParameterAsString(PARAMETER_SUBJECT_ID);
		// This lookup runs after the renaming above, so it uses the subject's target-schema name
		// when one is mapped.
		if(subjectId != null){
			String subjectName = queryTable2TargetSchema.get(subjectId);
			attributes.setSpecialAttribute(attributes.get(subjectName != null ? subjectName : subjectId), ROLE_SUBJECTL_ATTRIBUTE);
		}

		// add extension attributes to query table
		List<String> extensionAttributes = new LinkedList<String>();
		for(Map.Entry<String, String> extensionAttribute : extensionAttributes2TargetSchema.entrySet()){
			// indexOf gives -1 when the target schema does not list the extension attribute.
			int indexOfNewAttribute = targetSchemaAttributeNames.indexOf(extensionAttribute.getValue());
			String newDataType = targetSchemaDataTypes.get(extensionAttribute.getValue());
			String newName = extensionAttribute.getValue();
			int valueType = newDataType.equals("numeric") ? Ontology.NUMERICAL : newDataType.equals("date") ? Ontology.DATE_TIME : Ontology.NOMINAL;

			Attribute newAttribute = AttributeFactory.createAttribute(newName, valueType);
			newAttribute.setTableIndex(indexOfNewAttribute);
			queryTableFromInputPort.getExampleTable().addAttribute(newAttribute);
			attributes.setSpecialAttribute(newAttribute, ROLE_ADDITIONAL_ATTRIBUTE);
			extensionAttributes.add(newName);
			// The new column has no values yet, so every existing row is set to missing: NaN for
			// numeric, a null string for the other types.
			for(Example example : queryTableFromInputPort){
				if(valueType == Ontology.NUMERICAL){
					double nan = Double.NaN;
					example.setValue(newAttribute, nan);
				}else{
					String missing = null;
					example.setValue(newAttribute, missing);
				}
			}

		}
		// The names of all added extension attributes are kept under "extension-attributes" and
		// are empty when the response lists none.
		queryTableFromInputPort.setUserData("extension-attributes", extensionAttributes);

		return queryTableFromInputPort;
	}
	
	/**
	 * Creates a JSON string from the table descriptions to be send through REST
	 * @return
	 * @throws UserError if the input query table is not present
	 */
	private String getRelatedTablesRequestAsJSON() throws UserError{
		ObjectMapper mapper = new ObjectMapper();
		// With this feature disabled Jackson does not force access to non-public members, so only
		// public fields and accessors are serialized.
		mapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
		
		JSONRelatedTablesRequest request = new JSONRelatedTablesRequest();
		ExampleSet input = this.exampleSetInput.getDataOrNull(ExampleSet.class);
        if (input == null) {
            throw new UserError(this, "The provided query table is empty or invalid");
        }
		// The request is given the materialized set rather than the set read from the port.
		input = MaterializeDataInMemory.materializeExampleSet(input, 0);
		request.setQueryTable(input);
		String subjectIdAttribute = getParameterAsString(PARAMETER_SUBJECT_ID);
		// A subject id and at least one additional attribute are both required. A missing one
		// raises data_search.5005 naming that parameter.
		if(subjectIdAttribute != null) {
			Attribute attribute = input.getAttributes().get(subjectIdAttribute);
			int keyColumnIndex = attribute.getTableIndex();
			
			// The key column is sent as the decimal string of the subject attribute's table index.
			request.setKeyColumnIndex(keyColumnIndex +"");
			String[] macroNames = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ADDITIONAL_ATTRIBUTE));
			if(macroNames.length == 0) {
				throw new UserError(this, "data_search.5005", PARAMETER_ADDITIONAL_ATTRIBUTE);
			}
			request.addExtensionAttribute(macroNames);
		}else {
			throw new UserError(this, "data_search.5005", PARAMETER_SUBJECT_ID);
		}
		
		int maxNoOfTables = getParameterAsInt(PARAMETER_MAX_NO_OF_TABLES);
		request.setMaximalNumberOfTables(maxNoOfTables);
	
		String relatedTablesJSON;
		try {
			relatedTablesJSON = mapper.writeValueAsString(request);
		} catch (JsonProcessingException e) {
			// A serialization failure yields a null request body instead of an exception.
			relatedTablesJSON = null;
		}
		return relatedTablesJSON;
	}
	
	
	/***
	 * Creates a JSON response object based on the server RESTful response in JSON format (string based)
	 * @param json webservice response of /search operation as String
	 * @return
	 */
	private JSONRelatedTablesResponse getJSONRelatedTablesResponse(String json) {
		ObjectMapper objectMapper = new ObjectMapper();
		JSONRelatedTablesResponse mapping = null;
		try {
			// A null response string yields null without parsing, which doWork turns into a user
			// error.
			if(json == null) {
				return null;
			}
			mapping = objectMapper.readValue(json, JSONRelatedTablesResponse.class);
		} catch (JsonParseException e) {
			LOGGER.log(Level.WARNING, "String could not be parsed to object: " + e.getMessage());
		} catch (JsonMappingException e) {
			LOGGER.log(Level.WARNING, "JSON mapping failed: " + e.getMessage());
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "IOException: " + e.getMessage());
		}
		return mapping;
	}

	/***
	 * Creates a JSON response object based on the server RESTful response in JSON format (string based)
	 * @param json
	 * @return
	 */
	private JSONTableResponse getJSONTableResponse(String json)  {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);

		JSONTableResponse mapping = null;
		try {
			if(json != null) {
				mapping =  objectMapper.readValue(json, JSONTableResponse.class);
			}else {
				LOGGER.log(Level.WARNING, "The response message from webservice was null " );
			}
			
		} catch (JsonParseException e) {
			LOGGER.log(Level.WARNING, "String could not be parsed to object: " + e.getMessage());
		} catch (JsonMappingException e) {
			LOGGER.log(Level.WARNING, "JSON mapping failed: " + e.getMessage());
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "IOException: " + e.getMessage());
		}
		return mapping;
	}

	
	/**
	 * These replace whatever is currently on the matching output port with refined results.
	 */
	public void deliverProcessedExampleSetCollection(DataSearchOperatorCollection tableCollection) {
		this.exampleSetCollection.deliver(tableCollection);
	}
	
	
	public void deliverProcessedSchemaCorrespondences(ExampleSet updatedSchemaCorrrespondencesExampleSet) {
		this.exampleSetSchemaCorrespondences.deliver(updatedSchemaCorrrespondencesExampleSet);
	}

	public void deliverProcessedInstanceCorrespondences(ExampleSet updatedInstanceCorrrespondencesExampleSet) {
		this.exampleSetInstancesCorrespondences.deliver(updatedInstanceCorrrespondencesExampleSet);
	}
}
