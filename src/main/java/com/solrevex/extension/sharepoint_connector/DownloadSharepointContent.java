/*
 * Downloads the files listed in an input ExampleSet from a SharePoint site through Microsoft Graph
 * into a local directory, and outputs them as a file collection. doWork takes the access token and
 * site ID from the set's annotations and walks the rows. It skips folder rows and picks a target
 * path from the overwrite setting, using resolveTargetFile to keep every path inside the chosen
 * directory, then calls downloadFile for each file. downloadFile builds the item-content URL and
 * sends a GET through the inherited invokeGETCall, then streams a 200 body to disk. On any other
 * status it can fetch a new token from the configured tenant, client ID and secret and retry once.
 * getParameterTypes declares the directory, overwrite and refresh settings that these methods
 * read.
 */
package com.solrevex.extension.sharepoint_connector;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.solrevex.tools.ParameterService;
import java.util.Objects;

public class DownloadSharepointContent extends SharepointAccess {

	private static Logger LOGGER = LogService.getRoot();
	/**
	 * These strings are the keys used both when declaring parameters in getParameterTypes and when
	 * reading them in doWork and downloadFile, so each declaration and its lookups must use the
	 * same constant.
	 */
	private static final String PARAMETER_DOWNLOAD_PATH = "Download Path";
	private static final String PARAMETER_OVERWRITE = "Overwrite existing files";
	private static final String PARAMETER_REFRESH_TOKEN = "Refresh token";
	
	private static final String PARAMETER_DIRECTORY_TENANT_ID = 	"Directory (tenant) ID";
	private static final String PARAMETER_APPLICATION_CLIENT_ID = 	"Application (client) ID";
	private static final String PARAMETER_CLIENT_SECRET = 			"Client Secret";
	

	/**
	 * Each row describes one SharePoint item through its "folder", "filename" and "sharepointId"
	 * attributes.
	 */
	private InputPort exampleSetInput = getInputPorts().createPort("example set");
	/**
	 * Receives one SimpleFileObject per file that downloaded successfully.
	 */
	private OutputPort collectionOutput = getOutputPorts().createPort("collection");

	
	public DownloadSharepointContent(OperatorDescription description) {
		super(description);
	}

