package com.solrevex.extension.remote.repository.remote.model;

import com.solrevex.repository.internal.remote.RemoteCreateVaultInformation;

import java.util.List;

/** Json request body that stores the vault values of a connection at its location */
public class VaultEntry {

	private String location;
	private List<RemoteCreateVaultInformation> entries;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public List<RemoteCreateVaultInformation> getEntries() {
		return entries;
	}

	public void setEntries(List<RemoteCreateVaultInformation> entries) {
		this.entries = entries;
	}
}
