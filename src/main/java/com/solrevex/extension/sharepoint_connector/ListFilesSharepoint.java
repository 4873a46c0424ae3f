/*
 * Lists the files and folders of a SharePoint site's document library through Microsoft Graph and
 * delivers them as an example set with one row per entry. doWork reads and normalizes the
 * parameters, then calls fetchREST twice in a fixed order: first to resolve the site id from host
 * and site name, then to list the children of the library root or of one folder under it. Each
 * JSON body is mapped by one of the two Jackson helpers, and a null result from either becomes a
 * UserError. generateFileList turns the entries into nine columns and annotates the result with
 * the site id and token before it goes to the output port.
 */
package com.solrevex.extension.sharepoint_connector;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.sharepoint_connector.json.InitialGraphResponse;
import com.solrevex.extension.tools.json.ItemListGraphReponse;
import com.solrevex.extension.tools.json.SharepointEntry;
import com.solrevex.extension.tools.json.User;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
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
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.solrevex.tools.ParameterService;
import java.util.Objects;

/**
 * Operator that creates a list of all files contained in a specific folder or subfolder.
 */
public class ListFilesSharepoint extends Operator {


	private static final String PARAMETER_TOKEN_TEXT = "Auth Token";
	private static final String PARAMETER_SITE_TEXT = "SharePoint Site";
	private static final String PARAMETER_URL = "SharePoint URL";

	/**
	 * Used for both the connect and the read timeout, in milliseconds, so each can wait up to
	 * 300000 ms, which is five minutes.
	 */
	private static final int SERVER_CONNECT_READ_TIMEOUT = 300000;
	
	private static final Logger LOGGER = LogService.getRoot();

	private static final String PARAMETER_DEFAUL_BOOL_FOLDER = "Scan specific folder";

	private static final String PARAMETER_DEFAUL_VALUE_FOLDER = "Name of folder";
	
	private static final String PARAMETER_LIMIT = "Max. files to list";
	
	/**
	 * Created while the operator is constructed; doWork delivers the finished file list here only
	 * after every request and parse step has succeeded.
	 */
	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public ListFilesSharepoint(OperatorDescription description) {
		super(description);
	};
	

