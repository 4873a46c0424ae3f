/*
 * Runs the admin operators end to end against two loopback servers, one answering as version 10
 * and one as version 9, which share one folder of bare git repositories; the version-10 server
 * also serves the RTSA paths. Connection files in the local repository "admin_test" point at these
 * servers. Each test registers canned replies, builds a small process XML around one admin
 * operator, runs it with Launcher.run, and compares the printed lines, which end with "exit N".
 * The servers record every request in calls, so a test can check bodies, paths and Authorization
 * headers after a run. Servers and their reply maps are static and live for the whole class, so
 * replies set by one test are still there in later tests.
 */
package com.solrevex.extension.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;

/**
 * The admin operators run from the start against loopback servers: an AI Hub of version 10 and one of version 9
 * ({@link AdminServer}), whose RTSA part serves the RTSA operators; connections hub10, hub9 and rtsa are stored in the
 * repository "admin_test".
 */
class AdminToolsTest {

	/**
	 * Static, so JUnit makes one folder for the whole class; the git repositories, the repository
	 * files and every generated process file live under it.
	 */
	@TempDir
	static Path dir;

	/**
	 * Besides the hub paths, this server answers /rtsa/, so the "rtsa" connection points here too.
	 */
	static AdminServer v10;
	static AdminServer v9;
	/**
	 * Kept so stop can unregister the same instance it registered.
	 */
	private static LocalRepository repository;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// Both servers get the same folder, so a bare repository made by gitProject is reachable
		// under /git/ on version 10 and under /executions/git/ on version 9.
		Files.createDirectories(dir.resolve("git"));
		v10 = new AdminServer(true, dir.resolve("git").toFile());
		v9 = new AdminServer(false, dir.resolve("git").toFile());
		Files.createDirectories(dir.resolve("repo"));
		// Registered under the name "admin_test", so entries such as //admin_test/hub10 in the
		// process XML resolve to files in dir/repo.
		repository = new LocalRepository("admin_test", dir.resolve("repo").toFile());
		RepositoryManager.getInstance(null).addRepository(repository);
		// On the version-10 server these credentials only work at /idp/token with
		// grant_type=password, which returns refresh token offline-1; the server then exchanges
		// that for bearer jwt-1, the only header its other hub paths accept.
		hub("hub10", v10, "aihub.authentication=basic_auth\naihub.user_name=admin\naihub.password=secret");
		// Starts from offline-1, the refresh token the server's identity endpoint exchanges for
		// jwt-1, so it skips the password grant.
		hub("hub10token", v10, "aihub.authentication=token\naihub.token=offline-1");
		hub("hub9", v9, "aihub.authentication=basic_auth\naihub.user_name=admin\naihub.password=secret");
		// Written by hand because it uses rtsa.* keys and type admin:rtsa; its URL is under
		// /rtsa/, where even the version-10 server expects the basic header and not the bearer
		// token.
		Files.writeString(dir.resolve("repo/rtsa" + LocalRepository.CONNECTION_SUFFIX), "type=admin:rtsa\nrtsa.server_url="
				+ v10.url("/rtsa/") + "\nrtsa.authentication=basic_auth\nrtsa.user_name=admin\nrtsa.password=secret\n");
	}

	/**
	 * The auth argument is inserted as is, so it must already be newline-separated key=value lines
	 * with the aihub. prefix.
	 */
	static void hub(String name, AdminServer server, String auth) throws Exception {
		Files.writeString(dir.resolve("repo/" + name + LocalRepository.CONNECTION_SUFFIX), "type=admin:aihub\naihub.server_url="
				+ server.url("/") + "\n" + auth + "\n");
	}

	@AfterAll
	static void stop() throws Exception {
		// Unregisters the repository before the servers go down, so the manager no longer lists
		// admin_test after this class.
		RepositoryManager.getInstance(null).removeRepository(repository);
		v10.stop();
		v9.stop();
	}

	/**
	 * Runs admin:operator with the parameters on the stored connection (to its port conPort), the first input file's
	 * table on "exa"; its output port as result 1. The printed lines, and "exit N".
	 */
	static List<String> run(String connection, String operator, String conPort, String output, String parameters)
			throws Exception {
		// The retrieve feeds the stored connection into the operator's port conPort, and the
		// operator's port output is wired to "result 1", which Launcher prints. parameters is raw
		// XML placed inside the operator element, so callers build it with p or with list and
		// enumeration tags.
		Path process = Files.writeString(Files.createTempFile(dir, "process", ".xml"),
				"<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
						+ "<operator class=\"core:retrieve\" name=\"Retrieve\"><parameter key=\"repository_entry\" value=\"//admin_test/"
						+ connection + "\"/></operator><operator class=\"admin:" + operator + "\" name=\"Op\">" + parameters
						+ "</operator><connect from_op=\"Retrieve\" from_port=\"output\" to_op=\"Op\" to_port=\"" + conPort + "\"/>"
						+ "<connect from_op=\"Op\" from_port=\"" + output + "\" to_port=\"result 1\"/></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The PrintStream autoflushes and uses UTF-8, and toString reads it back in UTF-8, so
		// non-ASCII output survives the round trip.
		int exit = Launcher.run(process.toFile(), List.of(), new PrintStream(out, true, StandardCharsets.UTF_8));
		List<String> lines = new ArrayList<>(out.toString(StandardCharsets.UTF_8).lines().toList());
		// The exit code is appended as the last line, so a test can compare status and output in
		// one list; on a failure the error text appears in the lines above it.
		lines.add("exit " + exit);
		return lines;
	}

	/**
	 * Hub operators take the connection on "con" and put their table on "example set".
	 */
	static List<String> hub(String connection, String operator, String parameters) throws Exception {
		return run(connection, operator, "con", "example set", parameters);
	}

	/**
	 * No escaping: a quote, ampersand or angle bracket in key or value would break the process
	 * XML.
	 */
	static String p(String key, String value) {
		return "<parameter key=\"" + key + "\" value=\"" + value + "\"/>";
	}

	/**
	 * One job on a single page ("last":true); used by the jobs test and as the connection-test
	 * reply.
	 */
	static final String JOBS = "{\"content\":[{\"id\":\"j1\",\"queueName\":\"DEFAULT\",\"location\":\"/p/a\",\"state\":\"FINISHED\","
			+ "\"ownerId\":\"admin\",\"createdAt\":1704067200000,\"duration\":5,\"usedMemory\":1,\"maxMemory\":2}],\"last\":true}";

	@Test
	void jwtOfTheIdentityProviderOnVersion10AndNoneOnVersion9() throws Exception {
		// Both version-10 connections end with the same pair: hub10 goes through the password
		// grant to offline-1, and hub10token starts there. Both then exchange it for jwt-1.
		assertEquals(List.of("token,bearer token", "jwt-1,offline-1", "exit 0"), hub("hub10", "get_jwt", ""));
		assertEquals(List.of("token,bearer token", "jwt-1,offline-1", "exit 0"), hub("hub10token", "get_jwt", ""));
		// The version-9 server has no /api/v1/auth/info route, and the operator fails with exit 1
		// and this message.
		List<String> lines = hub("hub9", "get_jwt", "");
		assertEquals("exit 1", lines.get(lines.size() - 1));
		assertTrue(String.join("\n", lines).contains("Auth endpoint is not supported in v9"), lines.toString());
	}

	@Test
	void jobsOnBothVersionPaths() throws Exception {
		// Reply keys are matched exactly, query included, so this test shows that the operator's
		// "archived" parameter is sent as archive=true and that the order of the query parameters
		// is page, size, archive; any other form gets a 404.
		v10.reply("GET /api/v1/jobs?page=1&size=2&archive=true", 200, JOBS);
		List<String> lines = hub("hub10", "get_jobs", p("page", "1") + p("size", "2") + p("archived", "true"));
		// Index 0 is the header, 1 the single job row, 2 the exit line.
		assertEquals("exit 0", lines.get(2), lines.toString());
		// Only the prefix is compared; the columns after ownerId come from createdAt and the
		// memory fields as the operator formats them.
		assertTrue(lines.get(1).startsWith("j1,DEFAULT,/p/a,FINISHED,admin,"), lines.get(1));
		v9.reply("GET /executions/jobs?page=1&size=2", 200, JOBS);
		// The version-9 path carries no archive parameter, yet the printed lines equal the
		// version-10 ones, header included.
		assertEquals(lines, hub("hub9", "get_jobs", p("page", "1") + p("size", "2")));
		// Version 9 sends the basic header built from admin:secret, not a bearer token.
		assertEquals(AdminServer.BASIC, v9.calls.get(v9.calls.size() - 1).authorization());
	}

	@Test
	void metricsInGigabytesAndAServerErrorFails() throws Exception {
		// Byte counts are given in multiples of 2^30 so the expected row can show whole gigabytes:
		// maxMemory 4 * 1073741824 bytes prints as 4, and freeSpace 3 * 1073741824 bytes prints as
		// 3.
		long gb = 1024L * 1024 * 1024;
		v10.reply("GET /api/v1/metrics", 200, "{\"maxMemory\":" + 4 * gb + ",\"usedMemory\":" + gb + ",\"totalAllocatedMemory\":"
				+ 2 * gb + ",\"systemCpuLoad\":0.5,\"processCpuLoad\":0.25,\"timestamp\":0,\"totalSpace\":" + 8 * gb
				+ ",\"freeSpace\":" + 3 * gb + "}");
		// CPU loads pass through unchanged (0.5, 0.25), while a timestamp of 0 prints as the
		// missing value "?".
		assertEquals(List.of("MaxMemory,UsedMemory,TotalAllocatedMemory,SystemCPULoad,ProcessCPULoad,Timestamp,TotalSpace,FreeSpace",
				"4,1,2,0.5,0.25,?,8,3", "exit 0"), hub("hub10", "get_metrics", ""));
		// A 500 status fails the run with exit 1 even though the body is valid JSON.
		v9.reply("GET /executions/metrics/resources/server", 500, "{}");
		List<String> lines = hub("hub9", "get_metrics", "");
		assertEquals("exit 1", lines.get(lines.size() - 1));
		assertTrue(String.join("\n", lines).contains("Cannot parse response from AI Hub: Server Error"), lines.toString());
	}

	/**
	 * Carries no revision, startAt, endAt or fire times, so those columns print "?" in the
	 * expected rows.
	 */
	static final String SCHEDULE = "{\"id\":\"s1\",\"ownerId\":\"admin\",\"job\":{\"location\":\"/p/a\",\"queueName\":\"DEFAULT\"},"
			+ "\"cronExpression\":\"0 0 * * *\",\"state\":\"ACTIVE\",\"timezone\":\"UTC\"}";

	@Test
	void schedulesAreListedCreatedRunAndDeleted() throws Exception {
		v10.reply("GET /api/v1/schedules", 200, "{\"content\":[" + SCHEDULE + "]}");
		// reportError is absent from SCHEDULE and prints as false.
		assertEquals(List.of("id,ownerId,location,queueName,revision,startAt,endAt,nextFireTime,previousFireTime,cronExpression,"
				+ "state,reportError,timezone", "s1,admin,/p/a,DEFAULT,?,?,?,?,?,0 0 * * *,ACTIVE,false,UTC", "exit 0"),
				hub("hub10", "get_schedules", ""));
		v10.reply("POST /api/v1/schedules", 200, SCHEDULE);
		// create_schedule prints the schedule from the reply; only its data row at index 1 is
		// compared.
		assertEquals("s1,admin,/p/a,DEFAULT,?,?,?,?,?,0 0 * * *,ACTIVE,false,UTC",
				hub("hub10", "create_schedule", p("location", "/p/a") + p("cron_expression", "0 0 * * *")).get(1));
		// The last recorded call is the creating request; its JSON body must carry the location
		// and cron_expression parameters under their JSON names.
		String body = v10.calls.get(v10.calls.size() - 1).text();
		assertTrue(body.contains("\"location\":\"/p/a\"") && body.contains("\"cronExpression\":\"0 0 * * *\""), body);
		// run_job prints a shorter column set than the schedule list; the macros list parameter is
		// written as a nested list element of key/value parameters.
		assertEquals(List.of("id,ownerId,location,queueName,revision,startAt,state,reportError,timezone",
				"s1,admin,/p/a,DEFAULT,?,?,ACTIVE,false,UTC", "exit 0"), hub("hub10", "run_job", p("location", "/p/a")
						+ "<list key=\"macros\"><parameter key=\"m\" value=\"7\"/></list>"));
		// The macro list arrives in the body as a JSON object mapping each key to a string value,
		// here m to "7".
		assertTrue(v10.calls.get(v10.calls.size() - 1).text().contains("\"macros\":{\"m\":\"7\"}"));
		// A 204 reply with an empty body prints the deleted id as a one-column table.
		v10.reply("DELETE /api/v1/schedules/s1", 204, "");
		assertEquals(List.of("id", "s1", "exit 0"), hub("hub10", "delete_schedule", p("schedule_id", "s1")));
		// A 200 reply with a body prints that body as the single line of output instead.
		v10.reply("DELETE /api/v1/schedules/s2", 200, "{\"deleted\":\"s2\"}");
		assertEquals(List.of("{\"deleted\":\"s2\"}", "exit 0"), hub("hub10", "delete_schedule", p("schedule_id", "s2")));
	}

	@Test
	void logIsDecodedAndRetriedWhileBlank() throws Exception {
		// The log field is Base64, and the operator prints it decoded. With no maximum_lines set,
		// the request asks for maxLines=2147483647, Integer.MAX_VALUE.
		v10.reply("GET /api/v1/logs/jobs/j1?maxLines=2147483647", 200, "{\"jobId\":\"j1\",\"log\":\"" + java.util.Base64.getEncoder()
				.encodeToString("line 1".getBytes(StandardCharsets.UTF_8)) + "\",\"totalLines\":1}");
		assertEquals(List.of("id,log,truncated,totalLines", "j1,line 1,false,1", "exit 0"), hub("hub10", "get_log", p("job_id", "j1")));
		// An empty log counts as blank and triggers retries.
		v10.reply("GET /api/v1/logs/jobs/j2?maxLines=2147483647", 200, "{\"jobId\":\"j2\",\"log\":\"\"}");
		// Calls are counted from here, so requests made by earlier tests do not affect the count.
		int before = v10.calls.size();
		List<String> lines = hub("hub10", "get_log", p("job_id", "j2") + p("maximum_retries", "2") + p("sleep_time", "1"));
		assertTrue(String.join("\n", lines).contains("Maximum retries reached."), lines.toString());
		// maximum_retries 2 gives three requests in all: the first try plus two retries.
		assertEquals(3, v10.calls.stream().skip(before).filter(c -> c.path().contains("/j2?")).count());
		// With no retries and fail_on_error false, a blank log gives a header with no data row and
		// exit 0.
		assertEquals(List.of("id,log,truncated,totalLines", "exit 0"), hub("hub10", "get_log", p("job_id", "j2")
				+ p("maximum_retries", "0") + p("fail_on_error", "false")));
	}

	@Test
	void logAsksForTheMaximumLinesSet() throws Exception {
		// maximum_lines 2 reaches the server as maxLines=2, and the reply's truncated and
		// totalLines values pass into the row unchanged.
		v10.reply("GET /api/v1/logs/jobs/j3?maxLines=2", 200, "{\"jobId\":\"j3\",\"log\":\"bDE=\",\"truncated\":true,\"totalLines\":5}");
		assertEquals(List.of("id,log,truncated,totalLines", "j3,l1,true,5", "exit 0"), hub("hub10", "get_log", p("job_id", "j3") + p("maximum_lines", "2")));
	}

	@Test
	void killJobPostsEachIdAndReportsFailures() throws Exception {
		// The stop request gets an empty 200 reply, and the row reports success for job j1.
		v10.reply("POST /api/v1/jobs/stop", 200, "");
		assertEquals(List.of("id,message", "j1,Successfully submitted message", "exit 0"),
				hub("hub10", "kill_job", p("job_id", "j1") + p("force", "true")));
		// The request body must name the job id and carry the force flag.
		String body = v10.calls.get(v10.calls.size() - 1).text();
		assertTrue(body.contains("j1") && body.contains("true"), body);
		// No POST reply is ever registered on the version-9 server, so its stop request gets a 404
		// (or a 401 if the credentials do not match). The row then reports failure, yet the
		// process still exits 0.
		assertEquals(List.of("id,message", "j1,Failed to run job", "exit 0"), hub("hub9", "kill_job", p("job_id", "j1")));
	}

	@Test
	void projectsAreListedReadAndDeleted() throws Exception {
		// The fields include an empty permissions array and a null secret, which the expected row
		// shows printed as "[]" and "null".
		String project = "{\"name\":\"dev\",\"displayName\":\"Dev\",\"description\":\"d\",\"createdAt\":0,\"cloneUrl\":\"c\",\"uid\":\"u1\","
				+ "\"permissions\":[],\"secret\":null}";
		// The list request asks for size=1024 and matches only with that exact query.
		v10.reply("GET /api/v1/repositories?size=1024", 200, "{\"content\":[" + project + "]}");
		List<String> lines = hub("hub10", "get_projects", "");
		assertEquals(List.of("name,displayName,description,createdAt,cloneUrl,uid,permissions,secret", "dev,Dev,d,?,c,u1,[],null",
				"exit 0"), lines);
		v9.reply("GET /executions/repositories/dev", 200, project);
		// A single project read from version 9 prints the same header and row as the version-10
		// list.
		assertEquals(lines, hub("hub9", "get_project", p("name", "dev")));
		v10.reply("DELETE /api/v1/repositories/dev", 204, "");
		assertEquals(List.of("name", "dev", "exit 0"), hub("hub10", "delete_project", p("project_name", "dev")));
		// No reply exists for "gone", so the server answers 404; index 1 holds the exit line,
		// meaning exactly one line of error output comes before it.
		assertEquals(List.of("exit 1"), hub("hub10", "delete_project", p("project_name", "gone")).subList(1, 2));
	}

	@Test
	void projectListMetaDataNamesTheProjectColumns() throws Exception {
		// The operator is only created, not run, so the labels come from its metadata
		// transformation alone.
		com.solrevex.operator.Operator op = com.solrevex.operator.OperatorService.createOperator("admin:get_projects");
		op.transformMetaData();
		com.solrevex.operator.ports.metadata.table.TableMetaData md = (com.solrevex.operator.ports.metadata.table.TableMetaData) op
				.getOutputPorts().getPortByName("example set").getMetaData();
		// The labels on "example set" must equal the response class's column list, order included.
		assertEquals(com.solrevex.extension.admin.rest.responses.aihub.ProjectsResponses.columnLabels, new ArrayList<>(md.labels()));
	}

	/**
	 * RTSA operators take the connection on "rtsa_connection".
	 */
	static List<String> rtsa(String operator, String output, String parameters) throws Exception {
		return run("rtsa", operator, "rtsa_connection", output, parameters);
	}

	@Test
	void rtsaDeploymentsLogsAndDeletion() throws Exception {
		// One deployment with one endpoint becomes one row: base path, endpoint path, the
		// continuous flag and the sleep value.
		v10.reply("GET /rtsa/admin/deployments", 200, "{\"deployments\":[{\"basePath\":\"score\",\"continuous\":false,\"sleep\":3,"
				+ "\"endpoints\":[{\"path\":\"churn\"}]}]}");
		assertEquals(List.of("deployment name,endpoint path,continuous,sleep time", "score,churn,false,3", "exit 0"),
				rtsa("rtsa_get_deployments", "exa", ""));
		// RTSA requests carry the basic header even on the version-10 server, where hub paths need
		// the bearer token.
		assertEquals(AdminServer.BASIC, v10.calls.get(v10.calls.size() - 1).authorization());
		v10.reply("GET /rtsa/admin/logs", 200, "{\"logNames\":[\"scoring.log\",\"admin.log\"]}");
		assertEquals(List.of("logNames", "scoring.log", "admin.log", "exit 0"), rtsa("rtsa_get_logs", "exa", ""));
		// No log name is passed, and scoring.log is the only log path with a reply, so the
		// operator reads that log by default.
		v10.reply("GET /rtsa/admin/logs/scoring.log", 200, "{\"log\":[\"a\",\"b\"]}");
		assertEquals(List.of("log", "a", "b", "exit 0"), rtsa("rtsa_get_log", "exa", ""));
		v10.reply("DELETE /rtsa/admin/deployments/score", 200, "");
		// Only the first nine characters are compared, the deployment name and the status 200; the
		// rest of the row is not checked.
		assertEquals("score,200", rtsa("rtsa_delete_deployment", "exa", p("deployment_name", "score")).get(1).substring(0, 9));
	}

	@Test
	void rtsaEmptyLogIsOneMissingRow() throws Exception {
		v10.reply("GET /rtsa/admin/logs/scoring.log", 200, "{\"log\":[]}");
		// An empty log array still gives one row, holding the missing value "?".
		assertEquals(List.of("log", "?", "exit 0"), rtsa("rtsa_get_log", "exa", ""));
	}

	@Test
	void rtsaLogOperatorsPassTheConnectionOn() throws Exception {
		// Replies are registered so both runs succeed; output then comes from the operator's
		// "rtsa_connection" output port.
		v10.reply("GET /rtsa/admin/logs", 200, "{\"logNames\":[]}");
		v10.reply("GET /rtsa/admin/logs/scoring.log", 200, "{\"log\":[]}");
		for (String operator : List.of("rtsa_get_logs", "rtsa_get_log")) {
			List<String> lines = rtsa(operator, "rtsa_connection", "");
			// When printed, the connection passed through starts with "Connection", so each log
			// operator hands its input connection on unchanged.
			assertTrue(lines.get(0).startsWith("Connection"), operator + ": " + lines);
		}
	}

	@Test
	void rtsaCallEndpointPostsTheRowsAndReadsTheReply() throws Exception {
		// The query_parameters list becomes ?limit=1 on the endpoint path built from
		// deployment_name and process_name.
		v10.reply("POST /rtsa/services/score/churn?limit=1", 200, "{\"data\":[{\"prediction\":\"yes\"}]}");
		// The file becomes process input 1, which the process wires into the operator's exa port.
		Path input = Files.writeString(dir.resolve("in.csv"), "a,b\n1,x\n");
		Path process = Files.writeString(Files.createTempFile(dir, "process", ".xml"),
				"<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
						+ "<operator class=\"core:retrieve\" name=\"Retrieve\"><parameter key=\"repository_entry\" value=\"//admin_test/rtsa\"/>"
						+ "</operator><operator class=\"admin:rtsa_call_endpoint\" name=\"Op\">" + p("deployment_name", "score")
						+ p("process_name", "churn") + "<list key=\"query_parameters\">" + p("limit", "1") + "</list></operator>"
						+ "<connect from_op=\"Retrieve\" from_port=\"output\" to_op=\"Op\" to_port=\"rtsa_connection\"/>"
						+ "<connect from_port=\"input 1\" to_op=\"Op\" to_port=\"exa\"/>"
						+ "<connect from_op=\"Op\" from_port=\"exa\" to_port=\"result 1\"/></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Launcher.run(process.toFile(), List.of(input.toFile()), new PrintStream(out, true, StandardCharsets.UTF_8)));
		// The reply's data rows become the output table: one column "prediction" holding "yes".
		assertEquals(List.of("prediction", "yes"), out.toString(StandardCharsets.UTF_8).lines().toList());
		// Each input row is posted as a JSON object under "data", with the numeric column a sent
		// as 1.0 and the text column b as "x".
		assertEquals("{\"data\":[{\"a\":1.0,\"b\":\"x\"}]}", v10.calls.get(v10.calls.size() - 1).text());
	}

	@Test
	void rtsaOutputMetaDataNamesTheResultColumns() throws Exception {
		// Each pair is an operator and the first label expected on its exa port before any run.
		for (String[] operatorAndFirstColumn : new String[][]{{"rtsa_get_deployments", "deployment name"},
				{"rtsa_delete_deployment", "deployment name"}, {"rtsa_get_logs", "logNames"}, {"rtsa_get_log", "log"}}) {
			com.solrevex.operator.Operator op = com.solrevex.operator.OperatorService.createOperator("admin:" + operatorAndFirstColumn[0]);
			op.transformMetaData();
			com.solrevex.operator.ports.metadata.table.TableMetaData md = (com.solrevex.operator.ports.metadata.table.TableMetaData) op
					.getOutputPorts().getPortByName("exa").getMetaData();
			assertEquals(operatorAndFirstColumn[1], md.labels().iterator().next(), operatorAndFirstColumn[0]);
		}
	}

	@Test
	void connectionTypesTestTheirServers() throws Exception {
		// These replies let the connection tests reach a registered path on each server; with a
		// wrong password the request gets 401 or invalid_grant instead.
		v10.reply("GET /rtsa/admin/deployments", 200, "{\"deployments\":[]}");
		v10.reply("GET /api/v1/jobs?page=0&size=1", 200, JOBS);
		v9.reply("GET /executions/jobs?page=0&size=1", 200, JOBS);
		// The third element is the key group of the configuration. The version-9 URL is given
		// without a trailing slash, while the version-10 one keeps it.
		for (String[] typeAndUrl : new String[][]{{"admin:aihub", v10.url("/"), "aihub"}, {"admin:aihub", v9.url(""), "aihub"},
				{"admin:rtsa", v10.url("/rtsa/"), "rtsa"}}) {
			com.solrevex.connection.ConnectionHandler handler = com.solrevex.connection.ConnectionHandlerRegistry.getInstance()
					.getHandler(typeAndUrl[0]);
			// Validation passes for both passwords; only the test call against the server tells
			// them apart.
			for (String password : List.of("secret", "wrong")) {
				String g = typeAndUrl[2];
				com.solrevex.connection.ConnectionInformation connection = new com.solrevex.connection.ConnectionInformationBuilder(
						new com.solrevex.connection.configuration.ConnectionConfigurationBuilder("c", typeAndUrl[0]).withKeys(g, List.of(
								value("server_url", typeAndUrl[1]), value("authentication", "basic_auth"), value("user_name", "admin"),
								value("password", password))).build()).build();
				assertEquals(com.solrevex.connection.util.ValidationResult.Type.SUCCESS, handler.validate(connection).getType());
				// Only "secret" succeeds: on version 10 a wrong password fails the password grant,
				// and on version 9 and RTSA the basic header no longer matches.
				assertEquals(password.equals("secret") ? com.solrevex.connection.util.TestResult.Type.SUCCESS
						: com.solrevex.connection.util.TestResult.Type.FAILURE, handler.test(
						new com.solrevex.connection.util.TestExecutionContext<>(connection)).getType(), typeAndUrl[1] + " " + password);
			}
		}
	}

	@Test
	void initGuiRegistersAnEditorOfEachConnectionType() {
		// A null argument is enough here; after this call, a GUI provider is registered for both
		// connection types.
		PluginInitAdminTools.initGui(null);
		for (String type : List.of("admin:aihub", "admin:rtsa")) {
			com.solrevex.connection.ConnectionInformation connection = com.solrevex.connection.ConnectionHandlerRegistry.getInstance()
					.getHandler(type).createNewConnectionInformation("new");
			com.solrevex.connection.gui.AbstractConnectionGUI gui = com.solrevex.connection.gui.ConnectionGUIRegistry.INSTANCE
					.getGUIProvider(type).edit(null, connection, null, true);
			assertEquals(type, gui.getConnection().getConfiguration().getType());
		}
	}

	static com.solrevex.connection.configuration.ConfigurationParameter value(String key, String value) {
		return com.solrevex.connection.util.ParameterUtility.getCPBuilder(key).withValue(value).build();
	}

	/** A bare repository dir/git/name whose one commit holds the files ("path", "text", ...). */
	static void gitProject(String name, String... files) throws Exception {
		// Files come in path/text pairs, so an odd count fails on files[i + 1] with
		// ArrayIndexOutOfBoundsException. Parent folders such as Processes are created as needed.
		File work = dir.resolve("work-" + name).toFile();
		try (Git git = Git.init().setDirectory(work).call()) {
			for (int i = 0; i < files.length; i += 2) {
				Path file = work.toPath().resolve(files[i]);
				Files.createDirectories(file.getParent());
				Files.writeString(file, files[i + 1]);
			}
			// The pattern "." stages every file in the work tree, so the one commit holds them
			// all.
			git.add().addFilepattern(".").call();
			git.commit().setMessage("start").call();
		}
		// The bare clone goes into dir/git, the folder both servers serve; the work tree stays
		// beside it as work-name.
		Git.cloneRepository().setURI(work.toURI().toString()).setDirectory(dir.resolve("git/" + name).toFile()).setBare(true)
				.call().close();
	}

	@Test
	void deployPushesTheDevelopmentFilesToProduction() throws Exception {
		// Both projects hold Connections/c.conninfo with different text, so the result shows which
		// side's connection file survives.
		gitProject("dev.git", "Processes/a.rmp", "<process/>", "Connections/c.conninfo", "dev", "notes.txt", "n");
		gitProject("prod.git", "old.txt", "o", "Connections/c.conninfo", "prod");
		// Dev and Prod use different stored connections (password grant and stored token) to the
		// same version-10 server; deploy_connections is false.
		Path process = Files.writeString(Files.createTempFile(dir, "process", ".xml"),
				"<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
						+ "<operator class=\"core:retrieve\" name=\"Dev\">" + p("repository_entry", "//admin_test/hub10") + "</operator>"
						+ "<operator class=\"core:retrieve\" name=\"Prod\">" + p("repository_entry", "//admin_test/hub10token") + "</operator>"
						+ "<operator class=\"admin:deploy_project\" name=\"Op\">" + p("development_project", "dev.git")
						+ p("production_project", "prod.git") + p("deploy_connections", "false") + "</operator>"
						+ "<connect from_op=\"Dev\" from_port=\"output\" to_op=\"Op\" to_port=\"development_connection\"/>"
						+ "<connect from_op=\"Prod\" from_port=\"output\" to_op=\"Op\" to_port=\"production_connection\"/>"
						+ "<connect from_op=\"Op\" from_port=\"exa\" to_port=\"result 1\"/></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Launcher.run(process.toFile(), List.of(), new PrintStream(out, true, StandardCharsets.UTF_8)), out.toString());
		List<String> lines = out.toString(StandardCharsets.UTF_8).lines().toList();
		try (Git dev = Git.open(dir.resolve("git/dev.git").toFile()); Git prod = Git.open(dir.resolve("git/prod.git").toFile())) {
			String devHead = dev.getRepository().resolve("HEAD").getName();
			// The row starts with both project names, both server URLs and the development head's
			// hash.
			assertTrue(lines.get(1).startsWith("dev.git,prod.git," + v10.url("") + "," + v10.url("") + "," + devHead), lines.toString());
			org.eclipse.jgit.revwalk.RevCommit head = prod.log().setMaxCount(1).call().iterator().next();
			// The production commit message ends with the development clone URL and its hash.
			assertTrue(head.getFullMessage().endsWith("Source: " + v10.url("/git/dev.git") + " Hash: " + devHead), head.getFullMessage());
			List<String> paths = new ArrayList<>();
			// The walk is recursive over the new head's tree and lists files in path order with
			// their contents.
			try (org.eclipse.jgit.treewalk.TreeWalk walk = new org.eclipse.jgit.treewalk.TreeWalk(prod.getRepository())) {
				walk.addTree(head.getTree());
				walk.setRecursive(true);
				while (walk.next()) {
					paths.add(walk.getPathString() + "=" + new String(prod.getRepository().open(walk.getObjectId(0)).getBytes(),
							StandardCharsets.UTF_8));
				}
			}
			// Prod keeps its own connection file, gains the development process and notes, and
			// loses old.txt, which the development project never had.
			assertEquals(List.of("Connections/c.conninfo=prod", "Processes/a.rmp=<process/>", "notes.txt=n"), paths);
		}
	}

	@Test
	void deployWithARegularExpressionReplacesOnlyTheMatchingEntries() throws Exception {
		// Only Processes entries should move, so notes.txt must not appear in production.
		gitProject("dev-regex.git", "Processes/a.rmp", "<process/>", "notes.txt", "n");
		gitProject("prod-regex.git", "Processes/old.rmp", "o", "data.txt", "d");
		Path process = Files.writeString(Files.createTempFile(dir, "process", ".xml"),
				"<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
						+ "<operator class=\"core:retrieve\" name=\"Dev\">" + p("repository_entry", "//admin_test/hub10") + "</operator>"
						+ "<operator class=\"core:retrieve\" name=\"Prod\">" + p("repository_entry", "//admin_test/hub10") + "</operator>"
						+ "<operator class=\"admin:deploy_project\" name=\"Op\">" + p("development_project", "dev-regex.git")
						+ p("production_project", "prod-regex.git") + p("use_regular_expression", "true")
						+ p("regular_expression", "Processes") + "</operator>"
						+ "<connect from_op=\"Dev\" from_port=\"output\" to_op=\"Op\" to_port=\"development_connection\"/>"
						+ "<connect from_op=\"Prod\" from_port=\"output\" to_op=\"Op\" to_port=\"production_connection\"/>"
						+ "<connect from_op=\"Op\" from_port=\"exa\" to_port=\"result 1\"/></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, Launcher.run(process.toFile(), List.of(), new PrintStream(out, true, StandardCharsets.UTF_8)), out.toString());
		try (Git prod = Git.open(dir.resolve("git/prod-regex.git").toFile())) {
			List<String> paths = new ArrayList<>();
			try (org.eclipse.jgit.treewalk.TreeWalk walk = new org.eclipse.jgit.treewalk.TreeWalk(prod.getRepository())) {
				walk.addTree(prod.log().setMaxCount(1).call().iterator().next().getTree());
				walk.setRecursive(true);
				while (walk.next()) {
					paths.add(walk.getPathString());
				}
			}
			// Processes/old.rmp is replaced by dev's Processes/a.rmp, and data.txt, which does not
			// match, stays.
			assertEquals(List.of("Processes/a.rmp", "data.txt"), paths);
		}
	}

	/** Runs add_contents_to_project from the source connection to hub10; the printed lines and "exit N". */
	static List<String> addContents(String source, String parameters) throws Exception {
		// The source connection feeds src_aihub_connection, and hub10 always feeds
		// tar_aihub_connection, with target project "prod".
		Path process = Files.writeString(Files.createTempFile(dir, "process", ".xml"),
				"<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
						+ "<operator class=\"core:retrieve\" name=\"Src\">" + p("repository_entry", "//admin_test/" + source) + "</operator>"
						+ "<operator class=\"core:retrieve\" name=\"Tar\">" + p("repository_entry", "//admin_test/hub10") + "</operator>"
						+ "<operator class=\"admin:add_contents_to_project\" name=\"Op\">" + p("target_project_name", "prod") + parameters
						+ "</operator><connect from_op=\"Src\" from_port=\"output\" to_op=\"Op\" to_port=\"src_aihub_connection\"/>"
						+ "<connect from_op=\"Tar\" from_port=\"output\" to_op=\"Op\" to_port=\"tar_aihub_connection\"/>"
						+ "<connect from_op=\"Op\" from_port=\"example set\" to_port=\"result 1\"/></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int exit = Launcher.run(process.toFile(), List.of(), new PrintStream(out, true, StandardCharsets.UTF_8));
		List<String> lines = new ArrayList<>(out.toString(StandardCharsets.UTF_8).lines().toList());
		lines.add("exit " + exit);
		return lines;
	}

	/** The names in the zip that the last upload to the project prod carried. */
	static List<String> uploadedZip() throws Exception {
		// Must run right after addContents, since it reads the last call recorded on the
		// version-10 server; that call must be the upload to master at location "/" (%2F).
		AdminServer.Call upload = v10.calls.get(v10.calls.size() - 1);
		assertEquals("POST /api/v1/repositories/prod/contents/master?location=%2F", upload.method() + " " + upload.path());
		byte[] body = upload.body();
		// The zip need not start the body, so the scan moves to the first ZIP local-file-header
		// signature (P, K, 3, 4); a body without one ends in ArrayIndexOutOfBoundsException.
		int start = 0;
		while (!(body[start] == 'P' && body[start + 1] == 'K' && body[start + 2] == 3 && body[start + 3] == 4)) {
			start++;
		}
		List<String> names = new ArrayList<>();
		try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(body, start,
				body.length - start))) {
			// Names are returned in stream order, so callers that need a fixed order sort them.
			for (java.util.zip.ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				names.add(e.getName());
			}
		}
		return names;
	}

	@Test
	void contentsOfALocalFolderAProjectOrALegacyRepositoryArriveAsAZip() throws Exception {
		// One reply serves every upload in this test, since all three sources go to project prod
		// at "/".
		v10.reply("POST /api/v1/repositories/prod/contents/master?location=%2F", 200, "{}");
		// The folder dir/repo/project is the repository entry //admin_test/project, so it can
		// serve as the LOCAL source.
		Files.createDirectories(dir.resolve("repo/project/Processes"));
		Files.writeString(dir.resolve("repo/project/Processes/a.rmp"), "<process/>");
		Files.writeString(dir.resolve("repo/project/readme.txt"), "r");
		List<String> lines = addContents("hub10", p("source_repository_type", "LOCAL")
				+ p("source_repository_folder", "//admin_test/project"));
		assertEquals("sourceRepositoryType,targetProjectName,targetLocation,targetRef,bytesUploaded,uploadStarted,uploadFinished",
				lines.get(0));
		assertTrue(lines.get(1).startsWith("LOCAL,prod,/,master,"), lines.toString());
		// Sorted because the order of entries in the uploaded zip is not fixed by this test.
		assertEquals(List.of("Processes/a.rmp", "readme.txt"), uploadedZip().stream().sorted().toList());

		// A one-entry zip, served as the download for the project and legacy sources, so both
		// uploads should carry exactly its entry name.
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
			out.putNextEntry(new java.util.zip.ZipEntry("from/server.rmp"));
			out.write(1);
		}
		v10.reply("GET /api/v1/repositories/dev/archive/master?location=%2F", 200, zip.toByteArray());
		assertTrue(addContents("hub10", p("source_project_name", "dev")).get(1).startsWith("PROJECT,prod,/,master,"));
		assertEquals(List.of("from/server.rmp"), uploadedZip());
		// The legacy path joins the resources prefix and the location "/home", which gives the
		// double slash this key must match.
		v9.reply("GET /api/rest/resources//home?format=zip", 200, zip.toByteArray());
		assertTrue(addContents("hub9", p("source_repository_type", "LEGACY") + p("source_location", "/home")).get(1)
				.startsWith("LEGACY,prod,/,master,"));
		assertEquals(List.of("from/server.rmp"), uploadedZip());
		// A LEGACY source on a version-10 connection is refused with a message naming versions 10
		// and up.
		lines = addContents("hub10", p("source_repository_type", "LEGACY"));
		assertTrue(String.join("\n", lines).contains("versions >= 10 only support"), lines.toString());
	}

	@Test
	void accessRightsOfRemoteEntriesChangeAndVerify() throws Exception {
		// Registered only for this test and removed in finally, so other tests never see it.
		com.solrevex.repository.internal.remote.RemoteRepository remote = new com.solrevex.repository.internal.remote.RemoteRepository("remote");
		RepositoryManager.getInstance(null).addRepository(remote);
		try {
			remote.createEntry("/a");
			remote.createEntry("/b");
			// Entries in additional_entries get the same change as the main entry, so /b must end
			// with the same rights as /a.
			String enumeration = "<enumeration key=\"additional_entries\">" + p("entry", "//remote/b") + "</enumeration>";
			assertEquals(List.of("exit 0"), rights(p("entry", "//remote/a") + enumeration + p("group", "analysts")
					+ p("read", "Grant") + p("write", "Reject")));
			for (String path : List.of("/a", "/b")) {
				com.solrevex.repository.internal.remote.model.AccessRights right = remote.locate(path).getAccessRights().get(0);
				// execute was not given and comes out as IGNORE, while "Grant" and "Reject" are
				// stored as GRANT and REJECT.
				assertEquals(List.of("analysts", "GRANT", "REJECT", "IGNORE"), List.of(right.getGroup(), right.getRead(),
						right.getWrite(), right.getExecute()));
			}
			// Naming only the group, with no rights, leaves /a with an empty access-rights list.
			assertEquals(List.of("exit 0"), rights(p("entry", "//remote/a") + p("group", "analysts")));
			assertEquals(List.of(), remote.locate("/a").getAccessRights());
			// An entry in the local repository makes the operator fail with exit 1.
			List<String> lines = rights(p("entry", "//admin_test/hub10") + p("group", "analysts"));
			assertEquals("exit 1", lines.get(lines.size() - 1));
		} finally {
			RepositoryManager.getInstance(null).removeRepository(remote);
		}
	}

	static List<String> rights(String parameters) throws Exception {
		// No ports are wired here: the operator gets all its entries from its parameters.
		Path process = Files.writeString(Files.createTempFile(dir, "process", ".xml"),
				"<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
						+ "<operator class=\"admin:edit_access_rights\" name=\"Op\">" + parameters + "</operator></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int exit = Launcher.run(process.toFile(), List.of(), new PrintStream(out, true, StandardCharsets.UTF_8));
		List<String> lines = new ArrayList<>(out.toString(StandardCharsets.UTF_8).lines().toList());
		lines.add("exit " + exit);
		return lines;
	}
}
