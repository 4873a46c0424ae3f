/*
 * These tests run the Solr operators and the Solr connection against an embedded Solr with two
 * cores that share one schema and one config. Before any test runs, the setup writes the Solr
 * home, starts the server on a free port, and loads the documents directly over HTTP with basic
 * authentication. It then writes a repository connection entry, starts the platform, and registers
 * the connection handler and its GUI. The tests read through operators that point at that entry,
 * or through connections built from plain maps. They check type mapping, suggestions, test
 * actions, per-core clients, GUI row visibility, and that the indexing operators cannot be
 * created. The Solr runner and its base URL are static and stopped after all tests.
 */
package com.solrevex.extension.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.security.Sha256AuthenticationProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.components.ConnectionParameterLabel;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.solr.connection.SolrConnection;
import com.solrevex.extension.solr.connection.SolrConnectionConfigurator;
import com.solrevex.extension.solr.connection.gui.SolrConnectionGUI;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.config.actions.ActionResult;

/**
 * The Solr operators and connection against a real Solr on loopback (two cores made here, basic authentication). The
 * indexing operators are refused by the signature check in their own classes, so the test indexes its rows itself.
 */
class SolrTest {

	/**
	 * Holds both the Solr home and the repositories folder for the whole class.
	 */
	@TempDir
	static Path dir;

	private static JettySolrRunner solr;

	private static String url;

	/**
	 * One field for each value type the reader maps: string, int, double, date, boolean, and an
	 * analysed text body; tags is the only multi-valued field.
	 */
	private static final String SCHEMA = "<schema name=\"t\" version=\"1.6\"><uniqueKey>id</uniqueKey>"
			+ "<fieldType name=\"string\" class=\"solr.StrField\"/><fieldType name=\"int\" class=\"solr.IntPointField\"/>"
			+ "<fieldType name=\"double\" class=\"solr.DoublePointField\"/><fieldType name=\"date\" class=\"solr.DatePointField\"/>"
			+ "<fieldType name=\"boolean\" class=\"solr.BoolField\"/><fieldType name=\"text\" class=\"solr.TextField\">"
			+ "<analyzer><tokenizer class=\"solr.StandardTokenizerFactory\"/></analyzer></fieldType>"
			+ "<field name=\"id\" type=\"string\" required=\"true\"/><field name=\"year\" type=\"int\"/>"
			+ "<field name=\"price\" type=\"double\"/><field name=\"published\" type=\"date\"/>"
			+ "<field name=\"available\" type=\"boolean\"/><field name=\"body\" type=\"text\"/>"
			+ "<field name=\"tags\" type=\"string\" multiValued=\"true\"/></schema>";

	/**
	 * ByteBuffersDirectoryFactory keeps the index in memory, and ClassicIndexSchemaFactory makes
	 * Solr read the schema.xml written above; /select is the only search handler.
	 */
	private static final String CONFIG = "<config><luceneMatchVersion>8.11.0</luceneMatchVersion>"
			+ "<directoryFactory name=\"DirectoryFactory\" class=\"solr.ByteBuffersDirectoryFactory\"/>"
			+ "<indexConfig><lockType>single</lockType></indexConfig><schemaFactory class=\"ClassicIndexSchemaFactory\"/><updateHandler class=\"solr.DirectUpdateHandler2\"/>"
			+ "<requestHandler name=\"/select\" class=\"solr.SearchHandler\"/></config>";

