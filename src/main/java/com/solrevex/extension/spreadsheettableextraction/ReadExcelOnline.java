/*
 * Reads a block of cells from an Excel workbook in OneDrive or SharePoint through the Microsoft
 * Graph REST API and delivers it as an example set. doWork reads and trims the parameters and
 * turns a pasted redirect URL into a bare token. For OneDrive it lists the children of the file's
 * folder to find the item id by name, then requests the worksheet range with that id; for
 * SharePoint it requests the range directly from the site and item ids. The JSON reply is mapped
 * with Jackson to ExcelData, turned row by row into nominal attributes, and then given guessed
 * value types.
 */
package com.solrevex.extension.spreadsheettableextraction;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.tools.json.ExcelData;
import com.solrevex.extension.tools.json.ItemListGraphReponse;
import com.solrevex.extension.tools.json.SharepointEntry;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.GuessValueTypes;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;
import com.solrevex.tools.WebServiceTools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.solrevex.tools.ParameterService;
import java.util.Objects;

/**
 * This operator retrieves an EXCEL file from OneDrive or SharePoint using the Graph REST API.
 * Requests are authenticated with a bearer token.
 */

public class ReadExcelOnline extends Operator {

	/** activate LOGGER */
	private static Logger LOGGER;

	static {
		LOGGER = LogService.getRoot();
	}

	/**
	 * Set by the OneDrive lookup in doWork, which resets it to null first; fetchREST reads this
	 * field to pick the private-account message on a 404.
	 */
	private String fileId;

	/** output port delivering the example set */
	private OutputPort exampleSetOutput;
	private static final String PARAMETER_TOKEN_TEXT = "Auth Token";
	private static final String PARAMETER_PATH_TEXT = "File Path";
	/**
	 * 5 * 60 * 1000 = 300000 ms, used both as the connect timeout and as the read timeout.
	 */
	private static final int SERVER_CONNECT_READ_TIMEOUT = 5 * 60 * 1000; // 5 minutes
	private static final String PARAMETER_SHEET_TEXT = "Sheet Name";    // used sheet name
	private static final String PARAMETER_RANGE_TEXT = "Cell Range";    // used cell area

	private static final String PARAMETER_SHAREPOINT_ITEM = "SharePoint File ID"; // the sharepoint item id (if sharepoint is set)
	private static final String PARAMETER_SHAREPOINT_SITE = "SharePoint Site ID"; // the sharepoint site id (if sharepoint is set)
	private static final String PARAMETER_USE_SHAREPOINT = "Read from SharePoint";

	/**
	 * When checked, the first row is read as data and columns are named "Attribute 1", "Attribute
	 * 2" and so on.
	 */
	private static final String PARAMETER_NO_COLUMN_NAMES = "No column names given";


	/**
	 * constructor
	 * @param description
	 */
	public ReadExcelOnline(OperatorDescription description){
		super(description);
		fileId = null;
		// Receives the finished example set at the end of doWork.
		this.exampleSetOutput = getOutputPorts().createPort("example set");
	}


