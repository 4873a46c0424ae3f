/*
 * Minimal project template: only the shared data, processes and results folders, with three
 * numbered starter processes written into processes.
 */
package com.solrevex.extension.projects.projects;

import com.solrevex.operator.OperatorException;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.XMLException;

import java.io.IOException;

public class SimpleProject extends Project {

	public SimpleProject(String name, Entry entry)
			throws RepositoryException, MalformedRepositoryLocationException {
		super(name, entry);

	}
	
	@Override
	public void generateFolderStructure() throws RepositoryException {
		super.generateBaseFolderStructure();
	}
	
	@Override
	public void generateProcesses() {
		// Relies on generateFolderStructure having run; otherwise getFolder returns null for
		// processes.
		Folder processFolder = getFolder("processes");
		try {

			// Each name is also the template path; for example, "01 - Read In" loads
			// template_processes/processes/01 - Read In.rmp through the helper.
			processFolder.createProcessEntry("01 - Read In", getProcessFromRessource("01 - Read In").getRootOperator().getXML(true));
			processFolder.createProcessEntry("02 - Preprocess", getProcessFromRessource("02 - Preprocess").getRootOperator().getXML(true));
			processFolder.createProcessEntry("03 - Modelling", getProcessFromRessource("03 - Modelling").getRootOperator().getXML(true));
		} catch (RepositoryException e1) {
			// The first failure skips the remaining processes and keeps the ones already written;
			// it is only printed, so the calling action shows no dialog for it.
			e1.printStackTrace();
		} catch (XMLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (OperatorException e1) {
			e1.printStackTrace();
		}
	}


}
