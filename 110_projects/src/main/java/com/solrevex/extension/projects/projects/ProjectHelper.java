/*
 * Loads process templates bundled on the class path and writes the learner templates into a
 * repository folder; Project and AddLearnersStructureAction both rely on it.
 */
package com.solrevex.extension.projects.projects;

import com.solrevex.operator.OperatorException;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.io.InputStream;

public class ProjectHelper {
	
	public void ProjectHelper() {
		
	}
	/**
	 * Creates seven learner entries in a fixed order; the first exception stops the rest and
	 * leaves the earlier ones in place.
	 */
	public void createLearners(Folder learnersFolder) throws OperatorException, IOException, XMLException, RepositoryException {
		learnersFolder.createProcessEntry("GBT", getProcessFromRessource("learner/GBT").getRootOperator().getXML(true));
		learnersFolder.createProcessEntry("GLM", getProcessFromRessource("learner/GLM").getRootOperator().getXML(true));
		learnersFolder.createProcessEntry("RF", getProcessFromRessource("learner/RF").getRootOperator().getXML(true));
		learnersFolder.createProcessEntry("RSVM", getProcessFromRessource("learner/RSVM").getRootOperator().getXML(true));
		learnersFolder.createProcessEntry("LSVM", getProcessFromRessource("learner/LSVM").getRootOperator().getXML(true));
		learnersFolder.createProcessEntry("NB", getProcessFromRessource("learner/NB").getRootOperator().getXML(true));
		learnersFolder.createProcessEntry("KNN", getProcessFromRessource("learner/KNN").getRootOperator().getXML(true));
	}
	
	public com.solrevex.Process getProcessFromRessource(String processName) throws OperatorException, IOException, XMLException {
		// A name such as "learner/GBT" resolves to template_processes/processes/learner/GBT.rmp,
		// so slashes in the name become resource subpaths.
		String fileName = "com/solrevex/extension/projects/resources/template_processes/processes/"+ processName +".rmp";
		ClassLoader classLoader = getClass().getClassLoader();

		// try-with-resources closes the stream once the Process has been built from it.
		try (InputStream in = classLoader.getResourceAsStream(fileName)) {
			com.solrevex.Process p = new com.solrevex.Process(in);
			return p;
		}

	}
}