	@BeforeAll
	static void startSolr() throws Exception {
		Path home = dir.resolve("solr");
		for (String core : List.of("books", "films")) {
			Path conf = Files.createDirectories(home.resolve(core).resolve("conf"));
			Files.writeString(conf.resolve("schema.xml"), SCHEMA);
			Files.writeString(conf.resolve("solrconfig.xml"), CONFIG);
			// core.properties lets Solr discover each folder as a core named after it.
			Files.writeString(home.resolve(core).resolve("core.properties"), "name=" + core + "\n");
		}
		Files.writeString(home.resolve("solr.xml"), "<solr/>");
		// blockUnknown makes every request need credentials; the file stores only a salted hash of
		// the password.
		Files.writeString(home.resolve("security.json"), "{\"authentication\":{\"blockUnknown\":true,\"class\":\"solr.BasicAuthPlugin\","
				+ "\"credentials\":{\"ann\":\"" + Sha256AuthenticationProvider.getSaltedHashedValue("secret") + "\"}}}");
		System.setProperty("host", "127.0.0.1");
		// Port 0 lets the server pick a free port, so the URL can only be read after start.
		solr = new JettySolrRunner(home.toString(), JettyConfig.builder().setPort(0).build());
		solr.start();
		url = solr.getBaseUrl().toString();
		// books gets two documents and films one; the counts asserted later depend on this. The
		// commit in index makes them searchable before any test runs.
		index("books", doc("b1", 1999, 12.5, "2020-01-02T03:04:05Z", true, "A book about Solr", "x", "y"),
				doc("b2", 2005, 8.0, "2021-06-01T00:00:00Z", false, "Another book", "z"));
		index("films", doc("f1", 1977, 3.0, "1977-05-25T00:00:00Z", true, "A film", "sf"));

		// The repositories folder and the connection file are in place before the platform starts,
		// so the entry search() names, //Local/solr, points at this file.
		System.setProperty(RepositoryManager.PROPERTY_REPOSITORIES_FOLDER, dir.resolve("repositories").toString());
		Path local = Files.createDirectories(dir.resolve("repositories").resolve("Local"));
		// The keys use the "basic" group, the same group the GUI test reads the
		// uses_authentication parameter from.
		Files.writeString(local.resolve("solr.conninfo"), "type=solr:solr\nbasic.server_url=" + url
				+ "\nbasic.uses_authentication=true\nbasic.user=ann\nbasic.password=secret\n");
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// as PluginInitSolr.initPlugin and initGui do, which the signature check keeps from running
		SolrConnectionConfigurator handler = new SolrConnectionConfigurator();
		ConnectionHandlerRegistry.getInstance().registerHandler(handler);
		// The GUI provider is registered under the handler's type, which the GUI test looks up as
		// "solr:solr".
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(SolrConnectionGUI::new, handler.getType());
	}

	@AfterAll
	static void stopSolr() throws Exception {
		solr.stop();
	}

	private static SolrInputDocument doc(String id, int year, double price, String published, boolean available, String body,
			String... tags) {
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("id", id);
		doc.addField("year", year);
		doc.addField("price", price);
		doc.addField("published", published);
		doc.addField("available", available);
		doc.addField("body", body);
		for (String tag : tags) {
			doc.addField("tags", tag);
		}
		return doc;
	}

	private static void index(String core, SolrInputDocument... docs) throws Exception {
		// Each call opens its own client for one core and closes it when done.
		try (HttpSolrClient client = new HttpSolrClient.Builder(url + "/" + core).build()) {
			UpdateRequest request = new UpdateRequest();
			request.add(List.of(docs));
			request.setBasicAuthCredentials("ann", "secret");
			// The commit waits for the flush and for a new searcher, so the documents are visible
			// to queries as soon as index returns.
			request.setAction(UpdateRequest.ACTION.COMMIT, true, true);
			request.process(client);
		}
	}

	private static Operator search(String key, String collection) throws Exception {
		Operator operator = OperatorService.createOperator(key);
		operator.setParameter(ConnectionAdapterHandler.PARAMETER_CONNECTION_ENTRY, "//Local/solr");
		operator.setParameter("collection", collection);
		return operator;
	}

	private static SolrConnection connection(String serverUrl, String password) throws Exception {
		// Builds a connection straight from parameters, bypassing the repository entry, so tests
		// can vary the URL and password.
		return (SolrConnection) ConnectionAdapterHandler.getHandler("solr")
				.create(Map.of("server_url", serverUrl, "uses_authentication", "true", "user", "ann", "password", password));
	}

