// Stand-in for the SolreVex Studio core: decides per attribute whether an attribute filter keeps it.
package com.solrevex.operator.preprocessing.filter.attributes;

import com.solrevex.example.Attribute;
import com.solrevex.operator.UserError;

public interface AttributeFilterCondition {

	/** KEEP or REMOVE decided from the attribute alone; UNCHECKED where the data must be scanned. */
	enum ScanResult {
		KEEP, REMOVE, UNCHECKED
	}

	ScanResult beforeScanCheck(Attribute attribute) throws UserError;
}
