/*
 * Holds one Mozenda item as field-name-to-value strings. MozendaReader turns each distinct field
 * name into a column.
 */
package com.solrevex.extension.mozenda.operator.mozenda;

import java.util.HashMap;
import java.util.Map;

public class MozendaItem {
	
	public static final String ITEM_ID_NAME = "ItemID";

	private Map<String, String> itemData;

	public MozendaItem() {
		// HashMap iteration order is unspecified, so the reader's column order follows whatever
		// order the map gives for the first items.
		this.itemData = new HashMap<String, String>();
	}

	public void addData(String fieldName, String data) {
		// Adding the same field name again replaces its earlier value.
		this.itemData.put(fieldName, data);
	}

	public Map<String, String> getData() {
		return itemData;
	}
}
