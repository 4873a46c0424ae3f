/*
 * Reads the key/value configuration held by a dictionary connection and delivers it as a table. A
 * non-empty configuration gives one row with one nominal column per key; an empty one gives a
 * table with no rows and no columns. The constructor wires output metadata and connection checks.
 * doWork fetches the connection through the selector, builds the table, and passes the connection
 * on before delivering the table.
 */
package com.solrevex.extension.processdefined.dictionary.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.processdefined.dictionary.connection.DictionaryHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Process operator to read an example set that contains the information of a dictionary
 */
public class ReadDictionaryOperator extends Operator implements ConnectionSelectionProvider {

    private final OutputPort outputPort = getOutputPorts().createPort("example set");

    /**
     * Selector bound to connections of type process_defined_operators:dictionary; it supplies the
     * connection parameters, the connection port handling and the connection read in doWork.
     */
    private final ConnectionInformationSelector connectionSelector = new ConnectionInformationSelector(this,
            "process_defined_operators:dictionary");

    public ReadDictionaryOperator(final OperatorDescription description) {
        super(description);
        // Output metadata is declared as a newly generated example set, independent of any input
        // data.
        getTransformer().addRule(new GenerateNewExampleSetMDRule(outputPort));
        connectionSelector.makeDefaultPortTransformation();
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = connectionSelector.getConnection();
        Map<String, String> configuration = DictionaryHandler.getConfiguration(connection, this);

        IOTable output;
        if (configuration.isEmpty()) {
            // An empty configuration still delivers a table, built with zero rows and no columns.
            output = new IOTable(Builders.newTableBuilder(0).build(BeltTools.getContext(this)));
        } else {
            // Column order follows the iteration order of the configuration's key set, and value i
            // is looked up by the i-th key, so names and values stay paired. Example: keys a and b
            // with values x and y give columns a, b and the single row x, y.
            List<String> columnList = new ArrayList<>(configuration.keySet());
            Column.TypeId[] types = new Column.TypeId[columnList.size()];
            Arrays.fill(types, Column.TypeId.NOMINAL);
            MixedRowWriter rowWriter = Writers.mixedRowWriter(columnList, Arrays.asList(types), 1, false);
            // The writer is advanced to its single row before any value is set in it.
            rowWriter.move();
            for (int i = 0; i < columnList.size(); i++) {
                rowWriter.set(i, configuration.get(columnList.get(i)));
            }
            output = new IOTable(rowWriter.create());
        }
        // The connection is forwarded to its pass-through output before the table is delivered.
        connectionSelector.passDataThrough();
        outputPort.deliver(output);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        return new ArrayList<>(ConnectionInformationSelector.createParameterTypes(connectionSelector));
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return connectionSelector;
    }

    /**
     * The selector field is final and created in place, so a selector handed in here is ignored.
     */
    @Override
    public void setConnectionSelector(final ConnectionInformationSelector connectionSelector) {
        //nothing needs to happen here
    }

}
