/*
 * Holds the version 2 subset configuration as an array of Configuration entries, each either a
 * fixed list of repository names or a named expression. Each add method builds one entry and
 * appends it through ArrayUtils, copying the array once per call. The array stays null until the
 * first add, so getValues returns null for an empty storage.
 */
package com.solrevex.extension.subset.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Version 2 of storage format
 */
public class StorageV2 {

	public static final String TYPE_LIST = "list";
	/**
	 * Dynamic entries are tagged "regexp" in the stored JSON.
	 */
	public static final String TYPE_DYNAMIC = "regexp";

	private Configuration[] values;

	public static class Configuration {
		String type;
		String name;
		String expression;
		List<String> reponames;

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		public String getExpression() {
			return expression;
		}

		public List<String> getReponames() {
			return reponames;
		}
	}

	public Configuration[] getValues() {
		return values;
	}

	public void addList(String name, ArrayList<String> value) {
		Configuration c = new Configuration();
		c.type = TYPE_LIST;
		c.name = name;
		// Copies the caller's list so that later changes to it do not alter the stored entry.
		c.reponames = new ArrayList<>(value);
		values = ArrayUtils.addAll(values, c);
	}

	public void addDynamic(String name, String value) {
		Configuration c = new Configuration();
		c.type = TYPE_DYNAMIC;
		c.name = name;
		c.expression = value;
		values = ArrayUtils.addAll(values, c);
	}
}