	public void doWork() throws UserError {
		
		//Get and check operator parameters
		String siteName = getAndCheckParameter(PARAMETER_SITE_TEXT, null, "Please provide a Sharepoint site name. If in doubt ask your administrator.");
		
		String sharePointURLString = getAndCheckParameter(PARAMETER_URL, null, "Please provide your Sharepoints access point URL. If in doubt ask your administrator.");
		if(sharePointURLString.contains("http://")) {
			sharePointURLString = sharePointURLString.replace("http://", "");
		}
		
		if(sharePointURLString.contains("https://")) {
			sharePointURLString = sharePointURLString.replace("https://", "");
		}
		
		// Every slash is removed, not just a trailing one, so any path typed after the host is
		// joined onto the host name.
		if(sharePointURLString.contains("/")) {
			sharePointURLString = sharePointURLString.replaceAll("/", "");
		}
		
		
		// The folder name is read only when the checkbox is set; otherwise it stays null and
		// fetchREST lists the library root.
		boolean scanFolder = getParameterAsBoolean(PARAMETER_DEFAUL_BOOL_FOLDER);
		String folderName = null;
		if(scanFolder) {
			folderName = getAndCheckParameter(PARAMETER_DEFAUL_VALUE_FOLDER, null, "Please provide a folder name.");
			// Spaces, hashes and question marks are percent-encoded because the folder name goes
			// directly into the request path. For example, "My Docs" becomes "My%20Docs".
			folderName = folderName.replace(" ", "%20").replace("#", "%23").replace("?", "%3F");
		}
		
		// An empty limit, or one that cannot be read as an int, becomes 0, which means no limit:
		// no "$top" is sent and every page is fetched.
		int limit;
		String limitString = getParameterAsString(PARAMETER_LIMIT);
		if(limitString == null || limitString.isEmpty()) {
			limit = 0;
		} else {
			try {
				limit = getParameterAsInt(PARAMETER_LIMIT);
			} catch (Exception e) {
				limit = 0;
			}
		}
		
		LOGGER.finer("File limit: " + String.valueOf(limit));
		
		String authToken = getAndCheckParameter(PARAMETER_TOKEN_TEXT, null, "Please provide an auth token. Have a look into the documentation for information on how to obtain it.");
		// A value containing "://" is taken as a pasted redirect URL, and only the token inside it
		// is kept.
		if(authToken.contains("://")) {
			authToken = getTokenFromURL(authToken);
		}
		
		//Fetch sharepoint ID
		String initialGraphResponseString = fetchREST(siteName, sharePointURLString, authToken, false, null, 0, null);
		InitialGraphResponse initialGraphResponse = getJSONInitialGraphResponse(initialGraphResponseString);
		if (initialGraphResponse == null) {
			throw new UserError(this, "sharepoint_connector.connection.problem", sharePointURLString + "/sites/" + siteName);
		}
		LOGGER.log(Level.FINE, "Sharepoint ID: " + initialGraphResponse.getId());
		
		//Now fetch file list
		String fileListGraphReponse = fetchREST(initialGraphResponse.getId(), null, authToken, scanFolder, folderName, limit, null);
		LOGGER.log(Level.FINE, "Filelist: " + fileListGraphReponse);
		ItemListGraphReponse itemListGraphResponse = getJSONItemList(fileListGraphReponse);
		if (itemListGraphResponse == null || itemListGraphResponse.getValue() == null) {
			throw new UserError(this, "sharepoint_connector.connection.problem", sharePointURLString + "/sites/" + siteName);
		}
		// Without a limit, the entries of the further pages are added through each page's continuation link.
		ItemListGraphReponse page = itemListGraphResponse;
		// With a limit, only the first page is used, and it already holds at most "$top" entries.
		// Without one, the loop follows each page's next link until a page has none, and any
		// failed page aborts the whole run.
		while (limit <= 0 && page.getNextLink() != null) {
			// The next link is requested as it is, so the folder flag, folder name and limit are
			// not needed here; the id is only used in the failure log.
			page = getJSONItemList(fetchREST(initialGraphResponse.getId(), null, authToken, false, null, 0, page.getNextLink()));
			if (page == null || page.getValue() == null) {
				throw new UserError(this, "sharepoint_connector.connection.problem", sharePointURLString + "/sites/" + siteName);
			}
			// Entries are collected in the first page's list, which is then used for the output.
			itemListGraphResponse.getValue().addAll(page.getValue());
		}
		if(!itemListGraphResponse.getValue().isEmpty()) {
			LOGGER.log(Level.FINER, "File 0 URL: " + itemListGraphResponse.getValue().get(0).getWebUrl());
		}
		
		//Generate file list
		ExampleSet fileList = generateFileList(itemListGraphResponse.getValue(), initialGraphResponse.getId(), authToken);
		
		exampleSetOutput.deliver(fileList);
		
	}

	/**
	 * Takes the text between "access_token=" and "&token_type". For example,
	 * "...#access_token=abc&token_type=Bearer" gives "abc". If "&token_type" is missing, end is -1
	 * and substring throws, which is turned into a UserError.
	 */
	private String getTokenFromURL(String graphURL) throws UserError {
		try {
			int start = graphURL.indexOf("access_token=");
			int end = graphURL.indexOf("&token_type");

			return graphURL.substring(start + "access_token=".length(), end);			
		} catch (Exception e) {
			LOGGER.info("URL found, couldn't extract token.");
			throw new UserError(this, "sharepoint_connector.url_unknown");
		}
	}


	/**
	 * Builds one row per entry with nine nominal attributes, where "folder" is binominal. Each
	 * cell stores the index that the attribute's mapping returns for its string, so cells are
	 * doubles.
	 */
	private ExampleSet generateFileList(List<SharepointEntry> responses, String sharepointId, String token) {
		
		String[] columns = new String[] {"filename", "path", "url", "author", "creationDateTime", "lastModifiedBy", "lastModificationDateTime", "sharepointId", "folder"  };
		List<Attribute> attributes = new ArrayList<Attribute>();
		for(int col = 0;col<columns.length;col++) {
			int valueType = Ontology.STRING;
			if(columns[col].equals("folder")) {
				valueType = Ontology.BINOMINAL;
			}
			Attribute attr = AttributeFactory.createAttribute(columns[col], valueType);
			attributes.add(attr);
		}
		ExampleSet fileList = null;
		
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for(SharepointEntry entry: responses) {
			String pathPrefix = "sites/";
			String folderStatus = "false";
			// An entry counts as a folder only when its folder facet is present; otherwise "false"
			// is stored.
			if(entry.getFolder() != null) {
				folderStatus = "true";
			}
			double[] entryRow = new double[columns.length];
			// Creator and modifier are looked up under the "user" key. A missing user gives a
			// missing value (NaN) in the author and modifier columns.
			User creator = entry.getCreatedBy().get("user");
			User modifier = entry.getLastModifiedBy().get("user");
			String url = entry.getWebUrl();
			String fileName = entry.getName();
			entryRow[0] = attributes.get(0).getMapping().mapString(fileName);
			// path between "sites/" and the last slash, with encoded spaces restored
			entryRow[1] = attributes.get(1).getMapping().mapString(url.substring(url.indexOf(pathPrefix) + pathPrefix.length(), url.lastIndexOf('/')).replace("%20", " "));
			entryRow[2] = attributes.get(2).getMapping().mapString(url);
			entryRow[3] = creator == null ? Double.NaN : attributes.get(3).getMapping().mapString(creator.getDisplayName());
			entryRow[4] = attributes.get(4).getMapping().mapString(entry.getCreatedDateTime());
			entryRow[5] = modifier == null ? Double.NaN : attributes.get(5).getMapping().mapString(modifier.getDisplayName());
			entryRow[6] = attributes.get(6).getMapping().mapString(entry.getLastModifiedDateTime());
			entryRow[7] = attributes.get(7).getMapping().mapString(entry.getId());
			entryRow[8] = attributes.get(8).getMapping().mapString(folderStatus);
			builder.addRow(entryRow);
		}
		fileList = builder.build();
		// The site id and token are stored as annotations on the output example set, next to the
		// rows.
		Annotations annotations = new Annotations();
		annotations.setAnnotation("sharepointSiteId", sharepointId);
		annotations.setAnnotation("authToken", token);
		fileList.getAnnotations().addAll(annotations);
		return fileList;
	}

