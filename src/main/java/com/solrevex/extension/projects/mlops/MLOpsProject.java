/*
 * Represents one generated MLOps project rooted in an existing repository folder and fills that
 * folder from bundled templates. generateFolderStructure creates the checks, configs and scoring
 * subfolders and records them in folderstructure by name. generateProcesses then reads those
 * entries, loads each template through ProjectHelper and writes its XML as a process entry, so
 * callers must run the two in that order. store saves the object itself as an entry named
 * "project" inside the base folder.
 */
package com.solrevex.extension.projects.mlops;

import com.solrevex.extension.projects.projects.ProjectHelper;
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

public class MLOpsProject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1640348738850532634L;

	private transient Folder baseFolder=null;
	/**
	 * Maps a subfolder key such as "checks" to its Folder; it stays empty until
	 * generateFolderStructure runs, so getFolder returns null before then.
	 */
	protected transient HashMap<String,Folder> folderstructure= new HashMap<>();

	private String projectName=null;

	private int version;
	private String author;
	private String creationDate;
	transient ProjectHelper pH;
	private String absolutePath;

	public MLOpsProject(String name, Entry parentEntry) throws RepositoryException, MalformedRepositoryLocationException {


		// Throws ClassCastException unless the given entry is a Folder.
		this.baseFolder= (Folder) parentEntry;
		this.version=1;
		this.author=System.getProperty("user.name");
		this.creationDate="";
		projectName=name;
		pH = new ProjectHelper();
		// Absolute location of a child named "project" inside the base folder; store writes the
		// project there.
		absolutePath= new RepositoryLocation(getBaseFolder().getLocation(), "project").getAbsoluteLocation();


	}
	public void generateFolderStructure() throws RepositoryException {

		folderstructure.put("checks", baseFolder.createFolder("checks"));
		folderstructure.put("configs", baseFolder.createFolder("configs"));
		folderstructure.put("scoring", baseFolder.createFolder("scoring"));

	}


	public void generateProcesses() throws XMLException, IOException, OperatorException, RepositoryException {
		Folder checks = folderstructure.get("checks");
		//Checks
		checks.createProcessEntry("Score Distribution", getProcessFromRessource("checks/Score Distribution").getRootOperator().getXML(true));

		//Config
		Folder configs = folderstructure.get("configs");
		String[] configProceses = new String[] {"Get Macro Table", "Get Check List", "Get Database", "Notify"};
		// Each name maps to a template path, e.g. "Notify" loads configs/Notify.rmp from the
		// ml_model template directory and becomes the entry Notify in the configs folder.
		for (String name : configProceses) configs.createProcessEntry(name, getProcessFromRessource("configs/" + name).getRootOperator().getXML(true));


		//Scoring
		Folder scoring = folderstructure.get("scoring");
		String[] scoringProcess = new String[] {"Retrain Model", "score_set"};
		for (String name : scoringProcess) scoring.createProcessEntry(name, getProcessFromRessource("scoring/" + name).getRootOperator().getXML(true));


		//mainProcesses
		String[] mainProcesses = new String[] {"batch_process", "check_for_anomalies", "webservice_process"};
		// These three templates go directly into the base folder, not into a subfolder.
		for(String name: mainProcesses) baseFolder.createProcessEntry( name, getProcessFromRessource(name).getRootOperator().getXML(true));



	}

	public void store() throws RepositoryException, MalformedRepositoryLocationException {
		RepositoryManager.getInstance(null).store(this, new RepositoryLocation(absolutePath), null);
	}

	@Override
	public void initWriting(){
		super.initWriting();
	}

	public Folder getBaseFolder(){
		return baseFolder;
	}

	public void increaseVersionCounter (){
		version++;
	}

	public Folder getFolder(String relativePath){
		return folderstructure.get(relativePath);
	}

	protected com.solrevex.Process getProcessFromRessource(String processName) throws OperatorException, IOException, XMLException {

		return pH.getFromMLOpsRessource(processName);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SolreVex Project - "+projectName+" \n");
		// version is widened to double here, so version 1 prints as "1.0".
		sb.append("Version: "+Double.toString(version)+"\n");
		sb.append("Author: "+author+"\n");

		return sb.toString();
	}


}
