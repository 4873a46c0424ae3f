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

	/** The object as an example set: an example set as it is, a table converted, anything else null. */
	public static ExampleSet asExampleSetOrNull(IOObject object) {
		if (object instanceof ExampleSet) {
			return (ExampleSet) object;
		}
		if (object instanceof IOTable) {
			return com.solrevex.adaption.belt.TableViewingTools.getView((IOTable) object);
		}
		return null;
	}

	/** The meta data as example set meta data, or null. */
	public static com.solrevex.operator.ports.metadata.ExampleSetMetaData asExampleSetMetaDataOrNull(
			com.solrevex.operator.ports.metadata.MetaData metaData) {
		return asExampleSetMetaDataOrNull(metaData, null);
	}

	/** The meta data as example set meta data: example set meta data as it is, anything else null. */
	public static com.solrevex.operator.ports.metadata.ExampleSetMetaData asExampleSetMetaDataOrNull(
			com.solrevex.operator.ports.metadata.MetaData metaData, com.solrevex.operator.ports.InputPort port) {
		return metaData instanceof com.solrevex.operator.ports.metadata.ExampleSetMetaData
				? (com.solrevex.operator.ports.metadata.ExampleSetMetaData) metaData : null;
	}

	/** The meta data as table meta data, or null where it describes no table. */
	public static com.solrevex.operator.ports.metadata.table.TableMetaData asTableMetaDataOrNull(
			com.solrevex.operator.ports.metadata.MetaData metaData) {
		return metaData instanceof com.solrevex.operator.ports.metadata.table.TableMetaData tableMetaData ? tableMetaData
				: null;
	}
}
