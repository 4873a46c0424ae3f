/*
 * Lists the files or folder entries of one SharePoint site through the Graph API and delivers them
 * as an example set. doWork reads and normalizes the parameters, gets an app-only token from the
 * base class, then makes one request to turn host and site name into a site ID. A second request
 * lists the children of the drive root or of one folder. When no limit is set, each continuation
 * link is followed and its entries are appended. generateFileList turns the collected entries into
 * nine columns and attaches the site ID and token as annotations before the set leaves on the
 * single output port.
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
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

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
 * Main class to handle login and passing the parameter.
 * 
 */
public class ListSharepointContent extends SharepointAccess {
	
	/**
	 * These keys are used both to declare the parameters in getParameterTypes and to read them in
	 * doWork, so a key must stay identical in both places.
	 */
	private static final String PARAMETER_SITE_TEXT = "SharePoint Site";
	private static final String PARAMETER_URL = "SharePoint URL";
	
	private static final int SERVER_CONNECT_READ_TIMEOUT = 1000 * 60 * 5;

	
	private static final Logger LOGGER = LogService.getRoot();

	
	private static final String PARAMETER_DEFAULT_BOOL_FOLDER = "Scan specific folder";
	private static final String PARAMETER_DEFAULT_VALUE_FOLDER = "Name of folder";
	
	private static final String PARAMETER_LIMIT = "Max. files to list";


	private static final String PARAMETER_DIRECTORY_TENANT_ID = "Directory (tenant) ID";
	private static final String PARAMETER_APPLICATION_CLIENT_ID = "Application (client) ID";
	private static final String PARAMETER_CLIENT_SECRET = "Client Secret";

	

	/**
	 * Receives exactly one example set per run, at the end of doWork.
	 */
	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");


