package com.solrevex.extension.indatabase.data;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;

/**
 * A {@link DbTableExampleSet} with the rows of a sample fetched from the database (e.g. at a breakpoint): it still
 * carries the step of the whole table, and holds the fetched rows.
 */
public class SampleDbTableExampleSet extends DbTableExampleSet {

	private static final long serialVersionUID = -3391726264779416624L;

	private final ExampleTable exampleTable;

	public SampleDbTableExampleSet(DatabaseProvider provider, DbStep step, ExampleTable exampleTable) {
		super(provider, step, new SimpleAttributes());
		this.exampleTable = exampleTable;
		for (Attribute attribute : exampleTable.getAttributes()) {
			getAttributes().addRegular(attribute);
		}
	}

	@Override
	public int size() {
		return exampleTable.size();
	}

	@Override
	public ExampleTable getExampleTable() {
		return exampleTable;
	}

	@Override
	public Example getExample(int index) {
		return new Example(exampleTable.getDataRow(index), this);
	}

	@Override
	public Iterator<Example> iterator() {
		return new Iterator<>() {

			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < size();
			}

			@Override
			public Example next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return getExample(next++);
			}
		};
	}
}
