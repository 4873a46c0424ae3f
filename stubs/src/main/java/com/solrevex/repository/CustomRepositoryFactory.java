// Stand-in for the SolreVex Studio core: makes repositories of one kind from their entry in the repositories' XML configuration.
package com.solrevex.repository;

import org.w3c.dom.Element;

import com.solrevex.repository.gui.RepositoryConfigurationPanel;
import com.solrevex.tools.XMLException;

public interface CustomRepositoryFactory {

	boolean enableRepositoryConfiguration();

	boolean showRepositoryConfigurationInNewRepositoryDialog();

	RepositoryConfigurationPanel getRepositoryConfigurationPanel();

	Repository fromXML(Element element) throws RepositoryException, XMLException;

	/** The XML tag of the repository's configuration entry. */
	String getXMLTag();

	String getI18NKey();

	Class<? extends Repository> getRepositoryClass();

	boolean supportsCleanupDates();

	void setCleanupDate(Repository repository, long timestamp);

	long getCleanupDate(Repository repository);
}
