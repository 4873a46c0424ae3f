/*
 * Upgrades a version 1 map of subset name to repository names into version 2, turning every entry
 * into a list entry; null input gives null.
 */
package com.solrevex.extension.subset.util;

import com.solrevex.extension.subset.model.StorageV1;
import com.solrevex.extension.subset.model.StorageV2;

import java.util.ArrayList;
import java.util.Map;

class StorageConverter {

	static StorageV2 from(StorageV1 storageV1) {
		if (storageV1 == null) {
			return null;
		}
		StorageV2 result = new StorageV2();
		for (Map.Entry<String, ArrayList<String>> entry : storageV1.entrySet()) {
			result.addList(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
