package com.solrevex.extension.insightshub.generated.api.assets.model;

/**
 * The page of a list answer: its number, size and the total count of pages.
 */
public class Page {

	private int size;
	private int number;
	private int totalPages;

	public int getSize() {
		return size;
	}

	public int getNumber() {
		return number;
	}

	public int getTotalPages() {
		return totalPages;
	}
}
