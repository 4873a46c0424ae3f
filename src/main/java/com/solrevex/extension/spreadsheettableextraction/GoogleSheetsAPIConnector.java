package com.solrevex.extension.spreadsheettableextraction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.SheetsScopes;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.ParameterService;

/**
 * Reads the values of one sheet of a Google spreadsheet through the Sheets API. It signs in with the client secret
 * file: a service account's key file (its token address is the file's token_uri), or an installed application's
 * secret, which asks the user to sign in in the browser once and keeps the tokens in the user folder.
 */
public class GoogleSheetsAPIConnector {

	/** The setting naming the Sheets API's root address (by default the API's own). */
	public static final String PROPERTY_SHEETS_ROOT_URL = "solrevex.google_sheets.root_url";

	private static final String APPLICATION_NAME = "SolreVex Spreadsheet Table Extraction";
	private static final List<String> SCOPES = Collections.singletonList(SheetsScopes.SPREADSHEETS_READONLY);
	private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

	/** The rows of the sheet, each a list of its cells' values (null for an empty sheet). */
	public List<List<Object>> getSheet(String spreadsheetId, String sheetName, String credentialsFilePath) throws IOException {
		HttpTransport transport;
		try {
			transport = GoogleNetHttpTransport.newTrustedTransport();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		String rootUrl = ParameterService.getParameterValue(PROPERTY_SHEETS_ROOT_URL);
		Sheets sheets = new Sheets.Builder(transport, JSON_FACTORY, authorize(transport, new File(credentialsFilePath)))
				.setApplicationName(APPLICATION_NAME).setRootUrl(rootUrl == null || rootUrl.isEmpty() ? Sheets.DEFAULT_ROOT_URL : rootUrl)
				.build();
		return sheets.spreadsheets().values().get(spreadsheetId, sheetName).execute().getValues();
	}

	private static Credential authorize(HttpTransport transport, File secretFile) throws IOException {
		Object type;
		try (Reader reader = new InputStreamReader(new FileInputStream(secretFile), StandardCharsets.UTF_8)) {
			type = JSON_FACTORY.fromReader(reader, GenericJson.class).get("type");
		}
		if ("service_account".equals(type)) {
			try (InputStream in = new FileInputStream(secretFile)) {
				return GoogleCredential.fromStream(in, transport, JSON_FACTORY).createScoped(SCOPES);
			}
		}
		GoogleClientSecrets secrets;
		try (Reader reader = new InputStreamReader(new FileInputStream(secretFile), StandardCharsets.UTF_8)) {
			secrets = GoogleClientSecrets.load(JSON_FACTORY, reader);
		}
		GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(transport, JSON_FACTORY, secrets, SCOPES)
				.setDataStoreFactory(new FileDataStoreFactory(new File(FileSystemService.getUserSolreVexDir(), "google_sheets_tokens")))
				.setAccessType("offline").build();
		return new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver.Builder().setHost("localhost").build()).authorize("user");
	}
}
