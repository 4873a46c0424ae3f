/*
 * Extends the basic project layout with extra folders and populates it with template content.
 * generateFolderStructure first builds the base layout, then adds app, static, tmp and
 * webservices, plus subprocesses and learner under processes, registering each in folderstructure
 * under a slash-separated key. generateProcesses looks those keys up, so it only works after
 * generateFolderStructure. It writes a README document, the numbered main processes, the learner
 * processes, two subprocesses and a Used Learners example set.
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

	public ComplexProject(String name, Entry parentEntry) throws RepositoryException, MalformedRepositoryLocationException {
		super(name,parentEntry);

	}


	@Override
	public void generateFolderStructure() throws RepositoryException {
		//Create Base Folder Structure

		generateBaseFolderStructure();



		folderstructure.put("app", getBaseFolder().createFolder("app"));
		folderstructure.put("static", getBaseFolder().createFolder("static"));
		folderstructure.put("tmp", getBaseFolder().createFolder("tmp"));
		folderstructure.put("webservices", getBaseFolder().createFolder("webservices"));

		// This class never creates "processes" itself; that entry is expected from
		// generateBaseFolderStructure, and the subfolders below are created inside it.
		Folder processFolder = folderstructure.get("processes");

		//Create SubStructure
		folderstructure.put("processes/subprocesses", processFolder.createFolder("subprocesses"));
		// Keys are paths relative to the base folder, e.g. "processes/learner", which is the form
		// getFolder is later called with.
		folderstructure.put("processes/learner", processFolder.createFolder("learner"));

	}


	@Override
	public void generateProcesses() {
		Folder processFolder = getFolder("processes");
		Folder subprocessFolder = getFolder("processes/subprocesses");
		Folder learnersFolder = getFolder("processes/learner");
		Folder staticFolder = getFolder("static");

		// Any of the four caught exceptions ends the method at the first failing step. The
		// exception is only printed, entries already created stay in place, and the caller
		// receives no error.
		try {

			//README document

			getBaseFolder().createIOObjectEntry("README", getReadMe(), null, null);


			//Main Process
			processFolder.createProcessEntry("! Main",getProcessFromRessource("! Main").getRootOperator().getXML(true));
			processFolder.createProcessEntry("01 - Read In",getProcessFromRessource("01 - Read In").getRootOperator().getXML(true));

			processFolder.createProcessEntry("02 - Preprocess Data",getProcessFromRessource("02 - Preprocess Data").getRootOperator().getXML(true));
			processFolder.createProcessEntry("03 - Preprocess Label",getProcessFromRessource("03 - Preprocess Label").getRootOperator().getXML(true));
			processFolder.createProcessEntry("04 - Learning",getProcessFromRessource("04 - Learning").getRootOperator().getXML(true));
			processFolder.createProcessEntry("05 - Postprocessing",getProcessFromRessource("05 - Postprocessing").getRootOperator().getXML(true));
			processFolder.createProcessEntry("06 - Application",getProcessFromRessource("06 - Application").getRootOperator().getXML(true));

			//Learners
			pH.createLearners(learnersFolder);

			//SubProcesses --> Performance
			subprocessFolder.createProcessEntry("Performance",getProcessFromRessource("subprocesses/Performance").getRootOperator().getXML(true));
			subprocessFolder.createProcessEntry("Get Best Learner",getProcessFromRessource("subprocesses/Get Best Learner").getRootOperator().getXML(true));

			//static --> Learners
			staticFolder.createIOObjectEntry("Used Learners", getExampleSet("static/Used Learners"),null,null);



		} catch (RepositoryException e1) {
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

		// Read from the classpath and deserialized as a Document; a resource of another type fails
		// the cast with ClassCastException.
		String filename = "com/solrevex/extension/projects/resources/template_processes/README.ioo";
		ClassLoader classLoader = getClass().getClassLoader();
		IOObjectSerializer serializer= new IOObjectSerializer();

		try (InputStream in = classLoader.getResourceAsStream(filename)) {
			return (Document)serializer.deserialize(in);
		}
	}

	private ExampleSet getExampleSet(String name) throws IOException {

		String filename = "com/solrevex/extension/projects/resources/template_processes/"+name+".ioo";
		ClassLoader classLoader = getClass().getClassLoader();
		IOObjectSerializer serializer= new IOObjectSerializer();

		try (InputStream in = classLoader.getResourceAsStream(filename)) {
			// Loads the same way as getReadMe, with the path built from name, e.g. "static/Used
			// Learners" becomes .../template_processes/static/Used Learners.ioo; the stream is
			// closed once deserialized.
			return (ExampleSet)serializer.deserialize(in);
		}
	}


}
