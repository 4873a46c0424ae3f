// Stand-in for com.splunk, which no registry serves: the configuration files of a Splunk server, by name.
package com.splunk;

public class ConfCollection {

	private final Service service;

	ConfCollection(Service service) {
		this.service = service;
	}

	/** The stanzas of the configuration file (e.g. "limits"). */
	public EntityCollection get(String name) {
		return new EntityCollection(service, "/services/configs/conf-" + name);
	}
}
