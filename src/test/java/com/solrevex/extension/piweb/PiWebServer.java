/*
 * Serves a small imitation of the PI Web API over loopback HTTP or HTTPS, so tests can hit real
 * endpoints. Both contexts, /piwebapi and /secure after its Basic check, go to handle, which
 * strips the base and routes by method and path. GETs resolve Web IDs to Points through point,
 * then build value lists with values, which reads times through time and duration relative to NOW.
 * POSTs go either to batch, which gives a per-request 207, or to publish, after being appended to
 * published. The tests fill points with add before issuing requests and read published afterwards,
 * while the server's handler threads append to it.
 */
package com.solrevex.extension.piweb;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * A small PI Web API on loopback for the tests: points of the data server "pisrv" with their stored values (found by
 * the name payload of their Web IDs, names case-insensitive), time strings relative to a fixed "now", recorded,
 * interpolated and summary values of stream sets, streams and expressions ('Name'*k), and recorded values sent to
 * it. Under /secure it asks for basic authentication as pi / secret.
 */
final class PiWebServer {

	/**
	 * Fixed "now": "*" and every relative time resolve against it, so the answers never depend on
	 * the clock.
	 */
	static final Instant NOW = Instant.parse("2024-01-01T06:00:00Z");
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Matches forms such as "*-1d" or "*+30m". The sign is required, and the unit is one of s, m,
	 * h or d.
	 */
	private static final Pattern RELATIVE = Pattern.compile("\\*([+-]\\d+)([smhd])");
	/**
	 * The whole expression must match, for example "'Sinusoid' * 2": group 1 is the point name and
	 * group 2 an integer factor.
	 */
	private static final Pattern EXPRESSION = Pattern.compile("'(\\w+)'\\s*\\*\\s*(\\d+)");

	/** A point: its type and values by time (a JSON node each). */
	record Point(String name, String type, TreeMap<Instant, JsonNode> values) {
	}

	/**
	 * Keyed by the lower-cased name so that Web ID and expression lookups ignore case, while Point
	 * keeps the original spelling.
	 */
	final Map<String, Point> points = new LinkedHashMap<>();
	/** The body and query of every POST to /streamsets/recorded. */
	final List<String[]> published = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	/**
	 * A null context gives plain HTTP, and any other gives HTTPS. Port 0 picks a free port, which
	 * url() reports.
	 */
	PiWebServer(SSLContext ssl) throws IOException {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		if (ssl == null) {
			server = HttpServer.create(address, 0);
		} else {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/piwebapi", e -> handle(e, "/piwebapi"));
		server.createContext("/secure", e -> {
			String expected = "Basic " + Base64.getEncoder().encodeToString("pi:secret".getBytes(StandardCharsets.UTF_8));
			// A missing or different Authorization header gets 401 with a Basic challenge, and
			// handle is never reached.
			if (!expected.equals(e.getRequestHeaders().getFirst("Authorization"))) {
				e.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"pi\"");
				send(e, 401, "{\"Errors\":[\"Unauthorized\"]}");
			} else {
				handle(e, "/secure");
			}
		});
		server.start();
	}

	void add(String name, String type, Object... timesAndValues) {
		TreeMap<Instant, JsonNode> values = new TreeMap<>();
		// Arguments come in pairs of an ISO-8601 instant string and a value. valueToTree keeps
		// numbers numeric and strings textual, and adding a name again replaces the point.
		for (int i = 0; i < timesAndValues.length; i += 2) {
			values.put(Instant.parse((String) timesAndValues[i]), JSON.valueToTree(timesAndValues[i + 1]));
		}
		points.put(name.toLowerCase(), new Point(name, type, values));
	}

	String url(String base) {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + base;
	}

