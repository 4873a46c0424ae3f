// Stand-in for com.splunk, which no registry serves: the arguments of a search request (count, offset and any named value).
package com.splunk;

import java.util.LinkedHashMap;

public class CollectionArgs extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public void setCount(int count) {
		put("count", count);
	}

	public void setOffset(int offset) {
		put("offset", offset);
	}
}
