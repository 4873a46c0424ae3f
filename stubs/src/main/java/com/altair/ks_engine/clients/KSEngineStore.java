// Stand-in for com.altair.ks_engine, which no registry serves: the stand-in engine's own work. A workspace is a folder in
// the engine's workspace location; data is the table text that the writer given to the data client wrote (read back
// with the column types noted beside it); a model is a folder with its columns, settings and grown tree. Trees grow on
// that data with one split measure, the information gain (entropy) of the target: a nominal column splits into one
// branch per value, a numerical one at its best threshold; missing values go to a branch of their own.
package com.altair.ks_engine.clients;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.altair.ks_engine.bridge.KSEngineBridge;
import com.altair.ks_engine.bridge.exception.KSEngineNotReadyException;
import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solrevex.belt.column.Column;

final class KSEngineStore {

	static final ObjectMapper MAPPER = new ObjectMapper();
	static final String ROOT_ID = "x";
	private static final String SEPARATOR = "\u001F";

	/** A stored table read back: column names, types and values (Double, NaN for missing; else String or null). */
	static final class Data {
		final List<String> names = new ArrayList<>();
		final List<Column.TypeId> types = new ArrayList<>();
		final List<Object[]> rows = new ArrayList<>();

		boolean isNumeric(int column) {
			Column.TypeId type = types.get(column);
			return type == Column.TypeId.REAL || type == Column.TypeId.INTEGER_53_BIT;
		}

		boolean isMissing(int row, int column) {
			Object value = rows.get(row)[column];
			return value == null || value instanceof Double d && d.isNaN();
		}
	}

	/** A node of a grown tree: the column its children split on (-1 for a leaf) and its children. */
	public static final class Node {
		public String id;
		public int splitColumn = -1;
		public List<Branch> children = new ArrayList<>();
	}

	/** A child with the values that lead to it: nominal values, or a numerical range; missing values or not. */
	public static final class Branch {
		public List<String> values;
		public Double lower;
		public Double upper;
		public boolean missing;
		public Node node;

		boolean accepts(Data data, int row, int column) {
			if (data.isMissing(row, column)) {
				return missing;
			}
			Object value = data.rows.get(row)[column];
			if (values != null) {
				return values.contains(value);
			}
			if (lower == null && upper == null) {
				return false;
			}
			double v = (Double) value;
			return (lower == null || v > lower) && (upper == null || v <= upper);
		}
	}

	/** The best split of a column at a node: its gain and branches (empty where the column does not split). */
	static final class Split {
		final int column;
		double gain = Double.NaN;
		List<Branch> branches = new ArrayList<>();
		List<List<Integer>> rowsPerBranch = new ArrayList<>();

		Split(int column) {
			this.column = column;
		}
	}

	private KSEngineStore() {}

	static Path workspace(String workspace) throws KSEngineWorkspaceException {
		try {
			return Paths.get(KSEngineBridge.INSTANCE.getWorkspaceLocation()).resolve(workspace);
		} catch (KSEngineNotReadyException e) {
			throw new KSEngineWorkspaceException(e.getMessage(), e);
		}
	}

	static Path existingWorkspace(String workspace) throws KSEngineWorkspaceException {
		Path dir = workspace(workspace);
		if (!Files.isDirectory(dir)) {
			throw new KSEngineWorkspaceException("No workspace " + workspace);
		}
		return dir;
	}

	static Path dataFile(String workspace, String dataName) throws KSEngineWorkspaceException {
		return existingWorkspace(workspace).resolve("data").resolve(dataName + ".table");
	}

	static Path modelDir(String workspace, String model) throws KSEngineWorkspaceException {
		return existingWorkspace(workspace).resolve("models").resolve(model);
	}

