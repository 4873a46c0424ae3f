/*
 * Loads bundled process templates from the classpath and writes learner templates into a
 * repository folder. The two loaders differ only in the base resource directory: processes/ for
 * the general templates and template_processes_modelops/ml_model/ for the MLOps ones.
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

	public void createLearners(Folder learnersFolder) throws OperatorException, IOException, XMLException, RepositoryException{
	
	// Creates six process entries, each named after its template file, e.g. "GBT" from
	// learner/GBT.
	learnersFolder.createProcessEntry("GBT", getProcessFromRessource("learner/GBT").getRootOperator().getXML(true));
	learnersFolder.createProcessEntry("GLM", getProcessFromRessource("learner/GLM").getRootOperator().getXML(true));
	learnersFolder.createProcessEntry("RF",getProcessFromRessource("learner/RF").getRootOperator().getXML(true));
	learnersFolder.createProcessEntry("RSVM", getProcessFromRessource("learner/RSVM").getRootOperator().getXML(true));
	learnersFolder.createProcessEntry("LSVM", getProcessFromRessource("learner/LSVM").getRootOperator().getXML(true));
	learnersFolder.createProcessEntry("NB",getProcessFromRessource("learner/NB").getRootOperator().getXML(true));
	
	
	
	}
	
	public com.solrevex.Process getProcessFromRessource(String processName) throws OperatorException, IOException, XMLException {
		// processName is a path relative to the processes directory, with .rmp appended, so
		// "learner/RF" resolves to .../processes/learner/RF.rmp.
		String fileName ="com/solrevex/extension/projects/resources/template_processes/processes/"+processName+".rmp";
	    ClassLoader classLoader = getClass().getClassLoader();
	    
		// The stream is closed once the Process constructor returns or throws.
		try (InputStream in = classLoader.getResourceAsStream(fileName)) {
			return new com.solrevex.Process(in);
		}
			
	}
	
	public com.solrevex.Process getFromMLOpsRessource(String processName) throws OperatorException, IOException, XMLException {
		
		String fileName ="com/solrevex/extension/projects/resources/template_processes_modelops/ml_model/"+processName+".rmp";
	    ClassLoader classLoader = getClass().getClassLoader();
	    
		try (InputStream in = classLoader.getResourceAsStream(fileName)) {
			return new com.solrevex.Process(in);
		}
		
	}
}
