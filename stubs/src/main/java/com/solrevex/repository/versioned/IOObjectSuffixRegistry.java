// Stand-in for the SolreVex Studio core: the file suffix under which a versioned repository stores an object.
package com.solrevex.repository.versioned;

import com.solrevex.adaption.belt.IODataTable;
import com.solrevex.operator.IOObject;

public final class IOObjectSuffixRegistry {

	private IOObjectSuffixRegistry() {}

	/** "rmhdf5table" for data tables, the suffix of a registered JSON handler, else "ioo" (the old serialization). */
	public static String getSuffix(Class<? extends IOObject> objectClass) {
		if (objectClass != null && IODataTable.class.isAssignableFrom(objectClass)) {
			return "rmhdf5table";
		}
		JsonStorableIOObjectHandler handler = objectClass == null ? null : JsonStorableIOObjectHandler.getHandler(objectClass);
		return handler != null ? handler.getSuffix() : "ioo";
	}

	public static String getSuffix(IOObject object) {
		return getSuffix(object == null ? null : object.getClass());
	}
}