	/**
	 * Reads the example set, download path and overwrite flag first, then the annotations. The
	 * token and site ID found there stay fixed for the whole run and are passed to every download.
	 */
	@Override
	public void doWork() throws UserError {		

		// Prepare outputs
		List<SimpleFileObject> fileList = new ArrayList<SimpleFileObject>();

		// Prepare inputs
		ExampleSet input = exampleSetInput.getData(ExampleSet.class);

		// Set input parameter 
		File file = getParameterAsFile(PARAMETER_DOWNLOAD_PATH);
		// The directory path is trimmed of surrounding whitespace before file names are joined
		// onto it.
		String targetPath = file.getPath().toString().trim(); 
		String siteName = null;
		boolean overwrite = getParameterAsBoolean(PARAMETER_OVERWRITE);
		String token = null;
		
		// The token comes only from the "authToken" annotation. The site ID is checked only once a
		// token is present, so a missing token is reported first.
		if (input.getAnnotations() != null && input.getAnnotations().get("authToken") != null) {
		    token = input.getAnnotations().get("authToken").toString();
		    LOGGER.log(Level.INFO, "ExampleSet contains authToken annotation.");

		    if (input.getAnnotations() != null && input.getAnnotations().get("sharepointSiteId") != null) {

			    siteName = input.getAnnotations().get("sharepointSiteId").toString();
			    LOGGER.log(Level.INFO, "ExampleSet contains sharepointSiteId annotation.");
			    
		    } else {
		    	LOGGER.info("This operator does not work without a valid SharePoint Site ID. "
		    			+ "Please provide the SharePoint Site ID as an annotation (sharepointSiteId) to the input ExampleSet.");
		    	throw new UserError(this, "sharepoint_connector.site_missing");
		    }
		    
		} else {
			LOGGER.info("This operator does not work without a valid authorization token. "
					+ "Please provide one through the parameters or an annotation (authToken) to the input ExampleSet.");
			throw new UserError(this, "sharepoint_connector.oauth2token_missing");
		}
			    
		// A UserError or RuntimeException from the loop ends the operator with nothing delivered.
		// Any other exception, such as an IOException from resolveTargetFile outside the copy
		// branch, stops the loop but still delivers the files gathered so far.
		try {
				
			Attribute folderAttribute = input.getAttributes().get("folder");

			for (Example example : input) {

				// The raw nominal text is compared below, so only the word itself matters, not a
				// numeric encoding.
				String isFolder = example.getNominalValue(folderAttribute);
				
				// Only rows whose "folder" value is "false", in any case, are downloaded. A
				// missing value counts as a folder and is skipped.
				if(isFolder!=null && isFolder.equalsIgnoreCase("false")) {
						
					LOGGER.log(Level.INFO, "Content is a File");
					// Both attributes are looked up again for every file row, and their values are
					// read as plain strings.
					Attribute fileNameAttr = input.getAttributes().get("filename");
					Attribute fileIdAttr = input.getAttributes().get("sharepointId");
					String fileName = example.getValueAsString(fileNameAttr);
					String fileId = example.getValueAsString(fileIdAttr);
					SimpleFileObject tempFile;
							
					// With overwrite off, an existing file is kept and the download goes to a
					// single "_copy" name.
					if (!overwrite) {
						// The SharePoint name is kept so that logs and the file_exists error name
						// the original file, not the "_copy" name.
						String oldName = fileName;
						File check = new File(resolveTargetFile(targetPath, fileName));
						
						if (check.exists()) {
							try {					
								// The copy name splits at the first dot, so "report.v2.csv"
								// becomes "report_copy.v2.csv". A name without a dot makes
								// substring throw, which is reported as file_exists.
								String raw_name = fileName.substring(0, fileName.indexOf("."));
								String ending = fileName.substring(fileName.indexOf("."));
								fileName = raw_name+ "_copy" + ending;
								String targetFilePath = resolveTargetFile(targetPath, fileName);
								if (new File(targetFilePath).exists()) {
									// If the "_copy" name is also taken, the run stops. A third
									// download of the same name therefore never produces a second
									// copy.
									throw new UserError(this, "sharepoint_connector.file_exists", new Object[] { oldName });
								}
								LOGGER.info("Downloading " + oldName + " to " + targetFilePath);
								tempFile = downloadFile(fileId, targetFilePath, token, siteName);
								
							} catch (UserError e) {
								// UserErrors pass through unchanged, so file_exists and the errors
								// raised in downloadFile keep their own keys.
								throw e;
							} catch (Exception e) {
								// Any other failure here, including an IOException from
								// resolveTargetFile for the copy name, is reported as file_exists.
								throw new UserError(this, "sharepoint_connector.file_exists", new Object[] { oldName });
							}
						} else {
							String targetFilePath = resolveTargetFile(targetPath, fileName);
							LOGGER.info("Downloading " + oldName + " to " + targetFilePath);
							tempFile = downloadFile(fileId, targetFilePath, token, siteName);
						}					
						
					} else {
						// If overwrite is checked
						
						// Download file from Sharepoint
						String targetFilePath = resolveTargetFile(targetPath, fileName);
						LOGGER.info("Downloading " + fileName + " to " + targetFilePath);
						tempFile = downloadFile(fileId, targetFilePath, token, siteName);
						
					}

					// downloadFile returns null after an IOException. That row is then left out,
					// and the loop goes on with the next row.
					if (tempFile != null) {
						fileList.add(tempFile);
					}
					
				} else {
					LOGGER.log(Level.INFO, "Content is a Folder");					
				}				
				
			}

		} catch (UserError | RuntimeException e) {
			throw e;
		} catch (Exception e) {			
			e.printStackTrace();
			LOGGER.log(Level.WARNING,e.getMessage(),e);
		}
	
		LOGGER.info("number of files in list " + String.valueOf(fileList.size()));
		// Delivered even when no file was downloaded, as an empty collection.
		collectionOutput.deliver(new IOObjectCollection<SimpleFileObject>(fileList));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The inherited parameters come first, and the ones declared here are appended after them.
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeDirectory targetParameter = new ParameterTypeDirectory(PARAMETER_DOWNLOAD_PATH,
				"Provide a target location for the file to download to", false);
		types.add(targetParameter);
		
		ParameterTypeBoolean overwriteParameter = new ParameterTypeBoolean(PARAMETER_OVERWRITE,
				"If checked existing files will be overwritten.", false, true);
		types.add(overwriteParameter);
		
		// The tenant ID, client ID and client secret below are shown only while this box is
		// checked. A refresh happens only when all three are non-empty.
		ParameterTypeBoolean refreshTokenParameter = new ParameterTypeBoolean(PARAMETER_REFRESH_TOKEN,
				"If checked, a new access token will be fetched usind dependent parameter values.", false, true);
		types.add(refreshTokenParameter);
		
		ParameterTypeString directoryTenantID = new ParameterTypeString(PARAMETER_DIRECTORY_TENANT_ID,
				"Provide Azure Active Directory (tenant) ID", true, true);
		directoryTenantID.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_REFRESH_TOKEN, true, true));
		types.add(directoryTenantID);
		
		ParameterTypeString applicationClientID = new ParameterTypeString(PARAMETER_APPLICATION_CLIENT_ID,
				"Provide Application (client) ID", true, true);
		applicationClientID.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_REFRESH_TOKEN, true, true));
		types.add(applicationClientID);
		
		ParameterTypeString clientSecret = new ParameterTypePassword(PARAMETER_CLIENT_SECRET,
				"Provide client secret");
		clientSecret.setOptional(true);
		clientSecret.setExpert(true);
		clientSecret.registerDependencyCondition(
				new BooleanParameterCondition(this, PARAMETER_REFRESH_TOKEN, true, true));
		types.add(clientSecret);
		
		return types;
	}

	/**
	 * Builds the path for one download and rejects any file name that leaves the target folder
	 * once both sides are made canonical, so "../x.csv" raises an IOException while "sub/x.csv"
	 * passes. The joined, not the canonical, string is returned.
	 */
	private static String resolveTargetFile(String targetPath, String fileName) throws IOException {
		String targetFilePath = targetPath + "/" + fileName;
		File base = new File(targetPath + "/").getCanonicalFile();
		File target = new File(targetFilePath).getCanonicalFile();
		// Path.startsWith compares whole name elements, so a target of "/data/out2/x.csv" is not
		// accepted under a base of "/data/out".
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("File name " + fileName + " points outside of " + targetPath);
		}
		return targetFilePath;
	}

	/**
	 * Takes the text between "access_token=" and "&token_type", so
	 * "...access_token=abc&token_type=Bearer" gives "abc". Both markers must be present, in that
	 * order, or substring fails and url_unknown is raised.
	 */
	private String getTokenFromURL(String graphURL) throws UserError {
		int start = -1;
		int end = -1;
		try {

			start = graphURL.indexOf("access_token=");
			// Both indexOf calls search the whole string. The token text can only be cut out when
			// "&token_type" comes after the end of "access_token=".
			end = graphURL.indexOf("&token_type");

			return graphURL.substring(start + "access_token=".length(), end);
		} catch (Exception e) {
			LOGGER.info("URL found, couldn't extract token.");
			throw new UserError(this, "sharepoint_connector.url_unknown");
		}
	}

	/**
	 * Returns a file object once a 200 body has been written to downloadLocation. It throws
	 * UserError for non-200 answers that cannot be retried or whose retry fails, and returns null
	 * on IOException. A refreshed token is kept only in the local parameter.
	 */
	private SimpleFileObject downloadFile(String fileId, String downloadLocation, String token, String siteName) throws UserError {
		
		SimpleFileObject fileOutput = null;
		HttpURLConnection connection = null;		
		// Only a File handle is made here, and nothing is written to disk until a 200 response
		// arrives.
		File downloadedFile = new File(downloadLocation);
		LOGGER.info("Output path: " + downloadLocation);
		
		OutputStream output = null;
	
		URL baseUrl;
    	String betaEndpoint = "beta";
    	String currentEndpoint = "v1.0";
    	String sitesString = "sites";
    	String itemString = "drive/items";
    				
		try {	
			
			// The Graph host comes from the "solrevex.microsoft_graph.url" setting. It falls back
			// to the public Graph host only when that setting is null.
			baseUrl = new URL(Objects.requireNonNullElse(ParameterService.getParameterValue("solrevex.microsoft_graph.url"), "https://graph.microsoft.com"));									
			// The local file is created or truncated only once a request answers with code 200.

			
			List<String> queryElements = Arrays.asList( 
					currentEndpoint,
					sitesString, 
					siteName,
					itemString,
					fileId,
					"content"
					);
			
			// With siteName "S" and fileId "F", the loop builds
			// "v1.0/sites/S/drive/items/F/content/", and each element gets a trailing slash.
			String itemQuery = "";
			for (String element : queryElements) {
				itemQuery = itemQuery + element + "/";
			}

			URL urlWithQuery = new URL(baseUrl, itemQuery);

			connection = invokeGETCall(urlWithQuery, token);

			if (connection != null) {
				// getResponseCode can throw IOException, which ends in the catch below and a null
				// result.
				int code = connection.getResponseCode();

				LOGGER.log(Level.INFO, "First Attempt Response Code = " + code);

				// Only 200 counts as success; any other code goes to the token refresh branch.
				if (code == 200) {
					LOGGER.log(Level.INFO, "Response code =" + code);
					LOGGER.log(Level.INFO, "Connection to Microsoft Server successful");
					// This logs the stream object's toString form, not the response body.
					LOGGER.log(Level.INFO, "Response message: " + connection.getInputStream().toString());
					output = new FileOutputStream(downloadedFile);
					int len = 1024;
					InputStream inputStream = new BufferedInputStream(connection.getInputStream());
					try {
						byte[] data = new byte[len];
	                    int count = 0;
	                    
	                    // read returns up to 1024 bytes per pass and -1 at end of stream. A
	                    // 2500-byte body could take reads of 1024, 1024 and 452, and only the
	                    // count actually read is written each time.
	                    while ((count = inputStream.read(data)) != -1) {
	                        output.write(data, 0, count);
	                    }						
	                    
	                    output.flush();
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
					finally {
						// The file object is created even when writing failed. An IOException then
						// reaches the outer catch, which resets the result to null.
						output.close();
						fileOutput = new SimpleFileObject(downloadedFile);						
					}
					
				} else {
					LOGGER.log(Level.INFO,
							"Problem connecting to Microsoft Server. Please check your input."
							+ "\n The Token might have expired.");
					LOGGER.log(Level.INFO, "Response code: " + code);
					LOGGER.log(Level.INFO, "Response message: " + connection.getResponseMessage());
					
					// Refresh access token if access token is invalid.
					if (getParameterAsBoolean(PARAMETER_REFRESH_TOKEN)) {

						try {

							// An undefined parameter raises UndefinedParameterError, which is
							// logged and rethrown below.
							String clientSecret = getParameterAsString(PARAMETER_CLIENT_SECRET);
							String directoryTenantID = getParameterAsString(PARAMETER_DIRECTORY_TENANT_ID);
							String applicationClientID = getParameterAsString(PARAMETER_APPLICATION_CLIENT_ID);

							if (clientSecret != null && clientSecret.length() > 0 && directoryTenantID != null
									&& directoryTenantID.length() > 0 && applicationClientID != null
									&& applicationClientID.length() > 0) {

								// The new token lives only in this call. doWork keeps the
								// annotation token, so every later file first tries the old token
								// again.
								token = fetchAccessToken(directoryTenantID, applicationClientID, clientSecret);

								// The failed first connection is released before the retry. The
								// outer finally releases the second one.
								connection.disconnect();
			
								connection = invokeGETCall(urlWithQuery, token);
			
								if (connection != null) {
									int returnCodeSecondAttempt = connection.getResponseCode();
			
									if (returnCodeSecondAttempt == 200) {
										LOGGER.log(Level.INFO, "Second Attempt - Response 200");
										LOGGER.log(Level.INFO, "Second Attempt - Connection SUCCESSFUL");
										LOGGER.log(Level.INFO, "Second Attempt - Connection to Microsoft Server successful");
										output = new FileOutputStream(downloadedFile);
										
										int len = 1024;
										InputStream inputStream = new BufferedInputStream(connection.getInputStream());
										try {
											byte[] data = new byte[len];
						                    int count = 0;
						                    
						                    while ((count = inputStream.read(data)) != -1) {
						                        // The retry writes into a stream opened only after its
						                        // own 200 response, so the file holds only the retry's
						                        // bytes.
						                        output.write(data, 0, count);
						                    }						
						                    
						                    output.flush();
										} catch (Exception e) {
											LOGGER.log(Level.WARNING,"There was a problem writing data to file.");
											e.printStackTrace();
											throw e;
										}
										finally {
											output.close();
											fileOutput = new SimpleFileObject(downloadedFile);						
										}
			
			
									} else {
										LOGGER.log(Level.SEVERE, "Second Attempt - Connection FAILED");
										// The error carries the second response's message, not the
										// first one's.
										throw new UserError(this, "sharepoint_connector.authentication_error",
												new Object[] { connection.getResponseMessage() });
									}
								} else {
			
									throw new UserError(this, "sharepoint_connector.connection.problem",
											new Object[] { urlWithQuery.toString() });
			
								}
			
							}
							
							else {
								LOGGER.log(Level.WARNING,"One of the required parameters (directory tenant id, application client id, or client secret were not provided.");
								// Reached when refresh is enabled but a credential is empty. The
								// error carries the first response's message.
								throw new UserError(this, "sharepoint_connector.authentication_error",
										new Object[] { connection.getResponseMessage() });
							}

						} catch (UndefinedParameterError e) {
							e.printStackTrace();
							LOGGER.log(Level.SEVERE,e.getMessage(),e);
							throw e;
						}

					} else {
						LOGGER.log(Level.SEVERE,
								"The access token is either expired or invalid. Please provide additional parameters after enabling Refresh token parameter.");
						// With refresh disabled, any non-200 first answer fails the whole
						// operator, not just this file.
						throw new UserError(this, "sharepoint_connector.authentication_error",
								new Object[] { connection.getResponseMessage() });
					}

				}

			} else {
				// A null connection from invokeGETCall is reported with the full request URL.
				throw new UserError(this, "sharepoint_connector.connection.problem",
						new Object[] { urlWithQuery.toString() });
			}

		} catch (IOException e) {

			// IOExceptions from URL building, the requests, or writing all end here. The log names
			// the fileId, and the null result makes doWork skip the file.
			LOGGER.log(Level.WARNING, "Failed to read site (" + fileId + ") from server.", e);
			e.printStackTrace();
			fileOutput = null;
		} finally {
			
			// Disconnects whichever connection is current, which is the retry connection if a
			// retry happened.
			if (connection != null) {
				connection.disconnect();
			}
			
			// Runs on every path, so the stream is closed here even after the 200 branches already
			// closed it.
			try {
				if (output != null) output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		// Null when an IOException was caught (a failed read included). doWork then leaves the
		// file out of the collection.
		return fileOutput;
		
	}
}