	/**
	 * Reads a parameter as trimmed text. An undefined parameter is only printed, and a null or
	 * empty value logs msg and returns defaultValue; every call in doWork passes null as the
	 * default.
	 */
	private String getAndCheckParameter(String parameter, String defaultValue, String msg) throws UserError {
		String value = null;
		try {
			value = getParameterAsString(parameter);
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
		}

		if (value == null || value.isEmpty()) {
			LOGGER.info(msg);
			value = defaultValue;
		} else {
			value = value.trim();
		}
		return value;
	}
	

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The token is entered as plain text and cannot be left empty.
		ParameterTypeText tokenParameter = new ParameterTypeText(PARAMETER_TOKEN_TEXT, "Provide auth token here", TextType.PLAIN, false);
		tokenParameter.setOptional(false);
		types.add(tokenParameter);
		
		ParameterTypeString siteParameter = new ParameterTypeString(PARAMETER_SITE_TEXT, "Provide sharepoint site to access", "Onboarding", false);
		siteParameter.setOptional(false);
		types.add(siteParameter);
		
		ParameterTypeBoolean folderCheckboxParameter = new ParameterTypeBoolean(PARAMETER_DEFAUL_BOOL_FOLDER, "If checked the given subfolder is used for file scanning", false, false);
		types.add(folderCheckboxParameter);
		
