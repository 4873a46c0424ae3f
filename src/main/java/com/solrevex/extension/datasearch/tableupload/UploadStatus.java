package com.solrevex.extension.datasearch.tableupload;

/**
 * The purpose of this enum is to define the status of the bulk upload in different states from accepted to success or unsuccessful
 */
public enum UploadStatus {

	/**
	 * PENDING, ACCEPTED and PROCESSING keep polling; the last three end it.
	 */
	PENDING, ACCEPTED, PROCESSING, UPLOAD_SUCCESSFUL, UPLOAD_UNSUCCESSFUL, ERROR;				
}
