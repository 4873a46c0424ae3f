package com.solrevex.extension.admin.operator.rtsa;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to implement shared RTSA helper functionality.
 *
 */
public abstract class AbstractRTSAOperator extends Operator {

	/*The input port into the operator where the rtsa server connection is provided.*/
	public InputPort conInput = getInputPorts().createPort("rtsa_connection", ConnectionInformationContainerIOObject.class);

	/*The output port to deliver the result of the operator.*/
	public OutputPort exaOut = getOutputPorts().createPort("exa");

	/*The output port to pass the rtsa server connection information into the next execution step.*/
	public OutputPort conOutput = getOutputPorts().createPassThroughPort("rtsa_connection");

	/**
	 * Column labels and types that a subclass may assign, matched by index, so both lists must have
	 * the same length.
	 */
	protected List<String> columnLabels = new ArrayList<>();
	protected List<Column.TypeId> columnTypes = new ArrayList<>();


	/**
	 * Column names for the exa output, which the metadata rule below reads.
	 */
	public abstract List<String> getColumnLabels();

	public abstract List<Column.TypeId> getColumnTypes();

	/**
	 * Constructor
	 *
	 * @param description info on how to connect this operator to the core SolreVex Studio
	 */
	protected AbstractRTSAOperator(final OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(conInput, conOutput);
		// The lambda reads the subclass's lists when metadata is transformed, not when it is registered.
		getTransformer().addRule(() -> {
			TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
			for(int i=0; i<getColumnLabels().size(); i++) {
				// A type list shorter than the label list throws IndexOutOfBoundsException here.
				ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.forId(getColumnTypes().get(i)));
				builder.add(getColumnLabels().get(i), columnInfoBuilder.build());
			}
			exaOut.deliverMD(builder.build());
		});
	}

	/**
	 * This also forwards the connection to conOutput, so calling it consumes the input. The URL
	 * comes from the group-prefixed key "rtsa.server_url".
	 */
	protected String getRTSUrl() throws UserError{
		final ConnectionInformationContainerIOObject conObject = conInput.getData(ConnectionInformationContainerIOObject.class);
		conOutput.deliver(conObject);

		ConnectionConfiguration config = conObject.getConnectionInformation().getConfiguration();

		String groupKey = "rtsa.";
		return config
				.getParameter(groupKey + "server_url")
				.getValue();
	}


}