	void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange e, String base) throws IOException {
		try {
			// Keeps only what follows the base, such as "/streams/{webId}/recorded".
			String path = e.getRequestURI().getPath().substring(base.length());
			Map<String, List<String>> query = query(e.getRequestURI().getRawQuery());
			if ("POST".equals(e.getRequestMethod())) {
				String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (path.equals("/batch")) {
					send(e, 207, JSON.writeValueAsString(batch(JSON.readTree(body))));
				} else {
					// Every POST except /batch is recorded as {body, raw query} before it is
					// answered. The body must be a JSON array, or the cast fails and the catch
					// answers 400.
					published.add(new String[] { body, e.getRequestURI().getRawQuery() });
					publish(e, (ArrayNode) JSON.readTree(body));
				}
			} else if (path.equals("/system")) {
				send(e, 200, "{\"ProductTitle\":\"PI Web API 2019 SP1\",\"ProductVersion\":\"1.13.0.6518\"}");
			} else if (path.startsWith("/streamsets/")) {
				ArrayNode items = JSON.createArrayNode();
				// One item per webId, in query order. With no webId, get returns null, and the
				// NullPointerException is answered with 400.
				for (String webId : query.get("webId")) {
					ObjectNode item = items.addObject().put("WebId", webId);
					ArrayNode values = values(path.substring("/streamsets/".length()), point(webId), query);
					// For "/streamsets/end" the kind is "end", so each stream gets its single last
					// value as "Value" instead of an "Items" list.
					if (path.endsWith("/end")) {
						item.set("Value", values.get(values.size() - 1));
					} else {
						item.set("Items", values);
					}
				}
				send(e, 200, "{\"Items\":" + items + "}");
			} else if (path.startsWith("/streams/")) {
				// "/streams/{webId}/{kind}" splits into "", "streams", webId and kind.
				String[] parts = path.split("/");
				send(e, 200, "{\"Items\":" + values(parts[3], point(parts[2]), query) + "}");
			} else if (path.startsWith("/calculation/")) {
				Matcher m = EXPRESSION.matcher(first(query, "expression", ""));
				// Calculations must target the data server itself, whose Web ID resolves to the
				// nameless point. A named point or a non-matching expression gets 400.
				if (!m.matches() || !point(first(query, "webId", "")).name().isEmpty()) {
					send(e, 400, "{\"Errors\":[\"Bad expression\"]}");
					return;
				}
				// An unknown name gives null here, and the NullPointerException that follows
				// becomes a 400.
				Point source = points.get(m.group(1).toLowerCase());
				double k = Double.parseDouble(m.group(2));
				TreeMap<Instant, JsonNode> scaled = new TreeMap<>();
				source.values().forEach((t, v) -> scaled.put(t, JSON.valueToTree(v.asDouble() * k)));
				String kind = path.substring("/calculation/".length());
				// "intervals" is served as interpolated values, and other kinds pass through
				// unchanged. The scaled point is typed "Float64", so interpolation never rounds
				// it.
				send(e, 200, "{\"Items\":" + values(kind.equals("intervals") ? "interpolated" : kind,
						new Point("Value", "Float64", scaled), query) + "}");
			} else {
				send(e, 404, "{}");
			}
		} catch (RuntimeException ex) {
			send(e, 400, "{\"Errors\":[\"" + ex + "\"]}");
		}
	}

	/** The point of a Web ID: "P1DP" + the URL-safe Base64 of its path; the data server's Web ID gives a nameless point. */
	private Point point(String webId) {
		// Drops the four-character prefix and decodes the rest. A path without a backslash belongs
		// to the data server; otherwise the part after the last backslash is the name, so
		// "\\pisrv\Sinusoid" looks up "sinusoid".
		String path = new String(Base64.getUrlDecoder().decode(webId.substring(4)), StandardCharsets.UTF_8);
		if (!path.contains("\\")) {
			return new Point("", "", new TreeMap<>());
		}
		Point point = points.get(path.substring(path.lastIndexOf('\\') + 1).toLowerCase());
		if (point == null) {
			throw new IllegalArgumentException("Unknown point " + path);
		}
		return point;
	}

	private ObjectNode batch(JsonNode requests) {
		ObjectNode answers = JSON.createObjectNode();
		requests.fields().forEachRemaining(request -> {
			URI resource = URI.create(request.getValue().get("Resource").asText());
			// A resource path "/piwebapi/points/{webId}" splits so that parts[2] is the collection
			// and parts[3] the Web ID.
			String[] parts = resource.getPath().split("/");
			ObjectNode answer = answers.putObject(request.getKey());
			try {
				Point point = point(parts[3]);
				if (parts[2].equals("points")) {
					answer.put("Status", 200).putObject("Content").put("WebId", parts[3]).put("Name", point.name())
							.put("PointType", point.type());
				} else {
					// Other resources answer with a single item whose timestamp is their "time"
					// query value resolved through time(), defaulting to NOW.
					String time = first(query(resource.getRawQuery()), "time", "*");
					answer.put("Status", 200).putObject("Content").putArray("Items").addObject().put("Timestamp",
							time(time).toString());
				}
			} catch (IllegalArgumentException ex) {
				// An unknown point or bad Base64 fails only its own request with 404; the other
				// requests in the batch are still answered.
				answer.put("Status", 404).putObject("Content").putArray("Errors").add(ex.getMessage());
			}
		});
		return answers;
	}

	/** The values of a point between startTime and endTime: recorded, interpolated at the interval or summarized. */
	private ArrayNode values(String kind, Point point, Map<String, List<String>> query) {
		// Without parameters, the range runs from one day before NOW up to NOW.
		Instant start = time(first(query, "startTime", "*-1d"));
		Instant end = time(first(query, "endTime", "*"));
		ArrayNode items = JSON.createArrayNode();
		if (kind.equals("end")) {
			// "end" ignores the range and returns only the newest value.
			Map.Entry<Instant, JsonNode> last = point.values().lastEntry();
			items.addObject().put("Timestamp", last.getKey().toString()).set("Value", last.getValue());
		} else if (kind.equals("recorded")) {
			// Both ends are inclusive. The copy lets boundary values be added without touching the
			// point.
			TreeMap<Instant, JsonNode> inRange = new TreeMap<>(point.values().subMap(start, true, end, true));
			if ("Outside".equals(first(query, "boundaryType", "Inside"))) {
				// "Outside" adds the nearest value before start and the nearest after end, when
				// they exist.
				add(inRange, point.values().lowerEntry(start));
				add(inRange, point.values().higherEntry(end));
			}
			int max = Integer.parseInt(first(query, "maxCount", "1000"));
			// maxCount trims in time order after the boundary values are added, so it can cut off
			// the later boundary.
			inRange.entrySet().stream().limit(max)
					.forEach(v -> items.addObject().put("Timestamp", v.getKey().toString()).set("Value", v.getValue()));
		} else if (kind.equals("interpolated")) {
			// The step comes from "interval", then "sampleInterval", then 1h. Start and end are
			// both included, so 00:00 to 02:00 at 1h gives three values.
			Duration step = duration(first(query, "interval", first(query, "sampleInterval", "1h")));
			for (Instant t = start; !t.isAfter(end); t = t.plus(step)) {
				items.addObject().put("Timestamp", t.toString()).set("Value", interpolate(point, t));
			}
		} else {
			String type = first(query, "summaryType", "Total");
			Duration step = duration(first(query, "summaryDuration", "1d"));
			for (Instant t = start; t.isBefore(end); t = t.plus(step)) {
				// Each bucket is [t, t+step), cut off at end. With the defaults, start *-1d and
				// end * with a 1d step give exactly one bucket.
				double[] v = point.values().subMap(t, true, t.plus(step).isAfter(end) ? end : t.plus(step), false).values()
						.stream().mapToDouble(JsonNode::asDouble).toArray();
				ObjectNode value = items.addObject().put("Type", type).putObject("Value").put("Timestamp", t.toString());
				value.put("Value", summary(type, v));
			}
		}
		return items;
	}

	private static void add(TreeMap<Instant, JsonNode> values, Map.Entry<Instant, JsonNode> entry) {
		if (entry != null) {
			values.put(entry.getKey(), entry.getValue());
		}
	}

	private static JsonNode interpolate(Point point, Instant t) {
		Map.Entry<Instant, JsonNode> before = point.values().floorEntry(t);
		Map.Entry<Instant, JsonNode> after = point.values().ceilingEntry(t);
		// Before the first value, after the last one, exactly on a value, or for non-numeric
		// values, the neighbouring value is returned unchanged.
		if (before == null || after == null || before.equals(after) || !before.getValue().isNumber()) {
			return before != null ? before.getValue() : after.getValue();
		}
		// For example, 10 at 00:00 and 20 at 02:00 give share 0.5 at 01:00, so the value is 15.
		double share = (double) Duration.between(before.getKey(), t).toMillis()
				/ Duration.between(before.getKey(), after.getKey()).toMillis();
		double value = before.getValue().asDouble() + share * (after.getValue().asDouble() - before.getValue().asDouble());
		// Points whose type starts with "Int" get a rounded whole number.
		return JSON.valueToTree(point.type().startsWith("Int") ? Math.round(value) : value);
	}

	private static double summary(String type, double[] v) {
		// An empty bucket gives NaN for Average, Minimum and Maximum, while Total and Count give
		// 0.
		double mean = java.util.Arrays.stream(v).average().orElse(Double.NaN);
		double squares = java.util.Arrays.stream(v).map(x -> (x - mean) * (x - mean)).sum();
		// Rounds to three decimals so that square roots compare as exact values.
		Function<Double, Double> round = x -> Math.round(x * 1000) / 1000.0;
		switch (type) {
			case "Total": return java.util.Arrays.stream(v).sum();
			case "Average": return mean;
			case "Minimum": return java.util.Arrays.stream(v).min().orElse(Double.NaN);
			case "Maximum": return java.util.Arrays.stream(v).max().orElse(Double.NaN);
			case "Range": return summary("Maximum", v) - summary("Minimum", v);
			// The sample deviation divides by n−1: for 1, 2 and 3 the squares sum to 2, and
			// sqrt(2/2) = 1.0.
			case "StdDev": return round.apply(Math.sqrt(squares / (v.length - 1)));
			case "PopulationStdDev": return round.apply(Math.sqrt(squares / v.length));
			case "Count": return v.length;
			case "PercentGood": return 100;
			default: throw new IllegalArgumentException("Unknown summary type " + type);
		}
	}

	/** Answers a write: 202, or 207 with a failed substatus for streams of the point "Locked". */
	private void publish(HttpExchange e, ArrayNode streams) throws IOException {
		boolean failed = false;
		ArrayNode items = JSON.createArrayNode();
		for (JsonNode stream : streams) {
			// Only a point named exactly "Locked" fails; each of its values gets substatus 409,
			// and values of other streams get 204.
			boolean locked = point(stream.get("WebId").asText()).name().equals("Locked");
			failed |= locked;
			ArrayNode results = items.addObject().putArray("Items");
			stream.get("Items").forEach(v -> results.addObject().put("Substatus", locked ? 409 : 204));
		}
		if (failed) {
			send(e, 207, "{\"Items\":" + items + "}");
		} else {
			// -1 means no body; close() ends the exchange without writing one.
			e.sendResponseHeaders(202, -1);
			e.close();
		}
	}

	private static Instant time(String time) {
		Matcher m = RELATIVE.matcher(time.trim());
		// The order matters: "*" returns NOW, then the relative form is tried, and anything else
		// must be an ISO instant.
		if (time.trim().equals("*")) {
			return NOW;
		} else if (m.matches()) {
			Duration unit = Duration.of(1, java.time.temporal.ChronoUnit.valueOf(
					Map.of("s", "SECONDS", "m", "MINUTES", "h", "HOURS", "d", "DAYS").get(m.group(2))));
			return NOW.plus(unit.multipliedBy(Long.parseLong(m.group(1))));
		}
		return Instant.parse(time.trim());
	}

	private static Duration duration(String text) {
		// The length of time from NOW: "1h" becomes "*+1h", which is one hour.
		return Duration.between(NOW, time("*+" + text));
	}

	private static String first(Map<String, List<String>> query, String key, String defaultValue) {
		List<String> values = query.get(key);
		// Only the first value of a repeated key is used; an absent key gives the default.
		return values == null ? defaultValue : values.get(0);
	}

	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> query = new LinkedHashMap<>();
		if (raw != null) {
			// Keys and values are URL-decoded, a pair without "=" gets "", and repeated keys
			// collect every value in order, as webId does.
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
						.add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static void send(HttpExchange e, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().add("Content-Type", "application/json");
		// The declared length matches the UTF-8 bytes exactly, so the body is sent with a fixed
		// length.
		e.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(bytes);
		}
	}
}
