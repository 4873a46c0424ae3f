/*
 * Reads the current value of each configured data item and delivers them as one table. The
 * constructor registers timestamp metadata and generic per-item metadata. doWork resolves the
 * connection, maps item names under the root path to data-point IDs, fetches all values in a
 * single client call, and passes the table through OperatorUtils.toOriginalCase before delivery.
 * With no query-type parameter, this operator always works on data items.
 */
package com.solrevex.extension.piweb.operator;

import com.solrevex.adaption.belt.ContextAdapter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.piweb.client.WebApiClient;
import com.solrevex.extension.piweb.connection.ConnectionUtils;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.studio.internal.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * An operator to read current values of a list of data items.
 *
 */
public class CurrentValues extends Operator {

    /**
     * Execution context handed to the client call that builds the result table.
     */
    private final Context context = ContextAdapter.adapt(Resources.getConcurrencyContext(this));

    private final ConnectionInformationSelector selector;

    private final OutputPort out = getOutputPorts().createPort("out");

    /**
     * Creates a new operator instance.
     *
     * @param description the operator description
     */
    public CurrentValues(OperatorDescription description) {
        super(description);

        selector = new ConnectionInformationSelector(this, "piweb:apiconnection");
        selector.makeDefaultPortTransformation();
        getTransformer().addRule(OperatorUtils.createTimestampMetaData(out));
        getTransformer().addRule(OperatorUtils.addGenericItemMetaData(this, out));
    }

    @Override
    public void doWork() throws OperatorException {
        Map<String, String> connection = ValueProviderHandlerRegistry.getInstance()
                .injectValues(selector.getConnection(), this, false);
        // Item names are read before the root path is resolved, and the same list is reused for ID
        // lookup and for toOriginalCase.
        List<String> items = ParameterUtils.getItems(this);
        String rootPath = OperatorUtils.getRootPath(this, connection);
        List<String> webIds = OperatorUtils.toDataPointIds(rootPath, items);
        // The client is closed before the input is passed through. An IOException from opening or
        // reading is routed to OperatorUtils.handleIOException instead of the output port.
        try (WebApiClient client = ConnectionUtils.getClient(connection, OperatorUtils.checkForStop(this))) {
            Table table = client.getCurrentValues(webIds, context);
            table = OperatorUtils.toOriginalCase(table, items);
            out.deliver(new IOTable(table));
        } catch (IOException e) {
            OperatorUtils.handleIOException(this, e);
        }
        // deliver the input objects if necessary
        selector.passDataThrough();
    }

    /**
     * Offers only the connection, root path and data-item parameters, with no conditions attached.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));
        types.add(ParameterUtils.rootPath());
        types.addAll(ParameterUtils.dataItems());
        return types;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        return new OperatorVersion[] { ParameterUtils.VERSION_1_1_0 };
    }
}
