package com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value;

import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeZapierURL;

/**
 * Edits a Zapier web hook address as plain text.
 */
public class ZapierURLValueCellEditor extends TextValueCellEditor {

	private static final long serialVersionUID = 1L;

	public ZapierURLValueCellEditor(ParameterTypeZapierURL type) {
		super();
	}
}