	/**
	 * work method
	 * @throws OperatorException
	 */
	@Override
	public void doWork() throws OperatorException {
		//get the parameters from GUI
		String path = getAndCheckParameter(PARAMETER_PATH_TEXT, null, "Couldn't extract filename, because no path containing a filename was given.");
		// getAndCheckParameter trims the value and returns null when it is empty, so a missing
		// token is passed on as null.
		String token = getAndCheckParameter(PARAMETER_TOKEN_TEXT, null, "Authentication token is missing");
		// A blank range becomes null, which later selects the sheet's usedRange instead of an
		// explicit address.
		String range = getAndCheckParameter(PARAMETER_RANGE_TEXT, null, "Trying to estimate used range in the Excel document.");
		// Falls back to "Sheet1" when the field is empty.
		String sheetName = getAndCheckParameter(PARAMETER_SHEET_TEXT, "Sheet1", "Name of the sheet within the Excel document is missing. Trying standard sheet name 'Sheet1'.");
		// The message is null, so nothing is logged when the SharePoint ids are blank.
		String sharepointSite = getAndCheckParameter(PARAMETER_SHAREPOINT_SITE, null, null);
		String sharepointItem = getAndCheckParameter(PARAMETER_SHAREPOINT_ITEM, null, null);
		boolean  readSharepoint = getParameterAsBoolean(PARAMETER_USE_SHAREPOINT);
		boolean noColumnNames = getParameterAsBoolean(PARAMETER_NO_COLUMN_NAMES);

		// Stays null if the request fails with an IOException; getJSONExcelContent then returns
		// null and doWork throws.
		String receivedPayload = null;

		/*
		 * This handles both cases: If the user takes the url of the redirect and inserts it as token
		 * as well as if he only takes the token out of the URL.
		 */
		if (token!=null && token.contains("://")) {
			// For example "...nativeclient?access_token=abc&token_type=Bearer" becomes "abc".
			token = getTokenFromURL(token);
		}

		/*
		 * get the filename of JSON excel data file
		 */
		String fileName;
		// The name after the last slash is what the listing entries are compared with, e.g.
		// "Reports/Q1/data.xlsx" gives "data.xlsx".
		if (path != null && !path.isEmpty()){
			if (path.contains("/")){
				fileName = path.substring(path.lastIndexOf("/")+1, path.length());
			}
			else{
				fileName = path;
			}
		}
		else{
			// With a null name no entry's name can equal it, so no id is found.
			fileName = null;
			LOGGER.info("Couldn't extract filename, because no path containing a filename was given.");
		}

		// serving the REST request to retrieve contents of Excel file
		if (readSharepoint ==false) {
			// First request: lists the folder that holds the file; fetchREST strips the file name
			// from the path itself.
			String initialResponseString = fetchREST(path, token, true, null, null);
			// Null when the reply was null or could not be mapped, in which case the search is
			// skipped and fileId stays null.
			ItemListGraphReponse initialListGraphReponse = getJSONItemList(initialResponseString);

			boolean found = false;
			fileId = null;
			// list iteration for finding file id
			if (initialListGraphReponse != null) {
				// The first entry whose name equals fileName exactly (case-sensitive) supplies the
				// id; the flag ends the loop on the next pass.
				for (SharepointEntry e : initialListGraphReponse.getValue()) {
					if (found) {
						break;
					} else {
						if (e.getName().equals(fileName)) {
							found = true;
							fileId = e.getId();
						}
					}
				}
			}
			LOGGER.log(Level.FINEST, "Found the id: " + fileId);

			// Second request: the found id is used as a path segment under me/drive/items to read
			// the sheet range.
			receivedPayload = fetchREST(fileId, token, false, sheetName, range);
		} else {


			LOGGER.fine("Trying to load file from Sharepoint");
			// No listing step here: the site and item ids address the file directly.
			receivedPayload = fetchRestFromSharepoint(sharepointSite, sharepointItem, sheetName, range, token);
		}

		LOGGER.log(Level.FINEST, "Payload: " + receivedPayload);

		// Both branches meet here, so any failure to get or map the payload surfaces as this
		// single exception.
		ExcelData excelContent = getJSONExcelContent(receivedPayload);
		if (excelContent == null) {
			throw new OperatorException("Could not read the Excel data from the Microsoft Server.");
		}

		LOGGER.log(Level.FINEST, "Data: " + excelContent.getValues().toString());
		
		// A null result means a conversion step threw inside excelToExampleSet.
		ExampleSet output = excelToExampleSet(excelContent, noColumnNames);
		if (output == null) {
			throw new OperatorException("Could not create an example set from the Excel data.");
		}

		exampleSetOutput.deliver(output);//send definition to operator output
	}


