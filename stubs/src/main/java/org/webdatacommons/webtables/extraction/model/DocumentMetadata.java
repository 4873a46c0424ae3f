// Stand-in for org.webdatacommons.webtables, which no registry serves: where a page came from (its place in a crawl
// file, the file, its URL and date); the extraction here reads none of it.
package org.webdatacommons.webtables.extraction.model;

public class DocumentMetadata {

	public DocumentMetadata(long start, long end, String sourceFile, String url, String date) {
	}
}
