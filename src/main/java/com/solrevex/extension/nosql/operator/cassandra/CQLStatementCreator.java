package com.solrevex.extension.nosql.operator.cassandra;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.exceptions.InvalidTypeException;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileInputPortHandler;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Creates CQL statements by analyzing ports and parameters.
 *
 */
public class CQLStatementCreator {

	public static final String PARAMETER_QUERY_METHOD = "define_query";
	public static final String QUERY_QUERY = "query";
	public static final String QUERY_FILE = "query file";
	public static final String QUERY_TABLE = "query table";

	/**
	 * Supported types.
	 */
	protected enum CQLType {VARCHAR, INTEGER, REAL, LONG;
	/**
	 * Returns names in declaration order. They become category options and are parsed back with
	 * CQLType.valueOf, so renaming a constant breaks saved parameters.
	 */
	public static String[] toStringArray() {
		CQLType[] values = CQLType.values();
		String[] strings = new String[values.length];
		int i = 0;
		for (CQLType type : values) {
			strings[i++] = type.toString();
		}
		return strings;
	}}

	/**
	 * TEXT_INPUT_INDEX, FILE_INPUT_INDEX and TABLE_NAME_INDEX are positions in READ_QUERY_METHODS.
	 * QUERY_METHODS must stay its prefix so text and file keep indices 0 and 1 in both lists.
	 */
	private static final String[] QUERY_METHODS = new String[]{QUERY_QUERY, QUERY_FILE};
    private static final String[] READ_QUERY_METHODS = new String[]{QUERY_QUERY, QUERY_FILE, QUERY_TABLE};

	public static final int TEXT_INPUT_INDEX = 0;
	public static final int FILE_INPUT_INDEX = 1;
	public static final int TABLE_NAME_INDEX = 2;

	public static final String PARAMETER_CQL_QUERY = "query";
	public static final String PARAMETER_QUERY_FILE = "query_file";
	public static final String PARAMETER_TABLE_SELECTION = "table";
	public static final String PARAMETER_PREPARE_STATEMENT = "prepare_statement";
	public static final String PARAMETER_PREPARED_VALUES = "parameters";
	public static final String PARAMETER_PREPARED_VALUE = "prepared_value";
	private static final String SELECT = "select";

	private final FileInputPortHandler filePortHandler;
	private final InputPort fileInputPort;
	private final OutputPort fileOutputPort;
	private final com.solrevex.operator.Operator operator;
	private final boolean readOnly;

	public CQLStatementCreator(com.solrevex.operator.Operator op, boolean readOnly) {
		operator = op;
		this.readOnly = readOnly;
		// Creates the file ports on the owning operator and passes the file through unchanged.
		fileInputPort = op.getInputPorts().createPort("file");
		fileOutputPort = op.getOutputPorts().createPort("file");
		filePortHandler = new FileInputPortHandler(op, fileInputPort, PARAMETER_QUERY_FILE);
		op.getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
	}

	/**
	 * Returns the unprepared statement
	 *
	 * @return the statement
	 * @throws OperatorException
	 */
	public Statement getUnpreparedStatement() throws OperatorException {
		String cqlQuery;
		switch (operator.getParameter(PARAMETER_QUERY_METHOD)) {
			case QUERY_QUERY:
				// Trimmed so leading whitespace does not defeat the select check below.
				cqlQuery = operator.getParameterAsString(PARAMETER_CQL_QUERY).trim();
				break;
			case QUERY_FILE:
				File cqlFile = filePortHandler.getSelectedFile();
				StringBuilder cqlBuilder = new StringBuilder();
				// Lines are joined with a line break, so tokens stay apart and line comments end
				// at their line.
				try (BufferedReader reader = Files.newBufferedReader(cqlFile.toPath(), Charset.forName("UTF8"))) {
					String line = null;
					while ((line = reader.readLine()) != null) {
						cqlBuilder.append(line).append('\n');
					}
				} catch (IOException ioe) {
					throw new UserError(operator, 302, new Object[]{cqlFile.getPath(), ioe.getLocalizedMessage()});
				}
				cqlQuery = cqlBuilder.toString();
				break;
			case QUERY_TABLE:
				String tableName = operator.getParameter(PARAMETER_TABLE_SELECTION);
				// Table mode returns a builder statement directly and skips the select check.
				return QueryBuilder.select().from(tableName);
			default:
                throw new IllegalArgumentException("Unknown query method: " + operator.getParameter(PARAMETER_QUERY_METHOD));
        }
		// Lowercasing with Locale.US avoids locale-specific case rules; in read-only mode only
		// statements beginning with "select" pass.
		if (readOnly && !cqlQuery.toLowerCase(Locale.US).startsWith(SELECT)) {
			throw new UserError(operator, "cassandra.only_select_allowed");
		}
		return new SimpleStatement(cqlQuery);
	}

