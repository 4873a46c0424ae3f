package com.solrevex.extension.spreadsheettableextraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The Excel Online and Google Sheets readers against a loopback server standing for the Graph API (token tok; the
 * workbook Docs/book.xlsx, item item1, sheet Data) and for the Sheets API with its token address (spreadsheet sheet1,
 * sheet Data), signing in with a service account key made here.
 */
class SpreadsheetTest {

	private static final String GRAPH = "solrevex.microsoft_graph.url";
	private static final String RANGE = "{\"address\":\"Data!A1:C3\",\"rowCount\":3,\"columnCount\":3,"
			+ "\"values\":[[\"name\",\"n\",\"n\"],[\"a\",1,2.5],[\"b\",3,4]],"
			+ "\"text\":[[\"name\",\"n\",\"n\"],[\"a\",\"1\",\"2.5\"],[\"b\",\"3\",\"4\"]]}";
	private static final Map<String, String> ANSWERS = Map.of(
			"/v1.0/me/drive/root:/Docs:/children/", "{\"value\":[{\"id\":\"other\",\"name\":\"x.xlsx\"},{\"id\":\"item1\",\"name\":\"book.xlsx\"}]}",
			"/v1.0/me/drive/items/item1/workbook/worksheets('Data')/range(address='A1:C3')/", RANGE,
			"/v1.0/me/drive/items/item1/workbook/worksheets('My Data')/range(address='A1:C3')/", RANGE,
			"/v1.0/sites/site1/drive/items/item1/workbook/worksheets('Data')/usedRange/", RANGE,
			"/token", "{\"access_token\":\"gtok\",\"token_type\":\"Bearer\",\"expires_in\":3600}",
			"/v4/spreadsheets/sheet1/values/Data", "{\"range\":\"Data!A1:C3\",\"values\":[[\"h\",\"h\",\"x\"],[\"1\",\"2\",\"a\"],[\"3\",\"4\",\"b\"],[\"5\",\"6\"]]}",
			"/v4/spreadsheets/sheet1/values/Short", "{\"range\":\"Short!A1:C3\",\"values\":[[\"h\"],[\"a\",\"b\",\"7\"],[\"c\"]]}",
			"/v4/spreadsheets/sheet1/values/Empty", "{\"range\":\"Empty!A1:Z1000\",\"majorDimension\":\"ROWS\"}");

	@TempDir
	static Path dir;

