/*
 * Reads a connection object, passes it on unchanged and uses it to fetch two tokens, delivered as
 * a one-row table with two nominal columns. The identity provider token is fetched first because
 * getAuthToken needs it as input. Errors from either token call are rethrown as OperatorException
 * with a formatted message.
 */
package com.solrevex.extension.admin.operator.aihubapi;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.admin.connection.AIHubConnectionManager;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.util.Arrays;
import java.util.List;

/**
 * Operator to get a JWT Bearer Token from the AI Hub API.
 *
 */
public class GetJWTOperator extends AbstractAIHubAPIOperator {

	public GetJWTOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {

		ConnectionInformationContainerIOObject conObject = conInput.getData(ConnectionInformationContainerIOObject.class);
		// Passed through unchanged so later operators can reuse the same connection.
		conOutput.deliver(conObject);

		AIHubConnectionManager manager = new AIHubConnectionManager(conObject);
		MixedRowWriter writer = Writers.mixedRowWriter(getColumnLabels(),
				getColumnTypes(),
				false);
		try {
			String identityProviderToken = manager.getIdentityProviderToken();
			String authToken = manager.getAuthToken(identityProviderToken);

			// move() opens the single row before any set() call.
			writer.move();
			// Index 0 ("token") gets the auth token and index 1 ("bearer token") gets the identity
			// provider token, following the label order.
			writer.set(0, authToken);
			writer.set(1, identityProviderToken);
			exaOutput.deliver(new IOTable(writer.create()));
		} catch (AdminToolsException | OperatorException e) {
			throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
		}
	}

	@Override
	public List<String> getColumnLabels() {
		// Order must match the set() indices used in doWork.
		return Arrays.asList("token", "bearer token");
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL);
	}
}
