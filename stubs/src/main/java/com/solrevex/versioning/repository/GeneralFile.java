// Stand-in for the SolreVex Studio core: a file of a versioned repository, known by its name with suffix.
package com.solrevex.versioning.repository;

public interface GeneralFile {

	/** The file name with its suffix ("data.rmhdf5table"). */
	String getFullName();
}