		ParameterType defaultValue = new ParameterTypeString(PARAMETER_DEFAUL_VALUE_FOLDER, "This folder is scanned for files.", "Folder", false);
		// The folder name field is shown only while the "Scan specific folder" checkbox is
		// checked.
		defaultValue.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFAUL_BOOL_FOLDER, true, true));
		types.add(defaultValue);
		
		ParameterTypeString urlParameter = new ParameterTypeString(PARAMETER_URL, "Provide url to companies sharepoint", "company.sharepoint.com", false);
		urlParameter.setOptional(false);
		types.add(urlParameter);
		
		// The limit is a free-text string rather than an integer type, so doWork does the parsing
		// and treats anything unusable as no limit.
		ParameterTypeString limitParameter = new ParameterTypeString(PARAMETER_LIMIT, "Provide an upper limit for the number of files to list");
		limitParameter.setOptional(true);
		types.add(limitParameter);
		
		return types;
	}
	
	/**
	 * Has two modes. With sharePointURLString set, it builds "v1.0/sites/{host}:/sites/{site}/" to
	 * resolve the site id. Without it, siteName is taken as that id and it lists
	 * "v1.0/sites/{id}/drive/root/children" or "v1.0/sites/{id}/drive/root:/{folder}:/children".
	 * A non-null nextLink is requested as it is instead.
	 * It returns the body on 200, throws a UserError on any other code, and returns null on
	 * IOException.
	 */
	private String fetchREST(String siteName, String sharePointURLString, String auth_token, boolean isFolder, String folderName, int limit, String nextLink) throws UserError {
		HttpURLConnection connection = null;
		try {

			// Create connection
			URL baseUrl = new URL(Objects.requireNonNullElse(ParameterService.getParameterValue("solrevex.microsoft_graph.url"), "https://graph.microsoft.com"));
			
			String betaEndpoint = "beta";
			String currentEndpoint = "v1.0";

			String sitesString = "sites";
			String baseDriveCommand = "drive/root";
			String listChildrenCommand = "children";

			List<String> queryElements;

			if(sharePointURLString != null) {
				// For host "company.sharepoint.com" and site "Onboarding" the path becomes
				// "v1.0/sites/company.sharepoint.com:/sites/Onboarding/". The trailing slash is
				// kept, because only listing mode strips it.
				queryElements = Arrays.asList(new String[]{currentEndpoint, sitesString, sharePointURLString + ":", sitesString, siteName});
			} else {
				if(isFolder) {
					// The colons address an item by its path below the drive root. For example,
					// folder "Reports" gives "v1.0/sites/{id}/drive/root:/Reports:/children".
					queryElements = Arrays.asList(new String[]{currentEndpoint, sitesString, siteName, baseDriveCommand + ":", folderName + ":", listChildrenCommand});
				} else {
					queryElements = Arrays.asList(new String[]{currentEndpoint, sitesString, siteName, baseDriveCommand, listChildrenCommand});
				}
			}

			String idQuery = "";
			for (String element : queryElements) {
				idQuery += element + "/";
			}
			
			// The loop above ends every path with "/", so in listing mode the last one is cut
			// before any query is added. For example, limit 50 gives ".../children?$top=50".
			if(sharePointURLString == null) {
				idQuery = idQuery.substring(0, idQuery.length()-1);
				if(limit > 0) {
					idQuery = idQuery + "?$top=" + String.valueOf(limit);
				}
			}

			// The relative path is resolved against the base URL, so a base with its own path part
			// must end in "/" or its last segment is replaced.
			URL query = nextLink != null ? new URL(nextLink) : new URL(baseUrl, idQuery);
			LOGGER.log(Level.FINE, query.toString());

			connection = (HttpURLConnection) query.openConnection();

			connection.setConnectTimeout(SERVER_CONNECT_READ_TIMEOUT);
			connection.setReadTimeout(SERVER_CONNECT_READ_TIMEOUT);

			// Set connection header
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "*/*");
			// The Graph request is authorized only by this bearer header, built from the token
			// passed in.
			connection.setRequestProperty("Authorization", "Bearer " + auth_token);

			WebServiceTools.setURLConnectionDefaults(connection);

			connection.setDoOutput(true);
			connection.setDoInput(true);

			// Get Response
			String content = null;
			int code = connection.getResponseCode();

			// Any code other than 200 becomes a UserError carrying the server's message. It is not
			// an IOException, so it escapes the catch below, while the finally block still closes
			// the connection.
			if (code != 200) {
				LOGGER.log(Level.INFO, "Problem connecting to Microsoft Server. Please check your input parameter.\n The Token might have expired.");
				LOGGER.log(Level.FINE, "Response code: " + code);
				LOGGER.log(Level.FINE, "Response message: " + connection.getResponseMessage());
				throw new UserError(this, "sharepoint_connector.authentication_error", connection.getResponseMessage());
			}
			content = Tools.readTextFile(connection.getInputStream());
			LOGGER.log(Level.FINE, "Connection to Microsoft Server successful");
			LOGGER.log(Level.FINE, "Response 200");
			LOGGER.log(Level.FINE, "Response message: " + connection.getInputStream().toString());
			LOGGER.log(Level.FINE, "Invoked GET url: " + query.toString() + " Response Code = " + code + " Response Body = " + content);
			return content;
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Failed to read site (" + siteName + ") from server.", e);
			e.printStackTrace();
			return null;
		} finally {
			// The connection is closed on every path out of the method: success, UserError or
			// IOException.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Maps the site lookup body to its response type. A null body or any parse or mapping failure
	 * is logged and gives null, and doWork turns that null into a UserError.
	 */
	private InitialGraphResponse getJSONInitialGraphResponse(String json) {

		ObjectMapper objectMapper = new ObjectMapper();
		// Jackson then will not force access to non-public members, so only publicly accessible
		// fields and accessors of the response class are filled.
		objectMapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
		InitialGraphResponse mapping = null;
		try {
			if (json != null) {
				mapping = objectMapper.readValue(json, InitialGraphResponse.class);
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
	
	/**
	 * Same pattern as the site lookup parser, for one page of drive items. A null result or a null
	 * value list makes doWork fail with a connection UserError.
	 */
	private ItemListGraphReponse getJSONItemList(String json) {

		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
		ItemListGraphReponse mapping = null;
		try {
			if (json != null) {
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
	
}
