/*
 * Immutable record of one upload attempt, holding its outcome state, an entry identifier and a
 * file name, all stored as passed with no validation.
 */
package com.solrevex.extension.saas_migration.migration.dto;

public class UploadResult {
	private final MigrationResult.ResultState resultState;
	private final String entryUUID;
	private final String fileName;

	public UploadResult(MigrationResult.ResultState success, String entryUUID, String fileName) {
		this.resultState = success;
		this.entryUUID = entryUUID;
		this.fileName = fileName;
	}

	public MigrationResult.ResultState getResultState() {
		return resultState;
	}

	public String getEntryUUID() {
		return entryUUID;
	}

	public String getFileName() {
		return fileName;
	}
}
