// Stand-in for the SolreVex Studio core: one group's read, write and execute permissions (AccessFlag names) on a remote entry.
package com.solrevex.repository.internal.remote.model;

import java.io.Serializable;

public class AccessRights implements Serializable {

	private static final long serialVersionUID = 1L;

	private String group;
	private String read;
	private String write;
	private String execute;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public String getWrite() {
		return write;
	}

	public void setWrite(String write) {
		this.write = write;
	}

	public String getExecute() {
		return execute;
	}

	public void setExecute(String execute) {
		this.execute = execute;
	}

	AccessRights copy() {
		AccessRights copy = new AccessRights();
		copy.group = group;
		copy.read = read;
		copy.write = write;
		copy.execute = execute;
		return copy;
	}

	/** Copies of the rights, as the server sends and takes them. */
	public static java.util.List<AccessRights> copies(java.util.List<AccessRights> rights) {
		return rights.stream().map(AccessRights::copy).collect(java.util.stream.Collectors.toList());
	}
}
