package com.solrevex.extension.indatabase.provider.storage;

/**
 * Options for creating a table from a step; {@link #DEFAULT} creates it the provider's plain way.
 */
public final class CreateTableOptions {

	public static final CreateTableOptions DEFAULT = new CreateTableOptions();

	private CreateTableOptions() {
	}
}
