// Stand-in for com.splunk, which no registry serves: one search result, its field values by field name.
package com.splunk;

import java.util.HashMap;

public class Event extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