	private static HttpServer server;
	private static Path secret;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", SpreadsheetTest::handle);
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		ParameterService.setParameterValue(GRAPH, base);
		ParameterService.setParameterValue(GoogleSheetsAPIConnector.PROPERTY_SHEETS_ROOT_URL, base + "/");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
		secret = Files.writeString(dir.resolve("secret.json"), "{\"type\":\"service_account\",\"client_email\":\"reader@test\",\"client_id\":\"1\","
				+ "\"private_key_id\":\"k1\",\"private_key\":\"-----BEGIN PRIVATE KEY-----\\n" + key + "\\n-----END PRIVATE KEY-----\\n\","
				+ "\"token_uri\":\"" + base + "/token\"}");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		ParameterService.setParameterValue(GRAPH, null);
		ParameterService.setParameterValue(GoogleSheetsAPIConnector.PROPERTY_SHEETS_ROOT_URL, null);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		boolean signedIn = path.startsWith("/v1.0/") ? "Bearer tok".equals(auth) : path.equals("/token") || "Bearer gtok".equals(auth);
		String answer = signedIn ? ANSWERS.get(path) : null;
		byte[] bytes = (answer == null ? "{\"error\":{\"code\":404,\"message\":\"not found\"}}" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static ExampleSet read(String key, String... parameters) throws Exception {
		return (ExampleSet) process(key, parameters).run(new IOContainer()).getElementAt(0);
	}

	private static Process process(String key, String... parameters) throws Exception {
		StringBuilder xml = new StringBuilder("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"spreadsheet_table_extraction:" + key + "\" name=\"Read\">");
		for (int i = 0; i < parameters.length; i += 2) {
			xml.append("<parameter key=\"").append(parameters[i]).append("\" value=\"").append(parameters[i + 1].replace("&", "&amp;")).append("\"/>");
		}
		String output = key.equals("read_excel_online") ? "example set" : "sheet exampleset";
		xml.append("</operator><connect from_op=\"Read\" from_port=\"").append(output).append("\" to_port=\"result 1\"/></process></operator></process>");
		return new Process(xml.toString());
	}

	/** Each attribute as "name:type" and each row's values. */
	private static List<String> describe(ExampleSet set) {
		List<String> lines = new ArrayList<>();
		StringBuilder header = new StringBuilder();
		set.getAttributes().allAttributes().forEachRemaining(a -> header.append(header.length() == 0 ? "" : " ").append(a.getName())
				.append(':').append(Ontology.VALUE_TYPE_NAMES[a.getValueType()]));
		lines.add(header.toString());
		for (Example example : set) {
			List<String> values = new ArrayList<>();
			set.getAttributes().allAttributes().forEachRemaining((Attribute a) -> values.add(example.getValueAsString(a)));
			lines.add(String.join(" ", values));
		}
		return lines;
	}

	@Test
	void readExcelOnlineReadsARangeWithItsHeaderRow() throws Exception {
		assertEquals(List.of("name:nominal n:integer n 3:real", "a 1 2.5", "b 3 4"), describe(read("read_excel_online",
				"Auth Token", "https://login.example/#access_token=tok&token_type=Bearer", "File Path", "Docs/book.xlsx",
				"Sheet Name", "Data", "Cell Range", "A1:C3")));
	}

	@Test
	void readExcelOnlineReadsASheetWhoseNameHasASpace() throws Exception {
		assertEquals(List.of("name:nominal n:integer n 3:real", "a 1 2.5", "b 3 4"), describe(read("read_excel_online",
				"Auth Token", "tok", "File Path", "Docs/book.xlsx", "Sheet Name", "My Data", "Cell Range", "A1:C3")));
	}

	@Test
	void readExcelOnlineRunAgainForAFileNotFoundReadsNotTheEarlierFile() throws Exception {
		Process process = process("read_excel_online", "Auth Token", "tok", "File Path", "Docs/book.xlsx", "Sheet Name", "Data",
				"Cell Range", "A1:C3");
		process.run(new IOContainer());
		process.getOperator("Read").setParameter("File Path", "Docs/other.xlsx");
		assertThrows(UserError.class, () -> process.run(new IOContainer()));
	}

	@Test
	void readExcelOnlineReadsTheUsedRangeOfASharepointItemWithoutHeader() throws Exception {
		assertEquals(List.of("Attribute 1:nominal Attribute 2:nominal Attribute 3:nominal", "name n n", "a 1 2.5", "b 3 4"),
				describe(read("read_excel_online", "Auth Token", "tok", "Sheet Name", "Data", "Read from SharePoint", "true",
						"SharePoint Site ID", "site1", "SharePoint File ID", "item1", "No column names given", "true")));
	}

	@Test
	void googleSheetReaderReadsASheetWithRepeatedHeadersSuffixedAndShortRowsMissingTheirLastCells() throws Exception {
		assertEquals(List.of("h:integer h-1:integer x:nominal", "1 2 a", "3 4 b", "5 6 ?"), describe(read("read_google_sheet",
				"spreadsheet url", "https://docs.google.com/spreadsheets/d/sheet1/edit", "sheet name", "Data",
				"client secret file", secret.toString())));
	}

	@Test
	void googleSheetReaderNamesColumnsPastItsHeaderRowAndReadsAnEmptySheetAsEmpty() throws Exception {
		// the API leaves out a row's trailing empty cells, the header row's too, and the values of an empty sheet
		assertEquals(List.of("h:nominal Attribute 2:nominal Attribute 3:integer", "a b 7", "c ? ?"), describe(read(
				"read_google_sheet", "spreadsheet url", "sheet1", "sheet name", "Short", "client secret file", secret.toString())));
		assertEquals(List.of(""), describe(read("read_google_sheet", "spreadsheet url", "sheet1", "sheet name", "Empty",
				"client secret file", secret.toString())));
	}

	@Test
	void googleSheetReaderRefusesAMissingSecretFileAndAFailedRead() throws Exception {
		UserError missing = assertThrows(UserError.class, () -> read("read_google_sheet", "spreadsheet url", "sheet1",
				"sheet name", "Data", "client secret file", dir.resolve("none.json").toString()));
		assertEquals(301, missing.getCode());
		UserError failed = assertThrows(UserError.class, () -> read("read_google_sheet", "spreadsheet url", "sheet1",
				"sheet name", "Missing", "client secret file", secret.toString()));
		assertEquals("spreadsheettableextraction.sheet_not_read", failed.getErrorIdentifier());
	}
}