	@Test
	void searchToExampleSetTypesTheFields() throws Exception {
		Operator operator = search("solr:search_solr", "books");
		operator.setParameter("query", "year:[2000 TO *]");
		// Calls the reader directly, without a process.
		ExampleSet set = (ExampleSet) ((com.solrevex.operator.io.AbstractReader<?>) operator).read();
		List<String> attributes = new ArrayList<>();
		for (Attribute attribute : set.getAttributes()) {
			attributes.add(attribute.getName() + "=" + Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(attribute.getValueType()));
		}
		// Attributes come back sorted by name. int maps to integer, double to real, date to
		// date_time, boolean to binominal, and string or text fields to nominal.
		assertEquals(List.of("available=binominal", "body=nominal", "id=nominal", "price=real", "published=date_time",
				"tags=nominal", "year=integer"), attributes);
		// Only b2 (2005) matches the year range; b1 is from 1999.
		assertEquals(1, set.size());
		com.solrevex.example.Example row = set.getExample(0);
		assertEquals("b2", row.getValueAsString(set.getAttributes().get("id")));
		assertEquals(2005, row.getValue(set.getAttributes().get("year")));
		assertEquals(8.0, row.getValue(set.getAttributes().get("price")));
		assertEquals("false", row.getValueAsString(set.getAttributes().get("available")));
		// The date is held as epoch milliseconds.
		assertEquals(Date.from(java.time.Instant.parse("2021-06-01T00:00:00Z")).getTime(), row.getValue(set.getAttributes().get("published")));
		// The multi-valued tags field becomes a JSON array as text.
		assertEquals("[\"z\"]", row.getValueAsString(set.getAttributes().get("tags")));
		// the design-time meta data asks the server for the same fields
		ExampleSetMetaData metaData = (ExampleSetMetaData) ((com.solrevex.operator.io.AbstractReader<?>) operator).getGeneratedMetaData();
		assertEquals(Ontology.DATE_TIME, metaData.getAttributeByName("published").getValueType());
		// All seven schema fields are announced, matching the read result.
		assertEquals(7, metaData.getAllAttributes().size());
	}

	@Test
	void searchToDocumentsTakesTheBodyFieldAsText() throws Exception {
		Operator operator = search("solr:search_solr_documents", "books");
		operator.setParameter("document_body_field", "body");
		@SuppressWarnings("unchecked")
		IOObjectCollection<Document> documents = (IOObjectCollection<Document>) ((com.solrevex.operator.io.AbstractReader<?>) operator).read();
		// No query is set here, and both books come back.
		assertEquals(2, documents.size());
		Document first = documents.get(0);
		assertEquals("A book about Solr", first.getDisplayText());
		// The body field becomes the text, so it is left out of the sorted metadata keys.
		assertEquals(List.of("available", "id", "price", "published", "tags", "year"), new ArrayList<>(first.getMetaDataKeys()));
		assertEquals("b1", first.getMetaDataValue("id"));
		assertEquals("[\"x\",\"y\"]", first.getMetaDataValue("tags"));
	}

	@Test
	void suggestionsListCoresFieldsAndDateFields() throws Exception {
		Operator operator = search("solr:search_solr", "books");
		// Collection suggestions list both cores, and date_field suggests only the date-typed
		// field.
		assertEquals(List.of("books", "films"), suggestions(operator, "collection"));
		assertEquals(List.of("published"), suggestions(operator, "date_field"));
		Operator documents = search("solr:search_solr_documents", "books");
		assertEquals(List.of("available", "body", "id", "price", "published", "tags", "year"), suggestions(documents, "document_body_field"));
	}

	private static List<?> suggestions(Operator operator, String key) {
		// A listener that does nothing, since the suggestion provider only needs some listener to
		// report to.
		ProgressListener listener = new ProgressListener() {

			@Override
			public void setTotal(int total) {}

			@Override
			public void setCompleted(int completed) {}

			@Override
			public void complete() {}
		};
		// The parameter type must be a suggestion type for this cast to work.
		return ((ParameterTypeSuggestion) operator.getParameterType(key)).getSuggestionProvider().getSuggestions(operator, listener);
	}

