// Stand-in for com.splunk, which no registry serves: one entry of a Splunk REST collection, its keys and values.
package com.splunk;

import java.util.HashMap;

public class Entity extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
