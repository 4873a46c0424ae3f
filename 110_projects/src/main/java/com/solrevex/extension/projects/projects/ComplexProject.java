/*
 * Builds the full project template inside a new repository folder. It creates the shared data,
 * processes and results folders, then app, static, tmp and webservices, plus two subfolders of
 * processes, and fills them with a README, seven numbered processes, the learner processes, two
 * subprocesses and two example sets. Folders are recorded in the inherited folderstructure map
 * under slash-separated keys, and generateProcesses looks them up by those same keys, so
 * generateFolderStructure must run first. Templates are read from the class path: processes
 * through the shared ProjectHelper, and the README and example sets as serialized .ioo files.
 */
package com.solrevex.extension.projects.projects;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.tools.IOObjectSerializer;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.io.InputStream;

public class ComplexProject extends Project {

	public ComplexProject(String name, Entry entry) throws RepositoryException,
			MalformedRepositoryLocationException {
		super(name, entry);
	}

	@Override
	public void generateFolderStructure() throws RepositoryException {
		generateBaseFolderStructure();
		
		folderstructure.put("app", getBaseFolder().createFolder("app"));
		folderstructure.put("static", getBaseFolder().createFolder("static"));
		folderstructure.put("tmp", getBaseFolder().createFolder("tmp"));
		folderstructure.put("webservices", getBaseFolder().createFolder("webservices"));

		// The processes entry comes from generateBaseFolderStructure above, so that call must stay
		// first or this lookup yields null.
		Folder processFolder = folderstructure.get("processes"); 
		
		// Nested keys are the parent key plus a slash, matching the lookups in generateProcesses.
		folderstructure.put("processes/subprocesses", processFolder.createFolder("subprocesses"));
		folderstructure.put("processes/learner", processFolder.createFolder("learner"));
	}
	
	@Override
	public void generateProcesses() {
		// getFolder returns null for a key that was never put, so these lookups assume
		// generateFolderStructure has already run.
		Folder processFolder = getFolder("processes");
		Folder dataFolder = getFolder("data");
		Folder subprocessFolder = getFolder("processes/subprocesses");
		Folder learnersFolder = getFolder("processes/learner");
		Folder staticFolder = getFolder("static");
		
		try {
			getBaseFolder().createIOObjectEntry("README", getReadMe(), null, null);
			processFolder.createProcessEntry("! Main", getProcessFromRessource("! Main").getRootOperator().getXML(true));
			processFolder.createProcessEntry("01 - Read In", getProcessFromRessource("01 - Read In").getRootOperator().getXML(true));
			processFolder.createProcessEntry("02 - Preprocess Data", getProcessFromRessource("02 - Preprocess Data").getRootOperator().getXML(true));
			processFolder.createProcessEntry("03 - Preprocess Label", getProcessFromRessource("03 - Preprocess Label").getRootOperator().getXML(true));
			processFolder.createProcessEntry("04 - Learning", getProcessFromRessource("04 - Learning").getRootOperator().getXML(true));
			processFolder.createProcessEntry("05 - Postprocessing", getProcessFromRessource("05 - Postprocessing").getRootOperator().getXML(true));
			processFolder.createProcessEntry("06 - Application", getProcessFromRessource("06 - Application").getRootOperator().getXML(true));
			
			// Learner processes come from the same ProjectHelper templates that
			// AddLearnersStructureAction uses.
			pH.createLearners(learnersFolder);
			subprocessFolder.createProcessEntry("Performance", getProcessFromRessource("subprocesses/Performance").getRootOperator().getXML(true));
			subprocessFolder.createProcessEntry("Get Best Learner", getProcessFromRessource("subprocesses/Get Best Learner").getRootOperator().getXML(true));
			
			// For example, "static/Used Learners" is read from template_processes/static/Used
			// Learners.ioo, outside the processes subfolder that process templates use.
			staticFolder.createIOObjectEntry("Used Learners", getExampleSet("static/Used Learners"), null, null);
			dataFolder.createIOObjectEntry("prepped data", getExampleSet("data/prepped data"), null, null);

		} catch (RepositoryException e1) {
			// Any failure skips every later entry but keeps those already written; errors are only
			// printed, so callers see the method return normally.
			e1.printStackTrace();
		} catch (XMLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (OperatorException e1) {
			e1.printStackTrace();
		}

	}
	
	private Document getReadMe() throws IOException {
		String filename = "com/solrevex/extension/projects/resources/template_processes/README.ioo";

		ClassLoader classLoader = getClass().getClassLoader();

		IOObjectSerializer serializer = new IOObjectSerializer();
		Document result;
		try (InputStream in = classLoader.getResourceAsStream(filename)) {
			result = (Document) serializer.deserialize(in);
		}

		return result;

	}
	
	/**
	 * The deserialized object is cast to ExampleSet, so a resource holding another type throws
	 * ClassCastException, which the catches in generateProcesses do not handle.
	 */
	private ExampleSet getExampleSet(String name) throws IOException {
		String filename = "com/solrevex/extension/projects/resources/template_processes/" + name + ".ioo";

		ClassLoader classLoader = getClass().getClassLoader();

		IOObjectSerializer serializer = new IOObjectSerializer();
		ExampleSet result;
		try (InputStream in = classLoader.getResourceAsStream(filename)) {
			result = (ExampleSet) serializer.deserialize(in);
		}

		return result;

	}

}
