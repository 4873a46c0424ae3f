/*
 * Cell editor for SalesForce query parameters that edits and renders the query as one line of
 * plain text through TextValueCellEditor.
 */
package com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value;

import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeSalesForceQuery;

/**
 * Edits a SalesForce query as plain text.
 */
public class SalesForceQueryValueCellEditor extends TextValueCellEditor {

	private static final long serialVersionUID = 1L;

	public SalesForceQueryValueCellEditor(ParameterTypeSalesForceQuery type) {
		super();
	}
}
