// Stand-in for the SolreVex Studio core: turns example sets into belt tables.
package com.solrevex.tools.belt;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.BeltConverter;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;

public final class BeltConversionTools {

	private BeltConversionTools() {}

	/** The object as a table: a table as it is, an example set converted, anything else null. */
	public static IOTable asIOTableOrNull(IOObject object, ConcurrencyContext context) {
		if (object instanceof IOTable) {
			return (IOTable) object;
		}
		if (object instanceof ExampleSet) {
			return BeltConverter.convertSequentially((ExampleSet) object);
		}
		return null;
	}

	/** The meta data as table meta data, or null where it describes no table. */
	public static com.solrevex.operator.ports.metadata.table.TableMetaData asTableMetaDataOrNull(
			com.solrevex.operator.ports.metadata.MetaData metaData) {
		return metaData instanceof com.solrevex.operator.ports.metadata.table.TableMetaData tableMetaData ? tableMetaData
				: null;
	}
}
