/*
 * Operator that, for each row, sends a PATCH for one existing SalesForce record, addressing it by
 * the Id value read from a chosen attribute. The loop, the connection and the object path come
 * from SalesForceWriter.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.extension.cloud.connectivity.operator.ExampleJson;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.List;

/**
 * Updates the SalesForce record whose Id a row holds with the row's other attributes.
 */
public class SalesForceUpdater extends SalesForceWriter {

	public static final String PARAMETER_ID_ATTRIBUTE = "id_attribute";

	public SalesForceUpdater(OperatorDescription description) {
		super(description);
	}

	@Override
	protected void send(SalesForceConnection connection, Example example, String objectPath) throws UserError {
		String idName = getParameterAsString(PARAMETER_ID_ATTRIBUTE);
		Attribute id = example.getAttributes().get(idName);
		// Checked for each row; a missing attribute stops the run, with the attribute name in the
		// error.
		if (id == null) {
			throw new UserError(this, "salesforce.missing_id", idName);
		}
		try {
			// With object Account and Id 001A, the path is "/sobjects/Account/001A". The row's
			// JSON is built with the Id attribute's name passed to ExampleJson.row.
			connection.request("PATCH", objectPath + example.getValueAsString(id), ExampleJson.row(example, idName));
		} catch (IOException e) {
			throw new UserError(this, e, "salesforce.request_failed", e.getMessage());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_ID_ATTRIBUTE, "The attribute holding the records' Ids.", "Id", false));
		return types;
	}
}
