/*
 * Starts a loopback HTTPS server that imitates the face service's JSON answers, points the SDK and
 * the repository at it through system properties, and writes a stored connection entry. Each test
 * then runs one face operator in a generated process through the launcher and checks both the
 * printed results and the requests the server recorded. start must run first: it sets the
 * properties, reloads the SDK's region data and starts the launcher, and stop clears the same
 * properties and reloads the region data again. The recorded requests and the collections are
 * static, so they are shared by all tests, and lastRequest reads whatever the latest call sent.
 */
package com.solrevex.extension.awsservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.regions.RegionUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.LoopbackTls;
import com.solrevex.extension.awsservices.connection.AWSConnectionHandler;
import com.solrevex.repository.RepositoryManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The face operators against a loopback HTTPS server that answers the service's JSON by the request's X-Amz-Target.
 * The code's region (us-east-1) stays: the SDK's region file setting points its regional address at the server, and
 * the JVM's trust store setting trusts the certificate made here. The connection comes from a repository entry.
 */
class AWSServicesTest {

	/**
	 * One mapper parses every request body and writes every answer.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * System property names that start sets and stop clears; start pairs them index by index with
	 * its values array, so the two orders must match.
	 */
	private static final String[] SETTINGS = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
			"javax.net.ssl.trustStoreType", "com.amazonaws.regions.RegionUtils.fileOverride",
			RepositoryManager.PROPERTY_REPOSITORIES_FOLDER };

	/**
	 * Static, so one temporary folder serves the whole class and holds the key store, the region
	 * file, the repository, the images and the process file.
	 */
	@TempDir
	static Path dir;

	static HttpsServer server;
	/**
	 * Each request in order of arrival, as target, Authorization header and body; a copy-on-write
	 * list because the server's threads append while a test reads.
	 */
	static final List<JsonNode> requests = new CopyOnWriteArrayList<>();
	/**
	 * Collection id to its indexed faces, filled by CreateCollection; faces stay here between
	 * tests.
	 */
	static final Map<String, List<Map<String, Object>>> collections = new ConcurrentHashMap<>();
	static File face;
	static File otherFace;

	@BeforeAll
	static void start() throws Exception {
		File keyStore = dir.resolve("loopback.p12").toFile();
		SSLContext tls = LoopbackTls.context(LoopbackTls.keyStore(keyStore, "localhost", "dns:localhost,ip:127.0.0.1"));
		// Port 0 lets the system choose a free port, which the region file below then names.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", AWSServicesTest::answer);
		server.start();

		File regions = dir.resolve("regions.xml").toFile();
		// The region file maps the rekognition service in us-east-1 to localhost on the chosen
		// port, HTTPS only, so the region stays us-east-1 while the traffic goes to the loopback
		// server.
		Files.writeString(regions.toPath(), "<XmlResponse><Regions><Region><Name>us-east-1</Name><Domain>amazonaws.com</Domain>"
				+ "<Endpoint><ServiceName>rekognition</ServiceName><Http>false</Http><Https>true</Https><Hostname>localhost:"
				+ server.getAddress().getPort() + "</Hostname></Endpoint></Region></Regions></XmlResponse>");
		// The entry aws.conninfo in folder "cloud" is what the process later retrieves as
		// //cloud/aws.
		Path repository = Files.createDirectories(dir.resolve("repositories/cloud"));
		Files.writeString(repository.resolve("aws.conninfo"), "type=AWSServices\nAWSServices.access_key=AKIDLOOPBACK\n"
				+ "AWSServices.secret_key=loopback-secret\n");
		// Values in the same order as SETTINGS: key store path, password, store type, region file,
		// repository root.
		String[] values = { keyStore.getPath(), LoopbackTls.PASSWORD, "PKCS12", regions.getPath(), dir.resolve("repositories").toString() };
		for (int i = 0; i < values.length; i++) {
			System.setProperty(SETTINGS[i], values[i]);
		}
		// the SDK reads its region file setting when it first loads its region data: load it again now that it is set
		RegionUtils.initialize();

		// Two 4x4 PNGs that differ in one pixel's colour, so both decode as images but their bytes
		// differ.
		face = image("face.png", 0x336699);
		otherFace = image("other.png", 0x996633);
		// The launcher starts after the properties are set, so it sees the repository folder.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		Arrays.stream(SETTINGS).forEach(System::clearProperty);
		// Reloading without the override gives the region data back its usual addresses for any
		// later code in this JVM.
		RegionUtils.initialize();
	}

	private static File image(String name, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, rgb);
		File file = dir.resolve(name).toFile();
		ImageIO.write(image, "png", file);
		return file;
	}

	/** The service's answers: collections kept here, faces only in images that decode, matches at the threshold. */
	private static void answer(HttpExchange exchange) throws java.io.IOException {
		// X-Amz-Target names the operation; the server branches on its suffix.
		JsonNode request = JSON.readTree(exchange.getRequestBody());
		String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
		requests.add(JSON.createObjectNode().put("target", target)
				.put("auth", exchange.getRequestHeaders().getFirst("Authorization")).set("body", request));
		String collection = request.path("CollectionId").asText();
		Object answer;
		// Any request carrying Image.Bytes that ImageIO cannot decode fails before the target is
		// looked at; CompareFaces sends SourceImage and TargetImage instead, so this check skips
		// it.
		if (!request.path("Image").path("Bytes").isMissingNode() && ImageIO.read(new ByteArrayInputStream(
				Base64.getDecoder().decode(request.path("Image").path("Bytes").asText()))) == null) {
			answer = error("InvalidImageFormatException", "Request has invalid image format");
		} else if (target.endsWith(".CreateCollection")) {
			// putIfAbsent returns the earlier list, so creating the same id a second time answers
			// ResourceAlreadyExistsException.
			answer = collections.putIfAbsent(collection, new CopyOnWriteArrayList<>()) != null
					? error("ResourceAlreadyExistsException", "The collection id: " + collection + " already exists")
					: Map.of("CollectionArn", "aws:rekognition:us-east-1:1:collection/" + collection, "StatusCode", 200);
		} else if (target.endsWith(".CompareFaces")) {
			double threshold = request.path("SimilarityThreshold").asDouble();
			// Two fixed similarities filtered by the threshold: with threshold 50 only 97.5 stays;
			// with a missing threshold asDouble gives 0 and both stay.
			answer = Map.of("FaceMatches", Stream.of(97.5, 42.0).filter(s -> s >= threshold)
					.map(s -> Map.of("Similarity", s, "Face", Map.of("Confidence", 99.0))).collect(Collectors.toList()));
		} else if (target.endsWith(".DetectFaces")) {
			answer = Map.of("FaceDetails", List.of(Map.of("Confidence", 99.9, "AgeRange", Map.of("Low", 20, "High", 30))));
		} else if (!collections.containsKey(collection)) {
			answer = error("ResourceNotFoundException", "The collection id: " + collection + " does not exist");
		} else if (target.endsWith(".IndexFaces")) {
			// FaceId counts from the collection's current size: the first face indexed into "team"
			// is face-1.
			Map<String, Object> face = new LinkedHashMap<>(Map.of("FaceId", "face-" + (collections.get(collection).size() + 1),
					"ImageId", "image-1", "Confidence", 99.5, "BoundingBox", Map.of("Width", 0.5, "Height", 0.25, "Left", 0.125, "Top", 0.375)));
			collections.get(collection).add(face);
			answer = Map.of("FaceRecords", List.of(Map.of("Face", face)), "UnindexedFaces", List.of());
		} else {
			// Any other target with a known collection lists its stored faces.
			answer = Map.of("Faces", collections.get(collection));
		}
		byte[] body = JSON.writeValueAsBytes(answer);
		exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.1");
		// Answers built by error carry "__type" and go out as status 400; all others go out as
		// 200.
		exchange.sendResponseHeaders(answer instanceof Map && ((Map<?, ?>) answer).containsKey("__type") ? 400 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Map<String, Object> error(String type, String message) {
		return Map.of("__type", type, "Message", message);
	}

	/** Runs a process: the stored connection retrieved onto the operator's "con", its two outputs as results. */
	private static List<String> run(String operator, String parameters, List<File> inputs, String... inputPorts)
			throws Exception {
		// The i-th port name is connected from process input i+1, so the i-th file in inputs
		// reaches that port.
		StringBuilder connects = new StringBuilder();
		for (int i = 0; i < inputPorts.length; i++) {
			connects.append("<connect from_port=\"input ").append(i + 1).append("\" to_op=\"Faces\" to_port=\"")
					.append(inputPorts[i]).append("\"/>");
		}
		File process = dir.resolve("process.xml").toFile();
		// Retrieve delivers the stored connection to the operator's "con" port; the operator's
		// "exa" and "doc" outputs become results 1 and 2.
		Files.writeString(process.toPath(), "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"core:retrieve\" name=\"Retrieve\"><parameter key=\"repository_entry\" value=\"//cloud/aws\"/>"
				+ "</operator><operator class=\"aws_services:" + operator + "\" name=\"Faces\">" + parameters + "</operator>"
				+ "<connect from_op=\"Retrieve\" from_port=\"output\" to_op=\"Faces\" to_port=\"con\"/>" + connects
				+ "<connect from_op=\"Faces\" from_port=\"exa\" to_port=\"result 1\"/>"
				+ "<connect from_op=\"Faces\" from_port=\"doc\" to_port=\"result 2\"/></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The exit code is appended as a last line "exit N", so a test can check the printed text
		// and the outcome in one list.
		int exit = Launcher.run(process, inputs, new PrintStream(out, true, StandardCharsets.UTF_8));
		List<String> lines = new ArrayList<>(out.toString(StandardCharsets.UTF_8).lines().collect(Collectors.toList()));
		lines.add("exit " + exit);
		return lines;
	}

	private static JsonNode lastRequest() {
		// Fails on an empty list, so it is only called after a run that reached the server.
		return requests.get(requests.size() - 1);
	}

	@Test
	void initRegistersTheConnectionTypeWhoseValidationAndTestCallNothing() {
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler("AWSServices");
		assertTrue(handler instanceof AWSConnectionHandler);
		ConnectionInformation fresh = handler.createNewConnectionInformation("new");
		assertEquals(List.of("AWSServices"), new ArrayList<>(fresh.getConfiguration().getGroupMap().keySet()));
		// The group holds exactly these two parameters in this order.
		assertEquals(List.of("secret_key", "access_key"), fresh.getConfiguration().getGroupMap().get("AWSServices").stream()
				.map(p -> p.getName()).collect(Collectors.toList()));
		// Counting requests before and after shows that neither validate nor test reaches the
		// server.
		int before = requests.size();
		assertEquals(ValidationResult.Type.SUCCESS, handler.validate(fresh).getType());
		assertEquals(TestResult.Type.SUCCESS, handler.test(new TestExecutionContext<>(fresh)).getType());
		assertEquals(before, requests.size());
	}

	@Test
	void compareFacesGivesTheMatchesAtTheThresholdFromParameterAndPort() throws Exception {
		List<String> out = run("compare_faces", "<parameter key=\"source_file\" value=\"" + face + "\"/>"
				+ "<parameter key=\"similarity_threshold\" value=\"50\"/>", List.of(otherFace), "tar");
		// Only 97.5 passes threshold 50, so the table has one row under the header "similarity".
		assertEquals(List.of("similarity", "97.5"), out.subList(0, 2));
		assertTrue(out.get(2).contains("Similarity: 97.5"), out.get(2));
		JsonNode body = lastRequest().path("body");
		// The threshold comes from the parameter; QualityFilter NONE is sent although no parameter
		// sets it.
		assertEquals(List.of(50.0, "NONE"), List.of(body.path("SimilarityThreshold").asDouble(), body.path("QualityFilter").asText()));
		// binaryValue decodes the base64 text, so the sent bytes are compared with the file's
		// bytes.
		assertTrue(Arrays.equals(Files.readAllBytes(face.toPath()), body.path("SourceImage").path("Bytes").binaryValue()));
		assertTrue(Arrays.equals(Files.readAllBytes(otherFace.toPath()), body.path("TargetImage").path("Bytes").binaryValue()));
		// signed with the stored keys for the code's region
		assertTrue(lastRequest().path("auth").asText().matches(".*Credential=AKIDLOOPBACK/\\d+/us-east-1/rekognition/.*"));
	}

	@Test
	void collectionIsCreatedFacesIndexedAndListedWithTheirBoxes() throws Exception {
		String id = "<parameter key=\"collection_id\" value=\"team\"/>";
		// The collection created here stays in the static map, so the index and list runs below
		// find it.
		assertEquals(List.of("collection id,response code", "team,200"), run("create_collection", id, List.of()).subList(0, 2));
		List<String> indexed = run("index_faces", id + "<parameter key=\"max_faces\" value=\"3\"/>", List.of(face), "fil");
		// "?" marks the missing external image id.
		assertEquals(List.of("Face id,Image id,External Image id,Confidence", "face-1,image-1,?,99.5"), indexed.subList(0, 2));
		// max_faces is sent as MaxFaces, and QualityFilter AUTO is sent although no parameter sets
		// it.
		assertEquals(List.of(3, "AUTO"), List.of(lastRequest().path("body").path("MaxFaces").asInt(),
				lastRequest().path("body").path("QualityFilter").asText()));
		List<String> listed = run("list_faces", id, List.of());
		assertEquals(List.of("Face id,Image id,External Image id,Image Confidence,BoundingBox Width,BoundingBox Height,"
				+ "BoundingBox Left,BoundixBox Top", "face-1,image-1,?,99.5,0.5,0.25,0.125,0.375"), listed.subList(0, 2));
		// The third line is the document output, which carries the face's fields as text.
		assertTrue(listed.get(2).contains("FaceId: face-1"), listed.get(2));
	}

	@Test
	void detectFacesGivesTheDetailsText() throws Exception {
		List<String> out = run("detect_faces", "", List.of(face), "fil");
		assertTrue(out.stream().anyMatch(l -> l.contains("AgeRange: {Low: 20,High: 30}")), out.toString());
		// No parameter is given, yet the request asks for all attributes.
		assertEquals("ALL", lastRequest().path("body").path("Attributes").get(0).asText());
	}

	@Test
	void serviceErrorsFailTheOperatorWithTheServiceMessage() throws Exception {
		File text = dir.resolve("note.png").toFile();
		// A .png name holding plain text: the operator reads and sends it, and only the server's
		// decode fails.
		Files.writeString(text.toPath(), "no image");
		List<String> detect = run("detect_faces", "", List.of(text), "fil");
		assertTrue(detect.get(0).startsWith("Request has invalid image format"), detect.toString());
		assertEquals("exit 1", detect.get(detect.size() - 1));
		// the other operators hand the service's exception on as it is: the start prints its message
		List<String> missing = run("list_faces", "<parameter key=\"collection_id\" value=\"nobody\"/>", List.of());
		assertTrue(missing.get(0).startsWith("The collection id: nobody does not exist"), missing.toString());
		assertTrue(missing.get(0).contains("Error Code: ResourceNotFoundException"), missing.toString());
		assertEquals("exit 1", missing.get(missing.size() - 1));
	}

	@Test
	void unreadableImageFailsTheOperatorBeforeAnyRequest() throws Exception {
		// The file is never created, so reading it fails in the operator and the request count
		// stays the same.
		File missing = dir.resolve("missing.png").toFile();
		int before = requests.size();
		List<String> out = run("detect_faces", "", List.of(missing), "fil");
		assertTrue(out.get(0).startsWith("The file " + missing + " cannot be read"), out.toString());
		assertEquals("exit 1", out.get(out.size() - 1));
		assertEquals(before, requests.size());
	}
}
