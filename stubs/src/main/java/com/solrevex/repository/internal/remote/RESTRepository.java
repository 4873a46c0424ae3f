// Stand-in for the SolreVex Studio core: a read-only repository served over REST by a server.
package com.solrevex.repository.internal.remote;

import com.solrevex.repository.ConnectionRepository;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface RESTRepository extends ConnectionRepository {

	/** Connects; false where the server cannot be reached or read. */
	boolean connect();

	/** "connected" or "disconnected". */
	String getState();

	/** The repository's entry in the studio's repository list, or null where it is not stored. */
	Element createXML(Document doc);

	boolean shouldSave();

	/** The context that values stored in the repository are encrypted under, or null. */
	String getEncryptionContext();
}
