// Stand-in for the SolreVex Studio core: helpers for table meta data.
package com.solrevex.tools.belt;

import com.solrevex.belt.util.ColumnRole;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;

public final class BeltMetaDataTools {

	private BeltMetaDataTools() {
	}

	/** The meta data of only the columns with a role. */
	public static TableMetaData specialSubtable(TableMetaData metaData) {
		TableMetaDataBuilder builder = new TableMetaDataBuilder(metaData);
		for (String label : metaData.labels()) {
			if (metaData.getFirstColumnMetaData(label, ColumnRole.class) == null) {
				builder.remove(label);
			}
		}
		return builder.build();
	}

	/** The meta data of only the columns without a role. */
	public static TableMetaData regularSubtable(TableMetaData metaData) {
		TableMetaDataBuilder builder = new TableMetaDataBuilder(metaData);
		for (String label : metaData.labels()) {
			if (metaData.getFirstColumnMetaData(label, ColumnRole.class) != null) {
				builder.remove(label);
			}
		}
		return builder.build();
	}
}