	@Test
	void testActionPassesAndFailsForWrongUrlOrPassword() throws Exception {
		ActionResult passed = connection(url, "secret").getTestAction().doWork();
		assertEquals(ActionResult.Result.SUCCESS, passed.getResult(), passed.getMessage());
		ActionResult wrongPassword = connection(url, "wrong").getTestAction().doWork();
		assertEquals(ActionResult.Result.FAILURE, wrongPassword.getResult());
		// A wrong password must give a failure whose message starts with this prefix.
		assertTrue(wrongPassword.getMessage().startsWith("The Solr server refused the user or password"), wrongPassword.getMessage());
		// Replacing the /solr path segment points the URL at a path the server does not serve.
		ActionResult wrongUrl = connection(url.replace("/solr", "/nothing"), "secret").getTestAction().doWork();
		assertEquals(ActionResult.Result.FAILURE, wrongUrl.getResult(), wrongUrl.getMessage());
		// the connection's other action forgets the cached collections
		SolrConnection connection = connection(url, "secret");
		assertEquals(List.of("books", "films"), connection.getCollections());
		assertEquals(ActionResult.Result.SUCCESS, connection.getActions().iterator().next().doWork().getResult());
	}

	@Test
	void clientsOfTwoCoresEachQueryTheirOwnCore() throws Exception {
		SolrConnection connection = connection(url, "secret");
		// Each client is bound to one core: books holds 2 documents and films 1, so the counts
		// show which core each client queried.
		HttpSolrClient books = connection.getSolrClient("books");
		HttpSolrClient films = connection.getSolrClient("films");
		assertEquals(2, books.query(new SolrQuery("*:*")).getResults().getNumFound());
		assertEquals(1, films.query(new SolrQuery("*:*")).getResults().getNumFound());
		assertEquals(List.of("books", "films"), connection.getCollections());
	}

	@Test
	void connectionGuiShowsTheUserRowsOnlyWithAuthentication() throws Exception {
		ConnectionHandlerRegistry registry = ConnectionHandlerRegistry.getInstance();
		// One-element arrays let the Swing-thread lambda hand its results back to the test thread.
		AbstractConnectionGUI[] gui = new AbstractConnectionGUI[1];
		JDialog[] dialog = new JDialog[1];
		// The GUI and dialog are built on the Swing event thread, and invokeAndWait blocks until
		// they exist.
		SwingUtilities.invokeAndWait(() -> {
			gui[0] = ConnectionGUIRegistry.INSTANCE.getGUIProvider("solr:solr").edit(null,
					registry.getHandler("solr:solr").createNewConnectionInformation("new"), null, true);
			dialog[0] = gui[0].createDialog();
		});
		JTabbedPane tabs = (JTabbedPane) dialog[0].getContentPane().getComponent(0);
		assertEquals(1, tabs.getTabCount());
		// At first only one parameter label is visible; turning authentication on shows two more
		// rows.
		assertEquals(1, visibleLabels(tabs.getComponentAt(0)));
		gui[0].getConnectionModel().getParameter("basic", "uses_authentication").setValue("true");
		assertEquals(3, visibleLabels(tabs.getComponentAt(0)));
		SwingUtilities.invokeAndWait(dialog[0]::dispose);
	}

	private static int visibleLabels(java.awt.Component component) {
		// Counts visible parameter labels in the whole component tree, recursing into every
		// container.
		int count = component instanceof ConnectionParameterLabel && component.isVisible() ? 1 : 0;
		if (component instanceof java.awt.Container) {
			for (java.awt.Component child : ((java.awt.Container) component).getComponents()) {
				count += visibleLabels(child);
			}
		}
		return count;
	}

	@Test
	void startReportsTheRefusalAndTheIndexingOperatorsCannotBeMade() throws Exception {
		// The start report must list the solr extension as refused.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.anyMatch(e -> e.getId().equals("solr") && e.isRefused()));
		// Neither indexing operator can be created.
		assertThrows(OperatorCreationException.class, () -> OperatorService.createOperator("solr:add_to_solr"));
		assertThrows(OperatorCreationException.class, () -> OperatorService.createOperator("solr:add_documents_to_solr"));
	}
}
