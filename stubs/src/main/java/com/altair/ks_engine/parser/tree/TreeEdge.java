// Stand-in for com.altair.ks_engine, which no registry serves: an edge of a parsed tree: the values (a list, or ranges) that lead from the parent to the child, and
// their frequencies.
package com.altair.ks_engine.parser.tree;

import java.util.List;

public class TreeEdge {

	private final String parentId;
	private final String childId;
	private final List<TreeNode.Value> branchValueList;
	private final List<Range> branchValueRange;
	private final List<Frequency> branchFrequenciesList;
	private final List<Frequency> branchFrequenciesRange;

	public TreeEdge(String parentId, String childId, List<TreeNode.Value> branchValueList, List<Range> branchValueRange,
			List<Frequency> branchFrequenciesList, List<Frequency> branchFrequenciesRange) {
		this.parentId = parentId;
		this.childId = childId;
		this.branchValueList = branchValueList;
		this.branchValueRange = branchValueRange;
		this.branchFrequenciesList = branchFrequenciesList;
		this.branchFrequenciesRange = branchFrequenciesRange;
	}

	public String getParentId() {
		return parentId;
	}

	public String getChildId() {
		return childId;
	}

	public List<TreeNode.Value> getBranchValueList() {
		return branchValueList;
	}

	public List<Range> getBranchValueRange() {
		return branchValueRange;
	}

	public List<Frequency> getBranchFrequenciesList() {
		return branchFrequenciesList;
	}

	public List<Frequency> getBranchFrequenciesRange() {
		return branchFrequenciesRange;
	}
}