	/**
	 * Returns the statement, prepared if prepare statement is checked
	 *
	 * @return the statement
	 * @throws OperatorException
	 */
	private Statement getStatement(CassandraClient client) throws OperatorException {
		Statement statement = getUnpreparedStatement();
		// Prepares only when the flag is set and true; otherwise the statement runs as is.
		if (operator.isParameterSet(PARAMETER_PREPARE_STATEMENT) && operator.getParameterAsBoolean(PARAMETER_PREPARE_STATEMENT)) {
			// Both SimpleStatement and the builder select are RegularStatement instances, so the
			// cast holds for every query method.
			statement = prepareStatement(client, (RegularStatement) statement);
		}
		return statement;
	}

	/**
	 * Executes the statement on the Cassandra connection.
	 * If a File input port is defined it will be delivered as well.
	 *
	 * @return the result of the statement
	 * @throws OperatorException
	 */
	public ResultSet executeStatement(CassandraClient client) throws OperatorException {
		return executeStatement(client, true);
	}

	/**
	 * Executes the statement on the Cassandra connection.
	 *
	 * @param deliverFileInput if {@code true} the file port will be delivered if available
	 * @return the result of the statement
	 * @throws OperatorException
	 */
	public ResultSet executeStatement(CassandraClient client, boolean deliverFileInput) throws OperatorException {
		if (deliverFileInput) {
			// Delivered before the statement runs; an unconnected port passes on null.
			fileOutputPort.deliver(fileInputPort.getDataOrNull(FileObject.class));
		}
		return client.execute(getStatement(client));
	}

	/**
	 * Prepares the statement and binds the configured parameters.
	 *
	 * @param client    the client
	 * @param statement to prepare
	 * @return the bound statement
	 * @throws UserError if preparing fails due to type or number of arguments
	 */
	private Statement prepareStatement(CassandraClient client, RegularStatement statement) throws UserError {
		PreparedStatement preparedStatement = client.createPreparedStatment(statement);
		// Each entry is a (type, value) tuple, and values bind by position in list order.
		String[] parameters = ParameterTypeEnumeration.transformString2Enumeration(operator.getParameterAsString(PARAMETER_PREPARED_VALUES));
		Object[] bindParameters = new Object[parameters.length];
		int index = 0;
		for (String parameter : parameters) {
			String[] argDescription = ParameterTypeTupel.transformString2Tupel(parameter);
			// valueOf throws IllegalArgumentException for a type name that is not a CQLType
			// constant.
			CQLType cqlType = CQLType.valueOf(argDescription[0]);
			String replacementValue = argDescription[1];
			switch (cqlType) {
				case VARCHAR:
					bindParameters[index] = replacementValue;
					break;
				case INTEGER:
					try {
						// A value such as "12a" for INTEGER is reported as a UserError naming the
						// value and the type.
						bindParameters[index] = Integer.parseInt(replacementValue);
					} catch (NumberFormatException e) {
						throw new UserError(operator, "cassandra.wrong_cql_type", replacementValue, cqlType);
					}
					break;
				case LONG:
					try {
						bindParameters[index] = Long.parseLong(replacementValue);
					} catch (NumberFormatException e) {
						throw new UserError(operator, "cassandra.wrong_cql_type", replacementValue, cqlType);
					}
					break;
				case REAL:
					try {
						bindParameters[index] = Double.parseDouble(replacementValue);
					} catch (NumberFormatException e) {
						throw new UserError(operator, "cassandra.wrong_cql_type", replacementValue, cqlType);
					}
					break;
				default:
					throw new IllegalArgumentException("Unknown CQL type: " + cqlType);
			}
			index++;
		}
		// Binding errors become user errors. An IllegalArgumentException is reported as a
		// parameter count problem and an InvalidTypeException as a type mismatch.
		try {
			return preparedStatement.bind(bindParameters);
		} catch (IllegalArgumentException e) {
			throw new UserError(operator, "cassandra.too_many_prepared_parameters", e.getLocalizedMessage());
		} catch (InvalidTypeException e) {
			throw new UserError(operator, "cassandra.invalid_prepared_parameter_type", e.getLocalizedMessage());
		}
	}

