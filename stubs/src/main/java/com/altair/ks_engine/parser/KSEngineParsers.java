// Stand-in for com.altair.ks_engine, which no registry serves: reads the stand-in engine's documents (JSON): a rendered
// tree into nodes and edges, a model's schema into its columns by index, and a rendered tree's candidate splits into
// a split report (ranked by information gain, the stand-in engine's one measure, whichever measure is named).
package com.altair.ks_engine.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.altair.ks_engine.bridge.exception.KSEngineParserException;
import com.altair.ks_engine.models.KSTreeMeasure;
import com.altair.ks_engine.parser.schema.KSAttribute;
import com.altair.ks_engine.parser.splitreport.KSSplit;
import com.altair.ks_engine.parser.splitreport.KSSplitReport;
import com.altair.ks_engine.parser.tree.Frequency;
import com.altair.ks_engine.parser.tree.KSDecisionTree;
import com.altair.ks_engine.parser.tree.Range;
import com.altair.ks_engine.parser.tree.TreeEdge;
import com.altair.ks_engine.parser.tree.TreeNode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.tools.container.Pair;

public final class KSEngineParsers {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private KSEngineParsers() {}

	public static KSDecisionTree parseDecisionTree(String treeDoc) throws KSEngineParserException {
		JsonNode doc = read(treeDoc);
		TreeNode root = null;
		List<TreeNode> children = new ArrayList<>();
		for (JsonNode json : doc.path("nodes")) {
			List<TreeNode.Value> distribution = values(json.path("distribution"));
			Set<String> directChildren = new LinkedHashSet<>();
			json.path("children").forEach(child -> directChildren.add(child.asText()));
			TreeNode node = new TreeNode(json.path("id").asText(), json.path("iv").asInt(-1), json.path("dv").asInt(-1),
					json.path("total").asInt(), new TreeNode.Distribution("discrete-dist",
					distribution.toArray(new TreeNode.Value[0])), directChildren);
			if (node.getId().equals(doc.path("root").asText())) {
				root = node;
			} else {
				children.add(node);
			}
		}
		if (root == null) {
			throw new KSEngineParserException("The tree document holds no root node");
		}
		List<TreeEdge> edges = new ArrayList<>();
		for (JsonNode json : doc.path("edges")) {
			List<Range> ranges = new ArrayList<>();
			for (JsonNode range : json.path("ranges")) {
				List<Pair<String, String>> bounds = new ArrayList<>();
				range.forEach(bound -> bounds.add(new Pair<>(bound.get(0).asText(), bound.get(1).asText())));
				ranges.add(new Range(bounds));
			}
			edges.add(new TreeEdge(json.path("parent").asText(), json.path("child").asText(), values(json.path("list")),
					ranges, frequencies(json.path("listFrequencies")), frequencies(json.path("rangeFrequencies"))));
		}
		return new KSDecisionTree(root, children, edges);
	}

	public static Map<Integer, KSAttribute> parseSchemaRender(String schemaDoc) throws KSEngineParserException {
		Map<Integer, KSAttribute> schema = new HashMap<>();
		for (JsonNode json : read(schemaDoc)) {
			schema.put(json.path("index").asInt(), new KSAttribute(json.path("name").asText(),
					KSAttribute.Display.valueOf(json.path("display").asText())));
		}
		return schema;
	}

	public static KSSplitReport parseSplitReport(String treeDoc, String schemaDoc, KSTreeMeasure measure)
			throws KSEngineParserException {
		parseSchemaRender(schemaDoc);
		List<KSSplit> splits = new ArrayList<>();
		Map<String, Double> ranks = new HashMap<>();
		Map<String, Double> infoValues = new HashMap<>();
		Map<String, Integer> branches = new HashMap<>();
		for (JsonNode json : read(treeDoc).path("splits")) {
			String column = json.path("column").asText();
			double info = json.path("info").isNumber() ? json.path("info").asDouble() : Double.NaN;
			ranks.put(column, Double.NaN);
			infoValues.put(column, info);
			branches.put(column, json.path("branches").asInt());
			if (info > 0) {
				splits.add(new KSSplit(column, json.path("columnID").asText(),
						KSSplit.GroupType.valueOf(json.path("group").asText()), info));
			}
		}
		splits.sort(Comparator.comparingDouble(KSSplit::getInfoValue).reversed());
		for (int i = 0; i < splits.size(); i++) {
			ranks.put(splits.get(i).getColumnName(), i + 1.0);
		}
		return new KSSplitReport(splits, ranks, infoValues, branches, "Information gain");
	}

	private static JsonNode read(String doc) throws KSEngineParserException {
		try {
			return MAPPER.readTree(doc);
		} catch (IOException | IllegalArgumentException e) {
			throw new KSEngineParserException("Could not read the engine's document: " + e.getMessage(), e);
		}
	}

	private static List<TreeNode.Value> values(JsonNode array) {
		List<TreeNode.Value> values = new ArrayList<>();
		array.forEach(json -> values.add(new TreeNode.Value(json.path("name").asText(""), json.path("type").asText(),
				json.path("value").asText())));
		return values;
	}

	private static List<Frequency> frequencies(JsonNode array) {
		List<Frequency> frequencies = new ArrayList<>();
		array.forEach(json -> frequencies.add(new Frequency(json.path("weighted").asText(),
				json.path("unweighted").asText())));
		return frequencies;
	}
}
