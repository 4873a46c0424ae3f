// Stand-in for the SolreVex Studio core: the kinds of content a server repository entry is read or written as.
package com.solrevex.repository.internal.remote.model;

public enum EntryStreamType {
	BLOB, IOOBJECT, METADATA, CONNECTION_METADATA
}
