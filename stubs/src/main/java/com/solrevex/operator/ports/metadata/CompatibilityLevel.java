// Stand-in for the SolreVex Studio core: how strictly meta data is compared.
package com.solrevex.operator.ports.metadata;

public enum CompatibilityLevel {
	PRE_VERSION_5, VERSION_5
}
