// Stand-in for the SolreVex Studio core: a three-valued answer of meta data (yes, no, not known).
package com.solrevex.operator.ports.metadata;

public enum MetaDataInfo {
	YES, NO, UNKNOWN
}