	/**
	 * Constructor using super type.
	 * 
	 * @param description
	 *            the operator description
	 */
	public ListSharepointContent(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws UserError {
		// check and set input parameter
		String siteName = getAndCheckParameter(PARAMETER_SITE_TEXT, null, "Please provide a Sharepoint site name. If in doubt ask your administrator.");
	
		// getAndCheckParameter returns null, not an error, for an empty value; the required flag
		// set in getParameterTypes is what keeps this filled.
		String sharePointURLString = getAndCheckParameter(PARAMETER_URL, null, "Please provide your Sharepoints access point URL. If in doubt ask your administrator.");
		
		// account for leading protocol
		if (sharePointURLString.contains("http://")) {
			sharePointURLString = sharePointURLString.replace("http://", "");
		}		
		if (sharePointURLString.contains("https://")) {
			sharePointURLString = sharePointURLString.replace("https://", "");
		}
		if(sharePointURLString.contains("/")) {
			sharePointURLString = sharePointURLString.replaceAll("/", "");
		}

			
		// The checkbox decides both whether a folder name is read and whether fetchREST builds the
		// folder path or the drive root path.
		boolean scanFolder = getParameterAsBoolean(PARAMETER_DEFAULT_BOOL_FOLDER);
		String folderName = null;
		if (scanFolder) {
			folderName = getAndCheckParameter(PARAMETER_DEFAULT_VALUE_FOLDER, null, "Please provide a folder name.");
			// The folder name goes into the URL path as is; only spaces, hashes and question marks
			// are encoded here. The path column decodes "%20" back to spaces.
			folderName = folderName.replace(" ", "%20").replace("#", "%23").replace("?", "%3F");
		}
		
		// A blank or non-integer limit becomes 0. Zero or a negative value adds no "$top", so the
		// items of all pages are listed; "50" gives "?$top=50".
		String limitString = getParameterAsString(PARAMETER_LIMIT);
		int limit;
		if (limitString != null && !limitString.isEmpty()) {
			try {
				limit = getParameterAsInt(PARAMETER_LIMIT);
			} catch (Exception e ) {
				// got a string
				// don't use as limit
				limit = 0;
			}
			
		} else {
			// no limit specified
			limit = 0;
		}
		LOGGER.finer("File limit: " + String.valueOf(limit));
		

		// Throws when a credential is empty or the token request hits an I/O error; returns null
		// only for a malformed token URL.
		String accessToken = getAccessTokenFromMicrosoftOnline();
		
		LOGGER.log(Level.INFO, "Got Access Token");


		String authToken = accessToken;

		// With a non-null host, fetchREST builds the site lookup path, e.g. host
		// "company.sharepoint.com" and site "Onboarding" give
		// "v1.0/sites/company.sharepoint.com:/sites/Onboarding/"; folder and limit arguments are
		// ignored here.
		String initialGraphResponseString = fetchREST(siteName, sharePointURLString, authToken, false, null, 0, null);
		
		InitialGraphResponse initialGraphResponse = getJSONInitialGraphResponse(initialGraphResponseString);
		// Null covers both an I/O failure in fetchREST and a body that Jackson could not map,
		// since both surface only as null.
		if (initialGraphResponse == null) {
			throw new UserError(this, "sharepoint_connector.connection.problem", sharePointURLString + "/sites/" + siteName);
		}
		
		LOGGER.log(Level.FINE, "Sharepoint ID: " + initialGraphResponse.getId());
		
		// The site ID now takes the siteName slot and the host is null, so fetchREST builds a
		// drive listing path; the limit applies only to this first page.
		String fileListGraphReponse = fetchREST(initialGraphResponse.getId(), null, authToken, scanFolder, folderName, limit, null);
		LOGGER.log(Level.FINE, "Filelist: " + fileListGraphReponse);
		
		ItemListGraphReponse itemListGraphResponse = getJSONItemList(fileListGraphReponse);
		if (itemListGraphResponse == null || itemListGraphResponse.getValue() == null) {
			throw new UserError(this, "sharepoint_connector.connection.problem", sharePointURLString + "/sites/" + siteName);
		}
		// Without a limit, the entries of the further pages are added through each page's continuation link.
		ItemListGraphReponse page = itemListGraphResponse;
		while (limit <= 0 && page.getNextLink() != null) {
			// A non-null nextLink makes fetchREST request that URL verbatim and ignore the path
			// arguments; reassigning page keeps the loop going until a page carries no link.
			page = getJSONItemList(fetchREST(initialGraphResponse.getId(), null, authToken, false, null, 0, page.getNextLink()));
			if (page == null || page.getValue() == null) {
				throw new UserError(this, "sharepoint_connector.connection.problem", sharePointURLString + "/sites/" + siteName);
			}
			// Entries accumulate in the first response's list, which is the list generateFileList
			// reads.
			itemListGraphResponse.getValue().addAll(page.getValue());
		}
		
		// Guards the get(0) below, which would fail on an empty folder or drive.
		if (!itemListGraphResponse.getValue().isEmpty()) {
			LOGGER.log(Level.FINER, "File 0 URL: " + itemListGraphResponse.getValue().get(0).getWebUrl());
		}
	
		// Site ID and token are passed along only so they can be written into the result's
		// annotations.
		ExampleSet fileList = generateFileList(itemListGraphResponse.getValue(), initialGraphResponse.getId(), authToken);
		
		exampleSetOutput.deliver(fileList);

	}
	
	/*
	 * Extracts the access token from a redirect URL.
	 */
	private String getTokenFromURL(String graphURL) throws UserError {
		// separate the token
		try {
			
			int start = graphURL.indexOf("access_token=");
			int end = graphURL.indexOf("&token_type");
			return graphURL.substring(start + "access_token=".length(), end);
		} catch (Exception e) {
			LOGGER.info("URL found, couldn't extract token.");
			throw new UserError(this, "sharepoint_connector.url_unknown");
		}
	}
	/*
	 * Get SharePoint Site and list into into example set
	 */
	private ExampleSet generateFileList (List<SharepointEntry> responses, String sharepointId, String token) {
		// create attribute
		String[] columns = { "filename", "path", "url", "author", "creationDateTime", "lastModifiedBy", "lastModificationDateTime", "sharepointId", "folder"};
		// Built in the same order as columns, so attributes.get(i) and entryRow[i] always refer to
		// the same column.
		List<Attribute> attributes = new ArrayList<Attribute>();

		for (int col = 0; col < columns.length; col++) {
			// set column type 
			int valueType = Ontology.STRING;
			// Only "folder" is nominal, holding the two strings "true" and "false"; every other
			// column is a string attribute.
			if (columns[col].equals("folder")) {
				valueType = Ontology.NOMINAL;
			} else {
				valueType = Ontology.STRING;
			}
			Attribute attr = AttributeFactory.createAttribute(columns[col], valueType);
			attributes.add(attr);
		}

		ExampleSet fileList = null;

		ExampleSetBuilder builder = ExampleSets.from(attributes);
		
		for (SharepointEntry entry : responses) {

			String pathPrefix = "sites/";
			String folderStatus = "false";
			// Any folder facet object counts as a folder, whatever it contains; files have none
			// and stay "false".
			if (entry.getFolder() != null) {
				folderStatus = "true";
			}
			// Each cell holds the index that mapString returns for the value within that column's
			// own mapping, not the text itself.
			double[] entryRow = new double[columns.length];
			// The user is taken from the "user" entry of the createdBy map; when that entry is
			// missing the author cell is NaN, which marks a missing value.
			User creator = entry.getCreatedBy().get("user");
			User modifier = entry.getLastModifiedBy().get("user");
			String url = entry.getWebUrl();
			String fileName = entry.getName();
			
			// For the path column, the web URL is cut between the first "sites/" and the last
			// slash, e.g. ".../sites/Onboarding/Shared%20Documents/a.txt" gives "Onboarding/Shared
			// Documents" after "%20" is decoded.
			entryRow[0] = attributes.get(0).getMapping().mapString(fileName);	// Filename
			// path between "sites/" and the last slash of the web URL
			entryRow[1] = attributes.get(1).getMapping().mapString(url.substring(url.indexOf(pathPrefix) + pathPrefix.length(), url.lastIndexOf('/')).replace("%20", " "));	// path
			entryRow[2] = attributes.get(2).getMapping().mapString(url);	// URL
			entryRow[3] = creator == null ? Double.NaN : attributes.get(3).getMapping().mapString(creator.getDisplayName());	// Createdby
			entryRow[4] = attributes.get(4).getMapping().mapString(entry.getCreatedDateTime());	// CreatedDateTime
			// Same rule as the author: a missing "user" entry in lastModifiedBy gives NaN.
			entryRow[5] = modifier == null ? Double.NaN : attributes.get(5).getMapping().mapString(modifier.getDisplayName());	// LastModifiedBy	
			entryRow[6] = attributes.get(6).getMapping().mapString(entry.getLastModifiedDateTime()); // LastModifiedDateTime
			// The item's own ID, unlike the site ID that goes into the annotations.
			entryRow[7] = attributes.get(7).getMapping().mapString(entry.getId());	// sharepointId
			entryRow[8] = attributes.get(8).getMapping().mapString(folderStatus);		// Folder bool

			builder.addRow(entryRow);
		}	

		fileList = builder.build();
		// add annotations: sharepoint id, auth token
		Annotations annotations = new Annotations();
		// Downstream code can read the site ID and bearer token from these annotation keys without
		// repeating the login.
		annotations.setAnnotation("sharepointSiteId", sharepointId);
		annotations.setAnnotation("authToken", token);
		
		fileList.getAnnotations().addAll(annotations);
		

		return fileList;
	}
	
	
	/**
	 * All three credentials must be non-empty. Otherwise an UndefinedParameterError is logged
	 * and rethrown. A UserError from fetchAccessToken still propagates.
	 */
	private String getAccessTokenFromMicrosoftOnline() throws UserError {
		String accessToken = null;

		// get managed app id and directory id and password
		String clientSecret = null;
		String directoryTenantID = null;
		String applicationClientID = null;
		try {
			clientSecret = getParameterAsString(PARAMETER_CLIENT_SECRET);
			directoryTenantID = getParameterAsString(PARAMETER_DIRECTORY_TENANT_ID);
			applicationClientID = getParameterAsString(PARAMETER_APPLICATION_CLIENT_ID);
			// Whitespace-only values pass this check, because only length zero is rejected.
			if (clientSecret != null && clientSecret.length() > 0 && directoryTenantID != null && directoryTenantID.length() > 0 && applicationClientID != null && applicationClientID.length() > 0) {
				accessToken = fetchAccessToken(directoryTenantID, applicationClientID, clientSecret);
			} else {
				throw new UndefinedParameterError("One or more of the parameters was null or invalid");
			}
			
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			// The error is logged and then rethrown, so the operator still fails with it.
			throw e;
		}
		return accessToken;
	}
	
	/**
	 * Returns the trimmed value, or defaultValue when the parameter is undefined, null or empty;
	 * msg is only logged, never thrown. Every call here passes null as default, so a missing value
	 * comes back as null.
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

	/**
	 * Defines the credentials, the SharePoint site and URL, the optional folder
	 * and the optional limit of listed files.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		
		// The operator's own parameters are appended after those of the superclass list.
		List<ParameterType> types = super.getParameterTypes();
		
	
		// each ParameterType have a key, a description, requirement and key for
		// internationalization
		ParameterTypeString directoryTenantID = new ParameterTypeString(PARAMETER_DIRECTORY_TENANT_ID,
				"Provide Azure Active Directory (tenant) ID", false, false);

		types.add(directoryTenantID);

		ParameterTypeString applicationClientID = new ParameterTypeString(PARAMETER_APPLICATION_CLIENT_ID,
				"Provide Application (client) ID", false, false);
		types.add(applicationClientID);

		// A password type, so the secret is declared as a password parameter rather than plain
		// text.
		ParameterTypeString clientSecret = new ParameterTypePassword(PARAMETER_CLIENT_SECRET, "Provide client secret");
		clientSecret.setOptional(false);
		clientSecret.setExpert(false);
		types.add(clientSecret);
		
		ParameterTypeString siteParameter = new ParameterTypeString(PARAMETER_SITE_TEXT,
				"Provide sharepoint site to access", "Onboarding", false);
		siteParameter.setOptional(false);
		types.add(siteParameter);
		
		ParameterTypeBoolean folderCheckboxParameter = new ParameterTypeBoolean(PARAMETER_DEFAULT_BOOL_FOLDER,
				"If checked the given subfolder is used for file scanning", false, false);
		types.add(folderCheckboxParameter);
		
		ParameterType defaultValue = new ParameterTypeString(PARAMETER_DEFAULT_VALUE_FOLDER,
				"This folder is scanned for files.", "Folder", false);
		// The folder name is tied to the "Scan specific folder" checkbox through a boolean
		// condition on that key.
		defaultValue
				.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFAULT_BOOL_FOLDER, true, true));
		types.add(defaultValue);
		
		ParameterTypeString urlParameter = new ParameterTypeString(PARAMETER_URL,
				"Provide url to companies sharepoint", "company.sharepoint.com", false);
		urlParameter.setOptional(false);
		types.add(urlParameter);
		
		
		// Declared as a string, not an integer, so a blank or non-numeric entry is accepted here
		// and resolved to 0 in doWork.
		ParameterTypeString limitParameter = new ParameterTypeString(PARAMETER_LIMIT,
				"Provide an upper limit for the number of files to list");
		limitParameter.setOptional(true);
		types.add(limitParameter);		
		
		return types;
	}

	
	
	
	/**
	 * Builds one of three paths. With a host: "v1.0/sites/<host>:/sites/<site>/", trailing slash
	 * kept. With a folder: "v1.0/sites/<id>/drive/root:/<folder>:/children". Otherwise:
	 * "v1.0/sites/<id>/drive/root/children". A non-null host wins over isFolder; a non-null nextLink
	 * is requested as it is instead of all three. Non-200 throws a
	 * UserError; an I/O error returns null.
	 */
	private String fetchREST(String siteName, String sharePointURLString, String auth_token, 
			boolean isFolder, String folderName, int limit, String nextLink) throws UserError {
		HttpURLConnection connection = null;
		try {
			// add sharepoint site (ID) to url
			URL baseUrl = new URL(Objects.requireNonNullElse(ParameterService.getParameterValue("solrevex.microsoft_graph.url"), "https://graph.microsoft.com"));
			String currentEndpoint = "v1.0";		
			String sitesString = "sites";
			String baseDriveCommand = "drive/root";
			String listChildrenCommand = "children";

			List<String> queryElements; 

			if (sharePointURLString != null) {
				// request for specific site name
				queryElements = Arrays.asList(currentEndpoint, sitesString, sharePointURLString + ":", sitesString, siteName);
			} else if (isFolder) {
				queryElements = Arrays.asList(currentEndpoint,sitesString, siteName, baseDriveCommand + ":", folderName + ":", listChildrenCommand);
			} else {
				queryElements = Arrays.asList(currentEndpoint,sitesString, siteName, baseDriveCommand, listChildrenCommand);
			}
			
			String idQuery = "";
			for (String element : queryElements) {
				// Every element gets a trailing slash, e.g. site ID "abc" and folder "Reports"
				// give "v1.0/sites/abc/drive/root:/Reports:/children/".
				idQuery = idQuery + element + "/";

			}
			
			// Only the two listing paths lose their trailing slash and may get "$top", e.g. limit
			// 50 gives ".../children?$top=50"; the site lookup path keeps its slash and never gets
			// a limit.
			if (sharePointURLString == null) {
				// no SharePoint site URL given
				// remove trailing slash
				idQuery = idQuery.substring(0, idQuery.length()-1);
				
				if (limit > 0) {
					idQuery = idQuery + "?$top=" + String.valueOf(limit);
				}
								
			}
			
			// The continuation link is already absolute, so it is used as is instead of being
			// resolved against baseUrl.
			URL urlWithQuery = nextLink != null ? new URL(nextLink) : new URL(baseUrl, idQuery);
			
			connection = invokeGETCall(urlWithQuery, auth_token);
			
			// invokeGETCall returns null only if opening the connection failed; in that case the
			// URL is reported in the error.
			if (connection == null) {
				// something went wrong and props displayed inside of the method
				throw new UserError(this, "sharepoint_connector.connection.problem", new Object[] {urlWithQuery.toString()});
			}

			
			// check connection code
			String content = null;
			// Reading the status code is what actually sends the GET prepared by invokeGETCall.
			int code = connection.getResponseCode();
			// Any status other than 200, including other 2xx codes, becomes an authentication
			// error carrying the server's message.
			if (code != 200) {

				LOGGER.log(Level.INFO,
						"Problem connecting to Microsoft Server. Please check your input parameter.\n The Token might have expired.");
				LOGGER.log(Level.FINE, "Response code: " + code);
				LOGGER.log(Level.FINE, "Response message: " + connection.getResponseMessage());
				throw new UserError(this, "sharepoint_connector.authentication_error",
						new Object[] {connection.getResponseMessage()});
			}

			content = Tools.readTextFile(connection
					.getInputStream());
			
			LOGGER.log(Level.FINE, "Connection to Microsoft Server successful");
			LOGGER.log(Level.FINE, "Response 200");
			LOGGER.log(Level.FINE, "Response message: " + connection.getInputStream().toString());
			LOGGER.log(Level.FINE, " Response Code = " + code + " Response Body = " + content);

			return content;

		} catch (IOException e) {
			// After the warning, execution falls through to return null, and callers turn that
			// null into a connection UserError once parsing yields nothing.
			LOGGER.log(Level.WARNING, "Failed to read site (" + siteName
					+ ") from server.", e);
			e.printStackTrace();
		} finally {
			// Runs on every exit path, after the body has been read into content.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;

	}

	// maps the initial graph response from the Microsoft API to a java object
	private InitialGraphResponse getJSONInitialGraphResponse(String json) {
		ObjectMapper objectMapper = new ObjectMapper();
		// With this feature off, Jackson does not force access to non-public members, so mapping
		// goes through the response class's public accessors.
		objectMapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
		InitialGraphResponse mapping = null;
		try {
			// A null body is only logged; like every parse failure below, it ends in a null return
			// that doWork turns into a UserError.
			if (json != null) {
				mapping = objectMapper.readValue(json,
						InitialGraphResponse.class);
			} else {
				LOGGER.log(Level.WARNING,
						"The response message from webservice was null ");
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

	// maps the item list from the Microsoft API
	// returns file list
	private ItemListGraphReponse getJSONItemList(String json) {
		ObjectMapper objectMapper = new ObjectMapper();
		// Same mapper setup and null-on-failure rule as the site response parser above.
		objectMapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);

		ItemListGraphReponse mapping = null;
		try {
			if (json != null) {
				mapping = objectMapper.readValue(json,
						ItemListGraphReponse.class);
			}else {
				LOGGER.log(Level.WARNING,
						"The response message from webservice was null ");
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
