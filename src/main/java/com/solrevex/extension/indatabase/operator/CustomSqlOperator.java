/*
 * Turns a user-written SQL query into a step whose columns are read from the database. The query
 * is wrapped as a derived table with the alias t1, and its column metadata is fetched through the
 * enclosing Nest's database handler. Each attribute's value type is mapped back to an SQL type.
 * SQL, user and operator failures are rethrown as OperatorOrSetupError.
 */
package com.solrevex.extension.indatabase.operator;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.step.Custom;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.extension.indatabase.metadata.DbMetaDataTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * A query written by the user; its columns are asked from the database.
 */
public class CustomSqlOperator extends AbstractNestedOperator {

	public static final String PARAMETER_QUERY = "query";

	public CustomSqlOperator(OperatorDescription description) {
		// buildDbStep reads no input step, and the single output port is added here.
		super(description, false);
		getOutputPorts().createPort("example set output");
	}

	@Override
	public DbStep buildDbStep(DbStep... inputs) throws OperatorOrSetupError, NestNotFoundException, UndefinedParameterError {
		String query = getParameterAsString(PARAMETER_QUERY);
		// The enclosing Nest supplies the database handler used for the metadata query below.
		Nest nest = Nest.findParentNest(this);
		try {
			// A query such as SELECT a FROM x is sent for metadata as (SELECT a FROM x) followed
			// by the provider-quoted alias t1. The built step keeps the unwrapped query.
			List<Column> columns = getProvider().getColumnMetaDataImpl(nest.getDbHandler(), String.format("(%s) %s", query,
					getProvider().quote("t1"))).stream()
					.map(a -> new Column(a.getName(), DbMetaDataTools.getSqlType(a.getValueType()))).collect(Collectors.toList());
			return Custom.builder().sql(query).columns(columns).build();
		} catch (SQLException e) {
			throw new OperatorOrSetupError().withUserError(new UserError(this, "sql_error", DbTools.formatErrorMessage(e)));
		} catch (UserError e) {
			throw new OperatorOrSetupError().withUserError(e);
		} catch (OperatorException e) {
			throw new OperatorOrSetupError().withCustomError(e, getPortOwner(), List.of());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeText(PARAMETER_QUERY, "The SQL query.", TextType.SQL, false));
		return types;
	}
}
