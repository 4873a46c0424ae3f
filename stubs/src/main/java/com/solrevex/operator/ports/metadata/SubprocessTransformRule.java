// Stand-in for the SolreVex Studio core: a meta data rule that transforms the meta data inside a subprocess.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ExecutionUnit;

public class SubprocessTransformRule implements MDTransformationRule {

	private final ExecutionUnit subprocess;

	public SubprocessTransformRule(ExecutionUnit subprocess) {
		this.subprocess = subprocess;
	}

	@Override
	public void transformMD() {
		subprocess.transformMetaData();
	}
}
