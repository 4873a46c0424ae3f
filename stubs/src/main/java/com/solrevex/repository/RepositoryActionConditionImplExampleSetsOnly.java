// Stand-in for the SolreVex Studio core: a repository action condition: every selected entry holds an example set (or data table).
package com.solrevex.repository;

import java.util.List;

import com.solrevex.adaption.belt.IODataTable;
import com.solrevex.example.ExampleSet;

public class RepositoryActionConditionImplExampleSetsOnly implements RepositoryActionCondition {

	@Override
	public boolean evaluate(List<Entry> selectedEntries) {
		return !selectedEntries.isEmpty() && selectedEntries.stream().allMatch(entry -> entry instanceof IOObjectEntry data
				&& (ExampleSet.class.isAssignableFrom(data.getObjectClass())
				|| IODataTable.class.isAssignableFrom(data.getObjectClass())));
	}
}
