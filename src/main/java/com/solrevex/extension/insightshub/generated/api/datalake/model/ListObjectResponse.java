/*
 * Holds the files and folders of a listing; the getters never return null, substituting a fresh
 * empty list that is not stored, so additions to it are lost.
 */
package com.solrevex.extension.insightshub.generated.api.datalake.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The files and folders under a path.
 */
public class ListObjectResponse {

	/**
	 * A JSON null can still overwrite these initial lists.
	 */
	private List<ListFilesResponse> files = new ArrayList<>();
	private List<ListFoldersResponse> folders = new ArrayList<>();

	public List<ListFilesResponse> getFiles() {
		return files == null ? new ArrayList<>() : files;
	}

	public List<ListFoldersResponse> getFolders() {
		return folders == null ? new ArrayList<>() : folders;
	}
}
