/*
 * Submits a stop request for one or more jobs and reports one row per job with its id and a status
 * message. When the example set port is connected, job ids are read from the chosen nominal
 * column, one request per value. When it is not connected, only the single job_id parameter is
 * used. A failed request does not stop the operator: its message becomes that row's status, and
 * the table is delivered after every id is handled.
 */
package com.solrevex.extension.admin.operator.aihubapi;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.operator.aihubapi.requests.StopJobRequest;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Kill a running job
 *
 */
public class KillJobOperator extends AbstractAIHubAPIOperator {

	public static final String PARAMETER_JOB_ID_ATT = "job_id_attribute";
	public static final String PARAMETER_JOB_ID = "job_id";
	public static final String PARAMETER_FORCE = "force";

	/**
	 * This input is optional; whether it is connected decides where doWork takes its job ids from.
	 */
	public InputPort exaInput = getInputPorts().createPort("example set");

	public KillJobOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		// One writer is shared by all runKillCommand calls, each of which appends its own row.
		MixedRowWriter writer = Writers.mixedRowWriter(getColumnLabels(),
				getColumnTypes(),
				false);

		if (exaInput.isConnected()) {
			Table table = exaInput.getData(IOTable.class).getTable();
			// The column is looked up by the attribute name chosen in job_id_attribute.
			Column jobIdColumn = table.column(getParameterAsString(PARAMETER_JOB_ID_ATT));

			ObjectReader<String> reader = Readers.objectReader(jobIdColumn, String.class);
			// One POST request per value, in column order; e.g. three rows give three requests and
			// three output rows.
			while (reader.hasRemaining()) {
				String value = reader.read();
				runKillCommand(value, writer);
			}
		} else {
			runKillCommand(getParameterAsString(PARAMETER_JOB_ID), writer);
		}

		exaOutput.deliver(new IOTable(writer.create()));
	}

	/**
	 * Wraps the single id in a list together with the force flag and always appends exactly one
	 * row, whether the request worked or not.
	 */
	private void runKillCommand(String jobId, MixedRowWriter writer) {
		StopJobRequest request = new StopJobRequest(new ArrayList<>(Collections.singleton(jobId)),
				getParameterAsBoolean(PARAMETER_FORCE));

		// This message is kept only when the POST returns without throwing.
		String message = "Successfully submitted message";
		// The body is not read but is still closed by try-with-resources.
		try (ResponseBody ignored = runPostRequest(RestUtility.getEndpointPath(RequestPath.JOBS_KILL,
				getServerVersion()),
				request)) {
		} catch (AdminToolsException e) {
			message = "Failed to run job";
		} catch (OperatorException e) {
			// Failures of the endpoint lookup or the request that surface as OperatorException
			// report their own message.
			message = e.getMessage();
		}

		// move() opens a new row before columns 0 ("id") and 1 ("message") are set.
		writer.move();
		writer.set(0, jobId);
		writer.set(1, message);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType
				attribute =
				new ParameterTypeAttribute(PARAMETER_JOB_ID_ATT,
						"attribute holding the job ids",
						exaInput,
						Ontology.NOMINAL);
		// This condition and the one on the job id parameter differ only in their last argument,
		// so each parameter is tied to the opposite connection state of the example set port.
		attribute.registerDependencyCondition(new PortConnectedCondition(this, () -> exaInput, true, true));
		types.add(attribute);
		ParameterType
				jobIdValue =
				new ParameterTypeString(PARAMETER_JOB_ID,
						"job id to kill",
						false);

		jobIdValue.registerDependencyCondition(new PortConnectedCondition(this, () -> exaInput, true, false));
		types.add(jobIdValue);
		// Defaults to false, so a forced kill must be chosen explicitly.
		types.add(new ParameterTypeBoolean(PARAMETER_FORCE,
				"forces a kill. this is severe!",
				false, true));
		return types;
	}


	@Override
	public List<String> getColumnLabels() {
		// Order matches the set() indices 0 and 1 in runKillCommand.
		return Arrays.asList("id", "message");
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL);
	}
}