	/**
	 * Returns the parameter types needed by this object.
	 *
	 * @return the parameter types
	 */
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = new LinkedList<>();

		// text input condition
		EqualTypeCondition textInputSelectedCondition = new EqualTypeCondition(operator, PARAMETER_QUERY_METHOD,
				READ_QUERY_METHODS, true, TEXT_INPUT_INDEX);

		// file input condition
		EqualTypeCondition fileInputSelectedCondition = new EqualTypeCondition(operator, PARAMETER_QUERY_METHOD,
				READ_QUERY_METHODS, true, FILE_INPUT_INDEX);

		// table condition
		EqualTypeCondition tableSelectedCondition = new EqualTypeCondition(operator, PARAMETER_QUERY_METHOD,
				READ_QUERY_METHODS, true, TABLE_NAME_INDEX);

		// file input or text input condition
		OrParameterCondition textOrFileCondition = new OrParameterCondition(operator, false, textInputSelectedCondition,
				fileInputSelectedCondition);

		// Write operators offer only text and file queries; table reads exist only when readOnly
		// is set.
		String[] queryMethods = QUERY_METHODS;
		if(readOnly){
			queryMethods = READ_QUERY_METHODS;
		}
		ParameterType queryType = new ParameterTypeCategory(PARAMETER_QUERY_METHOD, "Choose whether to query via text input or CQL file", queryMethods, 0);
		queryType.setExpert(false);
		parameterTypes.add(queryType);

		// query from text parameter
		ParameterTypeText cqlQueryParameter = new ParameterTypeText(PARAMETER_CQL_QUERY,
				"CQL query that should be used to query Cassandra", TextType.SQL, true);
		cqlQueryParameter.registerDependencyCondition(textInputSelectedCondition);
		cqlQueryParameter.setExpert(false);
		parameterTypes.add(cqlQueryParameter);

		// file parameter
		ParameterType fileParameter = FileInputPortHandler.makeFileParameterType(operator,
				PARAMETER_QUERY_FILE, "Name of the file to read CQL statement from.", () -> fileInputPort, new String[]{"cql"});
		fileParameter.registerDependencyCondition(fileInputSelectedCondition);
		parameterTypes.add(fileParameter);

		// table parameter
		ParameterTypeSuggestion keyspaceTable = new ParameterTypeSuggestion(PARAMETER_TABLE_SELECTION, "Cassandra table to read.", new TableSuggestionProvider());
		keyspaceTable.registerDependencyCondition(tableSelectedCondition);
		parameterTypes.add(keyspaceTable);

		// prepared statement
		ParameterTypeBoolean prepareParameter = new ParameterTypeBoolean(PARAMETER_PREPARE_STATEMENT,
				"If checked the statement will be a prepared statement.", false);
		prepareParameter.setExpert(false);
		// Preparing applies only to text and file queries, not to table mode.
		prepareParameter.registerDependencyCondition(textOrFileCondition);
		parameterTypes.add(prepareParameter);

