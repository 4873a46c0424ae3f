package com.solrevex.extension.datasearch.tableupload;

import java.util.ArrayList;
import java.util.List;

/**
 * Class definition for JSONTablesUploadRequest. This is used to create the JSon Uploadrequest object holding the list of
 * tables to upload.
 */
public class JSONTablesUploadRequest {

	// the list of all the tables to upload
	private List<JSONTableUploadRequest> listofTables  = new ArrayList<JSONTableUploadRequest>();


	/**
	 * Returns the live list, so tables added to it become part of this request.
	 */
	public List<JSONTableUploadRequest> getListofTables() {
		return listofTables;
	}

	/**
	 * Stores the given list as is, replacing the default empty list.
	 */
	public void setListofTables(List<JSONTableUploadRequest> listofTables) {
		this.listofTables = listofTables;
	}

}