	static void deleteTree(Path dir) throws KSEngineWorkspaceException {
		if (!Files.exists(dir)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(dir)) {
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.delete(path);
			}
		} catch (IOException e) {
			throw new KSEngineWorkspaceException("Could not delete " + dir, e);
		}
	}

	static Data readData(String workspace, String dataName) throws KSEngineWorkspaceException {
		Path file = dataFile(workspace, dataName);
		Data data = new Data();
		try {
			for (String line : Files.readAllLines(file.resolveSibling(dataName + ".types"), StandardCharsets.UTF_8)) {
				data.types.add(Column.TypeId.valueOf(line));
			}
			List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
			data.names.addAll(List.of(lines.get(0).split(",", -1)));
			for (String line : lines.subList(1, lines.size())) {
				String[] cells = line.split(",", -1);
				if (cells.length != data.names.size()) {
					throw new KSEngineWorkspaceException("Data " + dataName + ": a row of " + cells.length + " values");
				}
				Object[] row = new Object[cells.length];
				for (int c = 0; c < cells.length; c++) {
					row[c] = data.isNumeric(c) ? Double.valueOf(cells[c]) : "null".equals(cells[c]) ? null : cells[c];
				}
				data.rows.add(row);
			}
		} catch (IOException | RuntimeException e) {
			throw new KSEngineWorkspaceException("Could not read data " + dataName + ": " + e.getMessage(), e);
		}
		return data;
	}

	static int cardinality(Data data, int column) {
		TreeSet<String> values = new TreeSet<>();
		for (int row = 0; row < data.rows.size(); row++) {
			if (!data.isMissing(row, column)) {
				values.add(String.valueOf(data.rows.get(row)[column]));
			}
		}
		return values.size();
	}

	static Properties readModel(String workspace, String model) throws KSEngineWorkspaceException {
		Path file = modelDir(workspace, model).resolve("model.properties");
		if (!Files.exists(file)) {
			throw new KSEngineWorkspaceException("No model " + model + " in workspace " + workspace);
		}
		Properties properties = new Properties();
		try (var in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			properties.load(in);
		} catch (IOException e) {
			throw new KSEngineWorkspaceException("Could not read model " + model, e);
		}
		return properties;
	}

	static void writeModel(String workspace, String model, Properties properties) throws KSEngineWorkspaceException {
		Path dir = modelDir(workspace, model);
		try (var out = Files.newBufferedWriter(Files.createDirectories(dir).resolve("model.properties"),
				StandardCharsets.UTF_8)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new KSEngineWorkspaceException("Could not write model " + model, e);
		}
	}

	static List<String> modelColumns(Properties model) {
		return List.of(model.getProperty("columns").split(SEPARATOR));
	}

	static String joinColumns(List<String> columns) {
		return String.join(SEPARATOR, columns);
	}

	static Node readTree(String workspace, String model) throws KSEngineWorkspaceException {
		Path file = modelDir(workspace, model).resolve("tree.json");
		if (!Files.exists(file)) {
			throw new KSEngineWorkspaceException("Model " + model + " is not trained");
		}
		try {
			return MAPPER.readValue(file.toFile(), Node.class);
		} catch (IOException e) {
			throw new KSEngineWorkspaceException("Could not read the tree of model " + model, e);
		}
	}

	static void writeTree(String workspace, String model, Node root) throws KSEngineWorkspaceException {
		try {
			MAPPER.writeValue(modelDir(workspace, model).resolve("tree.json").toFile(), root);
		} catch (IOException e) {
			throw new KSEngineWorkspaceException("Could not write the tree of model " + model, e);
		}
	}

	/** Copies the file where it exists (the tree kept by a transaction, or put back). */
	static void copy(Path from, Path to) throws KSEngineWorkspaceException {
		try {
			if (Files.exists(from)) {
				Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new KSEngineWorkspaceException("Could not copy " + from, e);
		}
	}

	/** A model's trained tree with the data and settings it grows on. */
	static final class Model {
		final String workspace;
		final String name;
		final Properties properties;
		final Data data;
		/** Index in data of each model column, in the model's column order. */
		final int[] columns;
		final int target;
		final Node root;

		Model(String workspace, String name, boolean trained) throws KSEngineWorkspaceException {
			this.workspace = workspace;
			this.name = name;
			this.properties = readModel(workspace, name);
			this.data = readData(workspace, properties.getProperty("data"));
			List<String> names = modelColumns(properties);
			this.columns = new int[names.size()];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = data.names.indexOf(names.get(i));
				if (columns[i] < 0) {
					throw new KSEngineWorkspaceException("No column " + names.get(i) + " in the data");
				}
			}
			this.target = names.indexOf(properties.getProperty("target"));
			if (target < 0) {
				throw new KSEngineWorkspaceException("Model " + name + " has no target column");
			}
			this.root = trained ? readTree(workspace, name) : new Node();
			root.id = trained ? root.id : ROOT_ID;
		}

		void save() throws KSEngineWorkspaceException {
			writeTree(workspace, name, root);
		}

		double setting(String key, double defaultValue) {
			String value = properties.getProperty("setting." + key);
			return value == null ? defaultValue : Double.parseDouble(value);
		}

		/** A size setting in rows (a percentage of all rows where the model's sizes are percentages). */
		double size(String key) {
			double value = setting(key, 0);
			return Boolean.parseBoolean(properties.getProperty("setting.as_percent")) ? value / 100 * data.rows.size()
					: value;
		}

		Node find(String nodeId) throws KSEngineWorkspaceException {
			Node node = find(root, nodeId);
			if (node == null) {
				throw new KSEngineWorkspaceException("No node " + nodeId + " in model " + name);
			}
			return node;
		}

		private static Node find(Node node, String nodeId) {
			if (node.id.equals(nodeId)) {
				return node;
			}
			for (Branch branch : node.children) {
				Node found = find(branch.node, nodeId);
				if (found != null) {
					return found;
				}
			}
			return null;
		}

		/** The rows that reach the node, and the column its parent splits on (-1 for the root). */
		List<Integer> rows(Node node, int[] parentSplit) {
			List<Integer> all = new ArrayList<>();
			for (int row = 0; row < data.rows.size(); row++) {
				all.add(row);
			}
			parentSplit[0] = -1;
			return rows(root, node, all, parentSplit);
		}

		private List<Integer> rows(Node current, Node wanted, List<Integer> rows, int[] parentSplit) {
			if (current == wanted) {
				return rows;
			}
			for (Branch branch : current.children) {
				List<Integer> branchRows = rows.stream()
						.filter(row -> branch.accepts(data, row, columns[current.splitColumn])).toList();
				List<Integer> found = rows(branch.node, wanted, branchRows, parentSplit);
				if (found != null) {
					if (branch.node == wanted) {
						parentSplit[0] = current.splitColumn;
					}
					return found;
				}
			}
			return null;
		}

		/** The counts of each target value (in the order of targetValues) among the rows. */
		double[] counts(List<Integer> rows, List<Object> targetValues) {
			double[] counts = new double[targetValues.size()];
			for (int row : rows) {
				if (!data.isMissing(row, columns[target])) {
					counts[targetValues.indexOf(data.rows.get(row)[columns[target]])]++;
				}
			}
			return counts;
		}

		List<Object> targetValues() {
			TreeMap<String, Object> values = new TreeMap<>();
			for (int row = 0; row < data.rows.size(); row++) {
				if (!data.isMissing(row, columns[target])) {
					Object value = data.rows.get(row)[columns[target]];
					values.put(value instanceof Double d ? String.format("%030.10f", d) : String.valueOf(value), value);
				}
			}
			return new ArrayList<>(values.values());
		}

		private double entropy(List<Integer> rows, List<Object> targetValues) {
			double[] counts = counts(rows, targetValues);
			double total = 0;
			for (double count : counts) {
				total += count;
			}
			double entropy = 0;
			for (double count : counts) {
				if (count > 0) {
					entropy -= count / total * Math.log(count / total) / Math.log(2);
				}
			}
			return entropy;
		}

		/** The best split on the model column (its index among the model's columns) of the rows. */
		Split split(int modelColumn, List<Integer> rows) {
			Split split = new Split(modelColumn);
			int column = columns[modelColumn];
			if (modelColumn == target) {
				return split;
			}
			List<Integer> missing = rows.stream().filter(row -> data.isMissing(row, column)).toList();
			List<Integer> present = rows.stream().filter(row -> !data.isMissing(row, column)).toList();
			if (data.isNumeric(column)) {
				TreeSet<Double> values = new TreeSet<>();
				present.forEach(row -> values.add((Double) data.rows.get(row)[column]));
				Double previous = null;
				for (Double value : values) {
					if (previous != null) {
						double threshold = (previous + value) / 2;
						Branch low = new Branch();
						low.upper = threshold;
						Branch high = new Branch();
						high.lower = threshold;
						consider(split, rows, List.of(low, high), missing);
					}
					previous = value;
				}
			} else if (data.types.get(column) == Column.TypeId.NOMINAL || data.types.get(column) == Column.TypeId.TEXT) {
				TreeSet<String> values = new TreeSet<>();
				present.forEach(row -> values.add((String) data.rows.get(row)[column]));
				if (values.size() + (missing.isEmpty() ? 0 : 1) > 1) {
					List<Branch> branches = new ArrayList<>();
					for (String value : values) {
						Branch branch = new Branch();
						branch.values = List.of(value);
						branches.add(branch);
					}
					consider(split, rows, branches, missing);
				}
			}
			return split;
		}

		private void consider(Split split, List<Integer> rows, List<Branch> branches, List<Integer> missing) {
			List<Branch> all = new ArrayList<>(branches);
			if (!missing.isEmpty()) {
				Branch missingBranch = new Branch();
				missingBranch.missing = true;
				missingBranch.values = branches.get(0).values == null ? null : List.of();
				all.add(missingBranch);
			}
			List<Object> targetValues = targetValues();
			List<List<Integer>> parts = new ArrayList<>();
			double gain = entropy(rows, targetValues);
			for (Branch branch : all) {
				List<Integer> part = rows.stream().filter(row -> branch.accepts(data, row, columns[split.column])).toList();
				parts.add(part);
				gain -= (double) part.size() / rows.size() * entropy(part, targetValues);
			}
			if (Double.isNaN(split.gain) || gain > split.gain + 1e-12) {
				split.gain = gain;
				split.branches = all;
				split.rowsPerBranch = parts;
			}
		}

		/** Splits the node by the split: its children are the split's branches, as leaves. */
		static void apply(Node node, Split split) {
			node.children = new ArrayList<>();
			node.splitColumn = split.column;
			for (int i = 0; i < split.branches.size(); i++) {
				Branch branch = split.branches.get(i);
				branch.node = new Node();
				branch.node.id = node.id + "." + i;
				node.children.add(branch);
			}
		}

		/** Grows the node automatically to the depth (the node counts as 1) by the best splits the settings allow. */
		void grow(Node node, List<Integer> rows, int depth) {
			if (depth <= 1 || rows.size() < size("grow_automatic_stop_size") || rows.isEmpty()) {
				return;
			}
			double minWeight = size("min_weight");
			Split best = null;
			for (int c = 0; c < columns.length; c++) {
				Split split = split(c, rows);
				if (split.gain > 1e-12 && split.rowsPerBranch.stream().allMatch(part -> part.size() >= minWeight)
						&& (best == null || split.gain > best.gain + 1e-12)) {
					best = split;
				}
			}
			if (best != null) {
				apply(node, best);
				for (int i = 0; i < best.branches.size(); i++) {
					grow(best.branches.get(i).node, best.rowsPerBranch.get(i), depth - 1);
				}
			}
		}

		/** The tree from the node on, and the candidate splits of the node, as the engine renders them. */
		ObjectNode render(String nodeId) throws KSEngineWorkspaceException {
			Node start = find(nodeId);
			int[] parentSplit = new int[1];
			List<Integer> rows = rows(start, parentSplit);
			ObjectNode doc = MAPPER.createObjectNode();
			doc.put("root", start.id);
			List<Object> targetValues = targetValues();
			render(start, rows, parentSplit[0], targetValues, doc.putArray("nodes"), doc.putArray("edges"));
			ArrayNode splits = doc.putArray("splits");
			for (int c = 0; c < columns.length; c++) {
				if (c != target) {
					Split split = split(c, rows);
					splits.addObject().put("column", data.names.get(columns[c])).put("columnID", String.valueOf(c))
							.put("group", data.isNumeric(columns[c]) ? "CONTINUOUS" : "NOMINAL")
							.put("info", split.gain).put("branches", split.branches.size());
				}
			}
			return doc;
		}

		private void render(Node node, List<Integer> rows, int iv, List<Object> targetValues, ArrayNode nodes,
				ArrayNode edges) {
			ObjectNode json = nodes.addObject().put("id", node.id).put("iv", iv).put("dv", target).put("total", rows.size());
			double[] counts = counts(rows, targetValues);
			double total = 0;
			for (double count : counts) {
				total += count;
			}
			ArrayNode distribution = json.putArray("distribution");
			for (int i = 0; i < counts.length; i++) {
				distribution.addObject().put("name", String.valueOf(total > 0 ? counts[i] / total : 0))
						.put("type", targetType()).put("value", String.valueOf(targetValues.get(i)));
			}
			ArrayNode children = json.putArray("children");
			for (Branch branch : node.children) {
				children.add(branch.node.id);
				int column = columns[node.splitColumn];
				List<Integer> branchRows = rows.stream().filter(row -> branch.accepts(data, row, column)).toList();
				ObjectNode edge = edges.addObject().put("parent", node.id).put("child", branch.node.id);
				long missingRows = branchRows.stream().filter(row -> data.isMissing(row, column)).count();
				if (branch.values != null) {
					ArrayNode list = edge.putArray("list");
					ArrayNode frequencies = edge.putArray("listFrequencies");
					for (String value : branch.values) {
						list.addObject().put("type", "string").put("value", value);
						frequency(frequencies, branchRows.stream().filter(row -> value.equals(data.rows.get(row)[column])).count());
					}
					if (branch.missing) {
						list.addObject().put("type", "missing").put("value", "Missing");
						frequency(frequencies, missingRows);
					}
				} else {
					ArrayNode ranges = edge.putArray("ranges");
					ArrayNode frequencies = edge.putArray("rangeFrequencies");
					if (branch.lower != null || branch.upper != null) {
						ArrayNode range = ranges.addArray();
						range.addArray().add(branch.lower == null ? "infinity" : "open")
								.add(branch.lower == null ? "-Infinity" : String.valueOf(branch.lower));
						range.addArray().add(branch.upper == null ? "infinity" : "closed")
								.add(branch.upper == null ? "Infinity" : String.valueOf(branch.upper));
						frequency(frequencies, branchRows.size() - missingRows);
					}
					if (branch.missing) {
						ranges.addArray().addArray().add("missing").add("Missing");
						frequency(frequencies, missingRows);
					}
				}
				render(branch.node, branchRows, node.splitColumn, targetValues, nodes, edges);
			}
		}

		private static void frequency(ArrayNode frequencies, long count) {
			frequencies.addObject().put("weighted", String.valueOf(count)).put("unweighted", String.valueOf(count));
		}

		private String targetType() {
			return switch (data.types.get(columns[target])) {
				case REAL -> "real";
				case INTEGER_53_BIT -> "integer";
				case DATE_TIME -> "time";
				case TIME -> "time-of-day";
				default -> "string";
			};
		}

		/** The model's columns: index, name, type and how their splits show (ranges or value lists). */
		ArrayNode schema() {
			ArrayNode schema = MAPPER.createArrayNode();
			for (int c = 0; c < columns.length; c++) {
				schema.addObject().put("index", c).put("name", data.names.get(columns[c]))
						.put("type", data.types.get(columns[c]).name())
						.put("display", data.isNumeric(columns[c]) ? "RANGE" : "LIST");
			}
			return schema;
		}
	}
}
