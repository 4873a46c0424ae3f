/*
 * Base type for a generated project: creating one makes its base folder under a parent folder and
 * records the name, author and starting version. Subclasses add folders with
 * generateFolderStructure and fill them with generateProcesses. Created folders are kept in a map
 * keyed by relative path for later lookup, and process templates come through a ProjectHelper. The
 * object itself can be stored in the repository as an entry named project inside its base folder.
 */
package com.solrevex.extension.projects.projects;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.HashMap;

public abstract class Project extends ResultObjectAdapter {
	private static final long serialVersionUID = 1640348738850532634L;
	/**
	 * The repository handles and the helper are transient, so they are left out when the object is
	 * serialized.
	 */
	private transient Folder baseFolder = null;
	protected transient HashMap<String, Folder> folderstructure = new HashMap<String, Folder>();
	private String projectName = null;
	private int version;
	private String author;
	private String creationDate;

	transient ProjectHelper pH;
	private String absolutePath;

	public Project(String name, Entry parentEntry) throws RepositoryException, MalformedRepositoryLocationException {
		super();
		// parentEntry must be a Folder, and the project folder is created immediately, before any
		// subfolders.
		baseFolder = ((Folder) parentEntry).createFolder(name);
		version = 1;
		author = System.getProperty("user.name");
		creationDate = "";
		projectName = name;
		pH = new ProjectHelper();

		// absolutePath is kept as a plain string so that store can find the target location again
		// after the object is read back.
		this.absolutePath = new RepositoryLocation(getBaseFolder().getLocation(), "project").getAbsoluteLocation();
	}

	public abstract void generateFolderStructure() throws RepositoryException;

	public abstract void generateProcesses();

	public void generateBaseFolderStructure() throws RepositoryException {
		folderstructure.put("data", baseFolder.createFolder("data"));
		folderstructure.put("processes", baseFolder.createFolder("processes"));
		folderstructure.put("results", baseFolder.createFolder("results"));
	}

	public void store() throws RepositoryException, MalformedRepositoryLocationException {
		RepositoryManager.getInstance(null).store(this, new RepositoryLocation(this.absolutePath), null);
	}

	@Override
	public void initWriting() {
		super.initWriting();
	}

	public Folder getBaseFolder() {
		return baseFolder;
	}

	public void increaseVersionCounter() {
		version++;
	}

	public Folder getFolder(String relativePath) {
		return folderstructure.get(relativePath);
	}

	protected com.solrevex.Process getProcessFromRessource(String processName) throws OperatorException, IOException, XMLException {
		return pH.getProcessFromRessource(processName);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SolreVex Project - " + projectName + " \n");
		// version is printed through Double.toString, so version 2 appears as "Version: 2.0".
		sb.append("Version: " + Double.toString(version) + "\n");
		sb.append("Author: " + author + "\n");
		return sb.toString();
	}

}