		// parameters for prepared statement
		ParameterType preparationParametersType = new ParameterTypeTupel(
				"parameter", "Parameter to insert when statement is prepared",
				new ParameterType[]{
						new ParameterTypeCategory("type", "CQL type to use for insertion.", CQLType.toStringArray(), 0),
						new ParameterTypeString("parameter", "Parameter")});
		ParameterTypeEnumeration preparationParameters = new ParameterTypeEnumeration(PARAMETER_PREPARED_VALUES, "",
				preparationParametersType, true);
		preparationParameters.setExpert(false);
		// The value list appears only when prepare_statement is checked and a text or file query
		// is selected.
		preparationParameters.registerDependencyCondition(new BooleanParameterCondition(operator,
				PARAMETER_PREPARE_STATEMENT, true, true));
		preparationParameters.registerDependencyCondition(textOrFileCondition);
		parameterTypes.add(preparationParameters);

		return parameterTypes;
	}

	/**
	 * Evaluates the meta data.
	 *
	 * @param client            the Cassandra client
	 * @param evaluateCQLQueries if {@code true} actual execution of the statement takes place to retrieve metadata
	 * @return the metadata
	 * @throws OperatorException
	 */
	public MetaData getMetaData(CassandraClient client, boolean evaluateCQLQueries) throws OperatorException {
		switch (operator.getParameterAsString(PARAMETER_QUERY_METHOD)) {
			case QUERY_TABLE:
				String tableName = operator.getParameterAsString(PARAMETER_TABLE_SELECTION);
				Collection<TableMetadata> tableMetadata = client.getTableMetadata();
				for (TableMetadata tmd : tableMetadata) {
					// Table names are compared case-insensitively and the first match wins.
					if (tmd.getName().equalsIgnoreCase(tableName)) {
						ExampleSetMetaData metaData = new ExampleSetMetaData();
						for (ColumnMetadata cmd : tmd.getColumns()) {
							metaData.addAttribute(getAttributeMD(cmd.getName(), cmd.getType()));
						}
						return metaData;
					}
				}
				throw new UserError(null, "cassandra.missing_table", tableName);
			case QUERY_FILE:
				// With a connected port but no file parameter, the file is only known at run time.
				// Empty meta-data is returned instead of running the query.
				if (!filePortHandler.isFileSpecified() && fileInputPort.isConnected()) {
					// file input is not specified but port is connected -> no meta-data
					return new ExampleSetMetaData();
				}
				// explicit fall through
			case QUERY_QUERY:
				// Only when evaluateCQLQueries is true is the statement run against the server to
				// read column types.
				if (evaluateCQLQueries) {
					// Passing false keeps meta-data evaluation from delivering the file port.
					ResultSet result = executeStatement(client, false);
					ExampleSetMetaData metaData = new ExampleSetMetaData();
					for (ColumnDefinitions.Definition cmd : result.getColumnDefinitions()) {
						metaData.addAttribute(getAttributeMD(cmd.getName(), cmd.getType()));
					}
					return metaData;
				} else {
					return new ExampleSetMetaData();
				}
			default:
				// null is no meta-data - empty is not null
				return null;

		}
	}

	/**
	 * Creates a known attribute meta-data with given name and type
	 *
	 * @param name the name of the attribute
	 * @param type the Cassandra type
	 * @return the meta-data
	 */
	private AttributeMetaData getAttributeMD(String name, DataType type) {
		return new AttributeMetaData(name, CassandraClient.mapCQLTypeToValueType(type));
	}

	/**
	 * Escapes name to allow non-lowercase names.
	 * This is important for table and keyspace names.
	 * @param name the name
	 * @return the name with surrounding quotation marks
	 */
	public static String escapeName(String name) {
		// Quoted identifiers keep their case in CQL. The name is trimmed first, so " MyTable "
		// becomes MyTable in double quotes.
		return "\"" + name.trim() + "\"";
	}


}
