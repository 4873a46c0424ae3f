/*
 * Gives SharePoint operators two calls into the Microsoft Graph flow: fetchAccessToken posts a
 * client-credentials form to an OAuth2 token URL and returns the access token string.
 * invokeGETCall prepares a GET connection carrying that token as a Bearer header. The token must
 * be fetched first and then handed to each GET. Both calls use a five-minute connect and read
 * timeout, and the caller owns the returned GET connection.
 */
package com.solrevex.extension.sharepoint_connector;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.WebServiceTools;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base operator for accessing SharePoint through the Microsoft Graph API:
 * fetches an OAuth2 access token and prepares authorized GET connections.
 * 
 */
public class SharepointAccess extends Operator {
	
	private static Logger LOGGER = LogService.getRoot();



	public SharepointAccess(OperatorDescription description) {
		super(description);
	}

	/**
	 * 1000 * 60 * 5 = 300000 ms, applied separately to connect and to read.
	 */
	public static final int SERVER_CONNECT_READ_TIMEOUT = 1000 * 60 * 5;
	
	
	/**
	 * The token URL is domain + tenant ID + resource from the settings bundle. Non-200 throws a
	 * UserError, as does an I/O error; a malformed URL returns null.
	 */
	public String fetchAccessToken(String tenantID, String clientApplicationID, String clientSecret) throws UserError {
		String domain = I18N.getSettingsBundle().getString("sharepoint_connection.oauth2.url.domain");
		String resource = I18N.getSettingsBundle().getString("sharepoint_connection.oauth2.url.resource");
		// Plain concatenation, so the bundle's domain and resource values must supply the slashes
		// around the tenant ID themselves.
		String urlString = domain + tenantID + resource;
		
		LOGGER.log(Level.INFO, "Will Invoke URL = " + urlString);
		
		URL url = null;
		HttpURLConnection connection = null;
		
		try {
			url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(SERVER_CONNECT_READ_TIMEOUT);
			connection.setReadTimeout(SERVER_CONNECT_READ_TIMEOUT);
			connection.setRequestMethod("POST");
			
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "utf-8");

		    // add body data to request
		    String encodedSecret = clientSecret == null ? null : URLEncoder.encode(clientSecret, "UTF-8");
		    // Only the secret is form-encoded; the client ID is inserted as given, and the
		    // resource is already the encoded Graph base URL.
		    String otherParameters = "client_id=" + clientApplicationID + "&resource=https%3A%2F%2Fgraph.microsoft.com&grant_type=client_credentials&client_secret=" + encodedSecret;		 
			 byte[] postData = otherParameters.getBytes( StandardCharsets.UTF_8 );
			 int	postDataLength = postData.length;
			 // The length is the UTF-8 byte count of the body, which differs from the character
			 // count for non-ASCII input.
			 connection.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
			
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Redirects are not followed, so a 3xx reply reaches the status check below and fails
			// as non-200.
			connection.setInstanceFollowRedirects( false );

			connection.setRequestProperty("Accept", "*/*");
			
			
		    // send the POST out
		    try( DataOutputStream wr = new DataOutputStream( connection.getOutputStream())) {
		       // The body must be fully written and the stream closed before getResponseCode below
		       // reads the reply.
		       wr.write( postData );
		    }
		    
			String content = null;
		
			int code = connection.getResponseCode();
			LOGGER.log(Level.INFO, "fetching access token - response code = " + code);
			
			if (code != 200) {
	
				LOGGER.log(Level.SEVERE,
						"Problem connecting to Microsoft Online Server. Please check your input parameters.");
				LOGGER.log(Level.INFO, "Response code: " + code);
				LOGGER.log(Level.INFO, "Response message: " + connection.getResponseMessage());
				throw new UserError(this, "sharepoint_connector.oauth2.authentication_error",
						new Object[] {connection.getResponseMessage(), url.toString()});
			}
	
			content = Tools.readTextFile(connection.getInputStream());
			LOGGER.log(Level.FINE, "Connection to Microsoft Online Server successful");
			LOGGER.log(Level.FINE, "Response 200");
			
			 // Map Token Response
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
			TypeReference<HashMap<String,String>> mapTypeReference = new TypeReference<HashMap<String,String>>(){};

			// The reply is read as a flat string map: content becomes the "access_token" value,
			// which is null when that key is absent, while an empty object leaves content as the
			// raw body.
			HashMap<String, String> responseProperties = objectMapper.readValue(content, mapTypeReference);
			
			if (responseProperties != null && responseProperties.size()>0) {
			    content = responseProperties.get("access_token");
			    LOGGER.log(Level.INFO, "Fetched Access Token");
			}
			
			
			return content;
		} catch (MalformedURLException e) {
			// This handler has to come before the IOException one because MalformedURLException is
			// its subclass; this path ends in the null return, not in a UserError.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UserError(this, "sharepoint_connector.oauth2.authentication_error",
					new Object[] {e.toString(), urlString});
		}
		finally {
			if(connection != null) {
				connection.disconnect();
			}
		}

		return null;
	}
	
	/**
	 * Only configures the connection; the request goes out when the caller first reads the
	 * response, and the caller must disconnect it.
	 */
	public HttpURLConnection invokeGETCall (URL urlWithQuery, String token) {
			
			HttpURLConnection connection = null;
			
			try {
				LOGGER.log(Level.INFO, "Invoked GET url: " + urlWithQuery.toString());


				connection = (HttpURLConnection) urlWithQuery.openConnection();
				connection.setConnectTimeout(SERVER_CONNECT_READ_TIMEOUT);
				connection.setReadTimeout(SERVER_CONNECT_READ_TIMEOUT);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept", "*/*");

				// The token is sent unchanged after "Bearer ", so it must be the raw value from
				// fetchAccessToken.
				connection.setRequestProperty("Authorization", "Bearer " + token);
				
				connection.setRequestProperty("if-none-match", "String");
				
				// The shared connection defaults are applied after the timeouts and headers set
				// above.
				WebServiceTools.setURLConnectionDefaults(connection);
				connection.setDoOutput(true);
				connection.setDoInput(true);
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return connection;

	}	
}
