/*
 * Obtains the tokens that later AI Hub REST calls need, starting from a connection object. doWork
 * reads the connection from conInput and forwards it unchanged on conOutput. It then asks an
 * AIHubConnectionManager for an identity-provider token and exchanges that for an auth token. Both
 * tokens leave as a one-row table on exaOutput, laid out by getColumnLabels and getColumnTypes.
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
 * Always the first step in communicating with the AI Hub server. The operator returns a bearer token that is used in
 * the further REST calls
 *
 */
public class GetJWTOperator extends AbstractAIHubAPIOperator {

	/**
	 * Constructor
	 *
	 * @param description
	 */
	public GetJWTOperator(final OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		final ConnectionInformationContainerIOObject conObject = conInput.getData(ConnectionInformationContainerIOObject.class);
		conOutput.deliver(conObject);

		final AIHubConnectionManager manager = new AIHubConnectionManager(conObject, this);
		// The writer's layout comes from the two lists below, and the set calls address columns by
		// index, so both lists must keep the same order.
		final MixedRowWriter writer = Writers.mixedRowWriter(getColumnLabels(), getColumnTypes(), false);
		try {
			final String identityProviderToken = manager.getIdentityProviderToken();
			// The auth token call needs the identity-provider token, so these two calls must stay
			// in this order.
			final String authToken = manager.getAuthToken(identityProviderToken);
			// move starts the only row. Index 0, labelled token, holds the auth token, and index
			// 1, labelled bearer token, holds the identity-provider token.
			writer.move();
			writer.set(0, authToken);
			writer.set(1, identityProviderToken);
			exaOutput.deliver(new IOTable(writer.create()));
		} catch (AdminToolsException | OperatorException e) {
			// Both failure kinds are rethrown as one OperatorException whose message goes through
			// formatResponseException.
			throw new OperatorException(RestUtility.formatResponseException(e.getMessage()));
		}
	}

	@Override
	public List<String> getColumnLabels() {
		return Arrays.asList("token", "bearer token");
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL);
	}
}
