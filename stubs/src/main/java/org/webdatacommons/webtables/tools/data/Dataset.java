// Stand-in for org.webdatacommons.webtables, which no registry serves: one data table of a page, its cells column by
// column (relation[column][row]), with its header row, key column and titles.
package org.webdatacommons.webtables.tools.data;

public class Dataset {

	public String[][] relation;
	private final boolean hasHeader;
	private final int headerRowIndex;
	private final int keyColumnIndex;
	private final String title;
	private final String pageTitle;

	public Dataset(String[][] relation, boolean hasHeader, int headerRowIndex, int keyColumnIndex, String title,
			String pageTitle) {
		this.relation = relation;
		this.hasHeader = hasHeader;
		this.headerRowIndex = headerRowIndex;
		this.keyColumnIndex = keyColumnIndex;
		this.title = title;
		this.pageTitle = pageTitle;
	}

	public boolean getHasHeader() {
		return hasHeader;
	}

	public int getHeaderRowIndex() {
		return headerRowIndex;
	}

	public boolean getHasKeyColumn() {
		return keyColumnIndex >= 0;
	}

	/** The first column whose values below the header are all set and distinct, or -1. */
	public int getKeyColumnIndex() {
		return keyColumnIndex;
	}

	public String getTitle() {
		return title;
	}

	public String getPageTitle() {
		return pageTitle;
	}
}
