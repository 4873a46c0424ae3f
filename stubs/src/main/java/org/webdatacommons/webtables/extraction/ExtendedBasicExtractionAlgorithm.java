// Stand-in for org.webdatacommons.webtables, which no registry serves: finds the data tables of a page. Each <table>
// of at least two rows and two columns that holds no nested table becomes a dataset; its first row of <th> cells (else
// its first row) is the header; a cell that a row lacks has no value (null). No page gives no tables.
package org.webdatacommons.webtables.extraction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.webdatacommons.webtables.extraction.model.DocumentMetadata;
import org.webdatacommons.webtables.extraction.stats.HashMapStatsData;
import org.webdatacommons.webtables.tools.data.Dataset;

public class ExtendedBasicExtractionAlgorithm {

	private final boolean detectHeader;
	private final Predicate<Element> tableFilter;

	/**
	 * @param stats the run's statistics
	 * @param detectHeader whether a header row is taken (else every row is data)
	 * @param tableFilter which tables to look at (null: all)
	 */
	public ExtendedBasicExtractionAlgorithm(HashMapStatsData stats, boolean detectHeader, Predicate<Element> tableFilter) {
		this.detectHeader = detectHeader;
		this.tableFilter = tableFilter;
	}

	public List<Dataset> extract(Document document, DocumentMetadata metadata) throws InterruptedException {
		List<Dataset> datasets = new ArrayList<>();
		if (document == null) {
			return datasets;
		}
		for (Element table : document.select("table")) {
			if (Thread.interrupted()) {
				throw new InterruptedException("Table extraction interrupted.");
			}
			if (table.select("table").size() > 1 || (tableFilter != null && !tableFilter.test(table))) {
				continue;
			}
			List<Elements> rows = new ArrayList<>();
			int columns = 0;
			for (Element row : table.select("> tr, > thead > tr, > tbody > tr, > tfoot > tr")) {
				Elements cells = row.children().select("th, td");
				rows.add(cells);
				columns = Math.max(columns, cells.size());
			}
			if (rows.size() < 2 || columns < 2) {
				continue;
			}
			String[][] relation = new String[columns][rows.size()];
			int headerRow = -1;
			for (int r = 0; r < rows.size(); r++) {
				Elements cells = rows.get(r);
				for (int c = 0; c < cells.size(); c++) {
					relation[c][r] = cells.get(c).text();
				}
				if (headerRow < 0 && cells.stream().allMatch(cell -> cell.tagName().equals("th"))) {
					headerRow = r;
				}
			}
			headerRow = Math.max(headerRow, 0);
			Element caption = table.selectFirst("> caption");
			datasets.add(new Dataset(relation, detectHeader, headerRow, keyColumn(relation, detectHeader ? headerRow + 1 : 0),
					caption == null ? "" : caption.text(), document.title()));
		}
		return datasets;
	}

	private static int keyColumn(String[][] relation, int firstRow) {
		for (int c = 0; c < relation.length; c++) {
			Set<String> values = new HashSet<>();
			boolean key = true;
			for (int r = firstRow; r < relation[c].length && key; r++) {
				key = relation[c][r] != null && !relation[c][r].isEmpty() && values.add(relation[c][r]);
			}
			if (key) {
				return c;
			}
		}
		return -1;
	}
}
