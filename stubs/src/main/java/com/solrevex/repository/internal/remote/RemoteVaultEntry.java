// Stand-in for the SolreVex Studio core: one value of a project's vault for a connection (its parameter's group and name, and the value).
package com.solrevex.repository.internal.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteVaultEntry {

	/** The parameter group. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Key {

		private String group;

		public String getGroup() {
			return group;
		}

		public void setGroup(String group) {
			this.group = group;
		}
	}

	/** The parameter the value belongs to. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Parameter {

		private String name;
		private Key key;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Key getKey() {
			return key;
		}

		public void setKey(Key key) {
			this.key = key;
		}
	}

	private Parameter parameter;
	private String value;

	public Parameter getParameter() {
		return parameter;
	}

	public void setParameter(Parameter parameter) {
		this.parameter = parameter;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