	/*
	 * create an ExampleSet with data stored in ExcelData:
	 * 1st row defines name
	 * but define a unique name for each column (to avoid errors in process)
	 * 
	 */
	private ExampleSet excelToExampleSet(ExcelData excelContent, boolean noColumnNames) {
		// Attributes are kept in column order so that index col later finds the attribute whose
		// mapping stores that column's values.
		List<Attribute> listOfAtts = new LinkedList<>();
		ExampleSet exampleSet = null;
		String defaultAttributeName = "Attribute ";

		try {
			// The row and column counts reported with the range bound both loops; cell text is
			// indexed row first, then column.
			int numberOfColumns = Integer.valueOf(excelContent.getColumnCount());
			int numberOfEntries = Integer.valueOf(excelContent.getRowCount());
			// for all columns: check if name already exists, then insert column number to the name
			for (int col = 0; col < numberOfColumns; col++) {
				// get the name
				String name = excelContent.getText().get(0).get(col);
				if(!noColumnNames) {
					// A blank or whitespace-only header gets a default name, e.g. an empty third
					// column becomes "Attribute 3".
					if (name.trim().isEmpty()) {
						LOGGER.finest("Attribute name in col " + String.valueOf(col + 1) + " is empty");
						name = defaultAttributeName + String.valueOf(col + 1);
					} else {
						Ontology ontology = Ontology.ATTRIBUTE_VALUE_TYPE;
						// When contains reports a match, the column number is appended, e.g. a
						// repeated "Price" in column 4 becomes "Price 4".
						if (listOfAtts.contains(AttributeFactory.createAttribute(name, 1))) // 1 == nominal
						{
							LOGGER.finest("Attribute name in col " + String.valueOf(col + 1) + " already exists");
							name += " " + String.valueOf(col + 1);
						}
					}
				} else {
					name = defaultAttributeName + String.valueOf(col + 1);
				}

				// create attribute in list
				Ontology ontology = Ontology.ATTRIBUTE_VALUE_TYPE;
				// Every column starts with value type 1, marked as nominal, so any cell text can
				// be stored through its mapping before types are guessed.
				Attribute tempAttr = AttributeFactory.createAttribute(name, 1);    // 1 == nominal
				listOfAtts.add(tempAttr);
			}

			ExampleSetBuilder builder = ExampleSets.from(listOfAtts);
			// The expected size counts the header row too, so it is one above the number of rows
			// added when a header exists.
			builder.withExpectedSize(numberOfEntries);

			// for all rows: set value
			// define iteration start, depending on whether there is a header
			int firstDataRow;
			if (noColumnNames){
				firstDataRow = 0; // all table entries are data
			} else {
				// Row 0 has already been used for names, so data starts at row 1.
				firstDataRow = 1; // first row of table defines attribute names!
			}
			
			double[][] rawData = new double[numberOfEntries][numberOfColumns];
			for (int row = firstDataRow; row < numberOfEntries; row++) {
				double[] values = new double[numberOfColumns]; 
				for (int col = 0; col < numberOfColumns; col++) {
					//get value means getting the element in col row
					String tempValue = excelContent.getText().get(row).get(col);
					// An empty cell is passed to mapString as null instead of as an empty text
					// value.
					if (tempValue.isEmpty()) {
						tempValue = null;
					}
					// The cell text is stored as its index in this column's nominal mapping.
					values[col] = listOfAtts.get(col).getMapping().mapString(tempValue); 
				}
				builder.addRow(values);	
			}

			//return result
			exampleSet = builder.build();
			
			/* now guess the value types for each column
			 *
			 */
			GuessValueTypes valueGuesser = new GuessValueTypes(
					this.getOperatorDescription());
			
			try {
				// Replaces the all-nominal set with one whose columns carry guessed types; if
				// guessing throws, the nominal set built above is kept.
				exampleSet = valueGuesser.apply(exampleSet);
			} catch (OperatorException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Any failure before build, such as cell text shorter than the reported counts, leaves
			// exampleSet null for doWork to report.
			e.printStackTrace();
		}
		
		return exampleSet;
	}

	/*
	 * extract the Token from the redirected url
	 * URL looks like: http://login.microsoftonline.com/common/oauth2/nativeclient?access_token=<Token>&token_type=Bearer
	 * @param: the URL as string
	 * @return: the token as string
	 */
	private String getTokenFromURL(String graphURL) throws UserError{
		try {
			// Takes the text between the end of "access_token=" and the start of "&token_type"; if
			// "&token_type" is absent, end is -1 and substring throws, which becomes the
			// url_unknown error.
			int start = graphURL.indexOf("access_token=");
			int end = graphURL.indexOf("&token_type");
			return graphURL.substring(start + "access_token=".length(), end);
		} catch(Exception e){
			LOGGER.info("URL found, couldn't extract token.");
			throw new UserError(this, "excel_online.url_unknown");
		}
	}


	/*
	 * extract parameter from GUI
	 * @param: - parameter as String
	 * 		   - default value as String
	 * 		   - Loggin info message as String
	 */
	private String getAndCheckParameter(String parameter, String defaultValue, String msg){

		String value = null;
		try {
			// An undefined parameter is printed and leaves value null, so the default is used.
			value = getParameterAsString(parameter);
		} catch (UndefinedParameterError e1) {
			e1.printStackTrace();
		}

		// if no value set to default value
		if (value != null && !(value.isEmpty())) {
			// Only non-empty values are trimmed, so a value of only spaces becomes "" here instead
			// of the default.
			value = value.trim();
		} else {
			if(msg !=null){
				LOGGER.info(msg);
			}
			// The default may be null; callers check for that themselves.
			value = defaultValue;
		}

		return value;
	}

	/*
	 * add extra parameter for token
	 * @return: list of parameters
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		// Adds to the superclass list so inherited parameters are kept.
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeText tokenParameter = new ParameterTypeText(PARAMETER_TOKEN_TEXT,
				"Provide auth token here", TextType.PLAIN, false);
		tokenParameter.setOptional(false);
		types.add(tokenParameter);

		ParameterTypeString pathParameter = new ParameterTypeString(PARAMETER_PATH_TEXT,
				"Provide rel. path in OneDrive to the excel file", "", false);
		pathParameter.setOptional(false);
		// Ties the path field to the SharePoint flag being false, since the path is only used for
		// the OneDrive lookup.
		pathParameter.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_SHAREPOINT, true, false));
		types.add(pathParameter);

		ParameterTypeString sheetParameter = new ParameterTypeString(PARAMETER_SHEET_TEXT,
				"Provide the name of the Excel sheet, e.g. Sheet1", "Sheet1", false);
		sheetParameter.setOptional(false);
		types.add(sheetParameter);

		ParameterTypeString rangeParameter = new ParameterTypeString(PARAMETER_RANGE_TEXT,
				"Provide the cell range to load, e.g., A1:C5", true, false);
		types.add(rangeParameter);
		ParameterTypeBoolean useSharepointParameter = new ParameterTypeBoolean(PARAMETER_USE_SHAREPOINT, "If checked, files are read from SharePoint, otherwise from OneDrive",false);
		types.add(useSharepointParameter);
		ParameterTypeString sharepointSiteParameter = new ParameterTypeString(PARAMETER_SHAREPOINT_SITE, "Provide the id of the Sharepoint site");
		sharepointSiteParameter.setOptional(true);
		sharepointSiteParameter.setExpert(true);
		// Site and item ids are tied to the SharePoint flag being true, matching the branch in
		// doWork that reads them.
		sharepointSiteParameter.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_SHAREPOINT, true, true));
		types.add(sharepointSiteParameter);
		ParameterTypeString sharepointItemParameter = new ParameterTypeString(PARAMETER_SHAREPOINT_ITEM, "Provide the Sharepoint ID of the file to read");
		sharepointItemParameter.setOptional(true);
		sharepointItemParameter.setExpert(true);
		sharepointItemParameter.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_SHAREPOINT, true, true));
		types.add(sharepointItemParameter);
		ParameterTypeBoolean noColumnNamesParameter = new ParameterTypeBoolean(PARAMETER_NO_COLUMN_NAMES, "Check if your file contains no column names",false,true);
		types.add(noColumnNamesParameter);

		return types;
	}

	/*
	 * REST Request using HttpURLConnection
	 * @param:   auth_token - token for authentication
	 * @return json payload
	 * @throws UserError
	 */
	private String fetchREST(String filePath, String auth_token, boolean getFileId, String sheetName, String range) throws UserError{
		HttpURLConnection connection = null;
		try {

			// The base comes from the solrevex.microsoft_graph.url setting and falls back to the
			// public Graph host when that setting returns null.
			URL baseUrl = new URL(Objects.requireNonNullElse(ParameterService.getParameterValue("solrevex.microsoft_graph.url"), "https://graph.microsoft.com"));
			String betaEndpoint = "beta";
			String currentEndpoint = "v1.0";
			String sitesString = "sites";
			String baseDriveCommand = "me/drive/root";
			String driveItemsCommand = "me/drive/items";
			String worksheetCommand = "workbook/worksheets('%s')";
			String rangeCommand = "range(address='%s')";
			String listChildrenCommand = "children";

			String idQuery = "";
			List<String> queryElements;
			if (getFileId) {
				// The path form addresses a folder by path, e.g. "Reports/Q1/data.xlsx" gives
				// "v1.0/me/drive/root:/Reports/Q1:/children/".
				if (filePath.contains("/")) {
					int fileNameIndex = filePath.lastIndexOf("/");
					String path = filePath.substring(0, fileNameIndex);
					queryElements = Arrays.asList(currentEndpoint, baseDriveCommand + ":", path + ":", listChildrenCommand);
				} else {
					// A file at the drive root is listed with "v1.0/me/drive/root/children/".
					queryElements = Arrays.asList(currentEndpoint, baseDriveCommand, listChildrenCommand);
				}
			} else {
				// "A1:C5" gives "range(address='A1:C5')"; a value without a colon falls back to
				// usedRange.
				if (rangeIsSet(range)) {
					rangeCommand = String.format(rangeCommand, range);
				} else {
					rangeCommand = "usedRange";
				}
				// Gives, e.g., "v1.0/me/drive/items/ID/workbook/worksheets('Sheet1')/usedRange/".
				queryElements = Arrays.asList(
						currentEndpoint,
						driveItemsCommand,
						filePath,
						String.format(worksheetCommand, sheetName),
						rangeCommand
				);
			}

			for (String element : queryElements) {
				// A slash follows every segment, so the path ends with "/".
				idQuery += element + "/";
			}

			URL query = new URL(baseUrl, encodePath(idQuery));

			LOGGER.log(Level.FINE, query.toString());

			connection = (HttpURLConnection) query.openConnection();
			connection.setConnectTimeout(SERVER_CONNECT_READ_TIMEOUT);
			connection.setReadTimeout(SERVER_CONNECT_READ_TIMEOUT);
			connection.setRequestMethod("GET");

			LOGGER.log(Level.FINE, "Token provided: " + (auth_token != null));
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "*/*");

			// The token goes in a Bearer Authorization header; a null token is sent as the text
			// "null".
			connection.setRequestProperty("Authorization", "Bearer " + auth_token);

			WebServiceTools.setURLConnectionDefaults(connection);
			connection.setDoOutput(true);
			connection.setDoInput(true);

			String content = null;
			// Reading the response code sends the request.
			int code = connection.getResponseCode();
			if(code != 200) {
				LOGGER.log(Level.INFO, "Problem connecting to Microsoft Server. Please check your input parameter.\n The Token might have expired.");
				LOGGER.log(Level.FINE, "Response code: " + code);
				LOGGER.log(Level.FINE, "Response message: " + connection.getResponseMessage());
				// Uses the fileId field, not the filePath argument, so this message depends on the
				// id held by the operator when the 404 arrives.
				if (code == 404 && fileId != null && fileId.contains("!")) {
					// special error message for items of private accounts
					throw new UserError(this, "excel_online.private_account");
				}
				// Every other non-200 code is reported as an authentication error carrying the
				// server's message.
				throw new UserError(this, "excel_online.authentication_error", connection.getResponseMessage());

			} else {
				// The body is read as text only for status 200.
				content = Tools.readTextFile(connection.getInputStream());
				LOGGER.log(Level.FINE, "Connection to Microsoft Server successful");
				LOGGER.log(Level.FINE, "Response 200");
				LOGGER.log(Level.FINE, "Response message: " + connection.getInputStream().toString());
				LOGGER.log(Level.FINE, "Invoked GET url: " + query.toString() + " Response Code = " + code + " Response Body = " + content);
			}

			return content;

		} catch (IOException e) {
			// An IOException is printed and the method returns null; finally still disconnects
			// first.
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;

	}

	/*
	 * REST Request using HttpURLConnection
	 * @param:   auth_token - token for authentication
	 * @return json payload
	 * @throws UserError
	 */
	private String fetchRestFromSharepoint(String siteId, String itemId, String sheetName, String range, String auth_token) throws UserError{
		// Works like fetchREST, but the URL is built from site and item ids and there is no
		// special 404 case.
		HttpURLConnection connection = null;
		try {

			URL baseUrl = new URL(Objects.requireNonNullElse(ParameterService.getParameterValue("solrevex.microsoft_graph.url"), "https://graph.microsoft.com"));
			String currentEndpoint = "v1.0";
			String sitesString = "sites";
			String baseDriveCommand = "drive/root:";
			String driveItemsCommand = "drive/items";
			String worksheetCommand = "workbook/worksheets('%s')";
			String rangeCommand = "range(address='%s')";
			String listChildrenCommand = "children";

			String idQuery = "";
			List<String> queryElements;
			if (rangeIsSet(range)) {
				rangeCommand = String.format(rangeCommand, range);
			} else {
				rangeCommand = "usedRange";
			}
			// Gives, e.g.,
			// "v1.0/sites/SITE/drive/items/ITEM/workbook/worksheets('Sheet1')/range(address='A1:C5')/".
			queryElements = Arrays.asList(
					currentEndpoint,
					sitesString,
					siteId,
					driveItemsCommand,
					itemId,
					String.format(worksheetCommand, sheetName),
					rangeCommand
			);

			for (String element : queryElements) {
				idQuery += element + "/";
			}

			URL query = new URL(baseUrl, encodePath(idQuery));

			LOGGER.log(Level.FINE, query.toString());

			connection = (HttpURLConnection) query.openConnection();
			connection.setConnectTimeout(SERVER_CONNECT_READ_TIMEOUT);
			connection.setReadTimeout(SERVER_CONNECT_READ_TIMEOUT);
			connection.setRequestMethod("GET");

			LOGGER.log(Level.FINE, "Token provided: " + (auth_token != null));
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "*/*");

			connection.setRequestProperty("Authorization", "Bearer " + auth_token);

			WebServiceTools.setURLConnectionDefaults(connection);
			connection.setDoOutput(true);
			connection.setDoInput(true);

			String content = null;
			int code = connection.getResponseCode();
			if(code != 200) {
				LOGGER.log(Level.INFO, "Problem connecting to Microsoft Server. Please check your input parameter.\n The Token might have expired.");
				LOGGER.log(Level.FINE, "Response code: " + code);
				LOGGER.log(Level.FINE, "Response message: " + connection.getResponseMessage());
				throw new UserError(this, "excel_online.authentication_error", connection.getResponseMessage());

			} else {
				content = Tools.readTextFile(connection.getInputStream());
				LOGGER.log(Level.FINE, "Connection to Microsoft Server successful");
				LOGGER.log(Level.FINE, "Response 200");
				LOGGER.log(Level.FINE, "Response message: " + connection.getInputStream().toString());
				LOGGER.log(Level.FINE, "Invoked GET url: " + query.toString() + " Response Code = " + code + " Response Body = " + content);
			}

			return content;

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;

	}


	/**
	 * check if the range value is set and valid
	 * @param range  the range string to check
	 * @return true, if the range value is valid
	 */
	private boolean rangeIsSet(String range) {
		// "A1:C5" counts as set; "A1", "" and null do not.
		return range != null && range.contains(":");
	}

	private static String encodePath(String path) throws IOException {
		try {
			// A URI built from the path alone percent-encodes characters not allowed in a path,
			// such as spaces, and toASCIIString escapes non-ASCII characters as UTF-8.
			return new URI(null, null, path, null).toASCIIString();
		} catch (URISyntaxException e) {
			// Wrapping as IOException lets both fetch methods handle a bad path through their
			// existing IOException catch, which returns null.
			throw new IOException(e);
		}
	}

	/*
	 * map json payload to java objects
	 */
	private ItemListGraphReponse getJSONItemList(String json){

		ObjectMapper objectMapper = new ObjectMapper();
		// Jackson will not force access to non-public members, so mapping goes through the
		// accessible members of the JSON classes.
		objectMapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
		ItemListGraphReponse mapping = null;
		try {
			if (json != null) {
				// Any parse or mapping failure is logged as a warning and yields null.
				mapping = objectMapper.readValue(json, ItemListGraphReponse.class);
			} else {
				LOGGER.log(Level.WARNING, "The response message from webservice was null ");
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

	/*
	 * map json payload to java objects
	 */
	private ExcelData getJSONExcelContent(String json){

		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
		ExcelData mapping = null;
		try {
			if (json != null) {
				// A null result here makes doWork throw its "Could not read the Excel data"
				// exception.
				mapping = objectMapper.readValue(json, ExcelData.class);
			} else {
				LOGGER.log(Level.WARNING, "The response message from webservice was null ");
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


}
