/*
 * Sends a stop request for one or more AI Hub jobs and reports the outcome of each. When the
 * optional example set port is connected, doWork reads every value of the column named by
 * job_id_attribute and stops each id in turn. Otherwise it stops the single id given in job_id.
 * runKillCommand posts one request per id and appends one row of id and message to a shared
 * writer. The output therefore has one row per attempted id.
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
 * Stops a particular running job.
 *
 */
public class KillJobOperator extends AbstractAIHubAPIOperator {

	/** key for attribute name that holds job ids */
	public static final String PARAMETER_JOB_ID_ATT = "job_id_attribute";
	/** key for single job id */
	public static final String PARAMETER_JOB_ID = "job_id";
	/** key for whether kill should be forced */
	public static final String PARAMETER_FORCE = "force";

	/** Optional input port for an example set that has job ids in it */
	public InputPort exaInput = getInputPorts().createPort("example set");

	/**
	 * Constructor
	 *
	 * @param description
	 */
	public KillJobOperator(final OperatorDescription description) {
		super(description);
	}


	@Override
	public void doWork() throws OperatorException {
		// One writer collects the rows from all kill attempts. An empty id column still yields a
		// table, just with no rows.
		final MixedRowWriter writer = Writers.mixedRowWriter(getColumnLabels(), getColumnTypes(), false);
		if (exaInput.isConnected()) {
			final Table table = exaInput.getData(IOTable.class).getTable();
			// The column is found by the name in job_id_attribute, which getParameterTypes limits
			// to nominal attributes.
			final Column jobIdColumn = table.column(getParameterAsString(PARAMETER_JOB_ID_ATT));
			final ObjectReader<String> reader = Readers.objectReader(jobIdColumn, String.class);
			// Ids are handled one after another in row order. A failure for one id is recorded in
			// its row and does not stop the rest.
			while (reader.hasRemaining()) {
				final String value = reader.read();
				runKillCommand(value, writer);
			}
		} else {
			runKillCommand(getParameterAsString(PARAMETER_JOB_ID), writer);
		}
		exaOutput.deliver(new IOTable(writer.create()));
	}

	private void runKillCommand(final String jobId, final MixedRowWriter writer) {
		// Each id gets its own request, holding a one-element list together with the force flag.
		final StopJobRequest request = new StopJobRequest(new ArrayList<>(Collections.singleton(jobId)), getParameterAsBoolean(PARAMETER_FORCE));
		String message = "Successfully submitted message";
		// The response body is never read; the resource block only makes sure it is closed.
		try (final ResponseBody ignored = runPostRequest(RestUtility.getEndpointPath(RequestPath.JOBS_KILL, getServerVersion()), request, this)) {
		} catch (AdminToolsException e) {
			// A request failure records a fixed text instead of the server's message. An
			// OperatorException keeps its own message.
			message = "Failed to run job";
		} catch (OperatorException e) {
			message = e.getMessage();
		}
		// A row is written whether or not the request succeeded, so input ids and output rows line
		// up one to one.
		writer.move();
		writer.set(0, jobId);
		writer.set(1, message);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		final List<ParameterType> types = super.getParameterTypes();
		final ParameterTypeAttribute attribute = new ParameterTypeAttribute(PARAMETER_JOB_ID_ATT, "attribute holding the job ids", exaInput, Ontology.NOMINAL);
		// The two conditions differ only in their last flag. This pairs each parameter with one
		// connection state of the port, matching the branch in doWork.
		attribute.registerDependencyCondition(new PortConnectedCondition(this, () -> exaInput, true, true));
		types.add(attribute);
		final ParameterType jobIdValue = new ParameterTypeString(PARAMETER_JOB_ID, "job id to kill", false);
		jobIdValue.registerDependencyCondition(new PortConnectedCondition(this, () -> exaInput, true, false));
		types.add(jobIdValue);
		types.add(new ParameterTypeBoolean(PARAMETER_FORCE, "forces a kill. this is severe!", false, true));
		return types;
	}

	@Override
	public List<String> getColumnLabels() {
		return Arrays.asList("id", "message");
	}

	@Override
	public List<Column.TypeId> getColumnTypes() {
		return Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL);
	}

}
