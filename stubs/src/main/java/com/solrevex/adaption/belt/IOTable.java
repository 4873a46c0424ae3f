// Stand-in for the SolreVex Studio core: the IOObject carrying a belt table between operator ports.
package com.solrevex.adaption.belt;

import com.solrevex.belt.table.Table;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.ports.metadata.MetaDataFactory;
import com.solrevex.operator.ports.metadata.table.TableMetaData;

public class IOTable extends ResultObjectAdapter implements IODataTable {

	private static final long serialVersionUID = 1L;

	static {
		MetaDataFactory.FACTORIES.add(object -> object instanceof IOTable ? new TableMetaData((IOTable) object, false) : null);
	}

	private final Table table;

	public IOTable(Table table) {
		if (table == null) {
			throw new IllegalArgumentException("table must not be null");
		}
		this.table = table;
	}

	public Table getTable() {
		return table;
	}

	@Override
	public String getName() {
		return "Data Table";
	}

	@Override
	public String toString() {
		return table.toString();
	}
}
