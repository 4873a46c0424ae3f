/*
 * doWork resolves the site and list IDs through SharepointAppClient, fetches the list items with
 * their fields expanded and the list's column definitions, and walks every column page to gather
 * the names and types of the selected columns. createTable then walks every item page and writes
 * one row per item through a MixedRowWriter built on those names and types, with typedValue
 * converting each JSON field. The table is delivered as an IOTable on the "list" port, and an
 * IOException is rethrown unchecked.
 */
package com.solrevex.extension.sharepoint.operator;

import com.google.gson.JsonElement;
import com.microsoft.graph.http.BaseCollectionPage;
import com.microsoft.graph.models.ColumnDefinition;
import com.microsoft.graph.models.ListItem;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.ColumnDefinitionCollectionPage;
import com.microsoft.graph.requests.ColumnDefinitionCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ListItemCollectionPage;
import com.microsoft.graph.requests.ListItemCollectionRequestBuilder;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.sharepoint.base.ConnectionUtil;
import com.solrevex.extension.sharepoint.client.SharepointAppClient;
import com.solrevex.extension.sharepoint.filebrowser.SharepointFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import okhttp3.Request;

/**
 * Reads a SharePoint list into a table. Only writable columns of the "Custom Columns" group are
 * used, with one row per list item and every value written as its column's type.
 */
public class SharePointListReader extends Operator implements ConnectionSelectionProvider {

    /**
     * Replaced whenever setConnectionSelector is called.
     */
    private ConnectionInformationSelector connectionInformationSelector;

    private final OutputPort out = getOutputPorts().createPort("list");

    private static final String PARAMETER_LIST = "list";


    public SharePointListReader(OperatorDescription description) {
        super(description);

        // Declares IOTable as the metadata of the "list" port so that later operators see a table
        // before this one runs.
        getTransformer().addGenerationRule(out, IOTable.class);

        connectionInformationSelector = new ConnectionInformationSelector(this, "cloud-sharepoint");
        ConnectionUtil.makePortTransformation(connectionInformationSelector);
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));

    }

    @Override
    public void doWork() throws UserError {


        ConnectionInformation connection = connectionInformationSelector.getConnection();
        Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance().injectValues(connection, this, false);

        String listName = getParameterAsString(PARAMETER_LIST);
        // Leading slashes are removed, so "/Tasks" is looked up as "Tasks".
        listName = listName.replaceFirst("^/*", "");


        try {

            SharepointAppClient appClient = SharepointAppClient.getClient(connectionDetails);
            GraphServiceClient<Request> graphClient = appClient.getGraphClient();

            String siteID = appClient.getSiteID();

            LinkedList<Option> requestOptions = new LinkedList<>();
            // Asks Graph to expand fields, so that each ListItem carries the field values that
            // setTableValues reads from listItem.fields.
            requestOptions.add(new QueryOption("expand", "fields"));

            String listID = appClient.getListID(siteID, listName);

            // Only the first item page is fetched here. createTable follows the next-page links
            // for the rest.
            ListItemCollectionPage items =  graphClient.sites(siteID).lists(listID).items().buildRequest(requestOptions).get();
            ColumnDefinitionCollectionPage columns = graphClient.sites(siteID)
                    .lists(listID).columns().buildRequest().get();

            List<List<String>> entireColumnList = new ArrayList<>();
            List<Column.TypeId> columnTypes = new ArrayList<>();
            List<String> columnNames = new ArrayList<>();

            // Walks all column pages. Each page's types and names are appended to columnTypes and
            // columnNames, so after the loop they hold the values of all pages.
            do {

                final List<ColumnDefinition> columnContents = columns.getCurrentPage();

                // readOnly must be exactly FALSE, so a column whose readOnly is null is left out.
                // The group name must also match exactly.
                final List<ColumnDefinition> selectedColumns = columnContents.stream()
                        .filter(entry -> (Boolean.FALSE).equals(entry.readOnly)
                                && "Custom Columns".equals(entry.columnGroup))
                        .collect(Collectors.toList());

                // assignColumnTypes returns one type per selected column in the same order.
                // Because the names below use the same filter on the same page, type i and name i
                // always describe the same column.
                columnTypes.addAll(assignColumnTypes(selectedColumns));

                columnNames.addAll(columnContents.stream()
                        .filter(entry -> (Boolean.FALSE).equals(entry.readOnly)
                                && "Custom Columns"
                                .equals(entry.columnGroup))
                        .map(entry -> entry.name)
                        .collect(Collectors.toList()));

                // Adds columnNames itself once per page; setTableValues reads only the first
                // element, which is columnNames with the names of all pages.
                Collections.addAll(entireColumnList, columnNames);

                ColumnDefinitionCollectionRequestBuilder nextPage = columns.getNextPage();
                // A null next page ends the loop.
                columns = nextPage == null ? null : nextPage.buildRequest().get();

            } while (columns != null);

            final Table table = createTable(items, entireColumnList, columnTypes, columnNames);
            IOTable ioTable = new IOTable(table);
            out.deliver(ioTable);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = ConnectionInformationSelector.createParameterTypes(connectionInformationSelector);

        ParameterType type = new ParameterTypeRemoteFile(PARAMETER_LIST, "The name of the list to download from the sharepoint.", new SharepointFileSystemView(this));
        type.setOptional(false);
        type.setExpert(false);
        type.setPrimary(true);
        types.add(type);

        return types;
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return connectionInformationSelector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector connectionInformationSelector) {
        this.connectionInformationSelector = connectionInformationSelector;
    }

    private Table createTable(ListItemCollectionPage items, List<List<String>> entireColumnList, List<Column.TypeId> columnTypes, List<String> columnNames){

        // Column i of the writer takes name i and type i, which are the same indexes
        // setTableValues uses.
        final MixedRowWriter writer = Writers.mixedRowWriter(columnNames, columnTypes, false);

        do {
            // Writes the rows of the current page, then follows the next-page link until none is
            // left.
            Optional.ofNullable(items)
                    .map(BaseCollectionPage::getCurrentPage)
                    .ifPresent(listItems -> setTableValues(listItems, entireColumnList, columnTypes, writer));

            ListItemCollectionRequestBuilder nextPage = items.getNextPage();
            items = nextPage == null ? null : nextPage.buildRequest().get();
        } while (items != null);

        return writer.create();
    }

    /**
     * A field's value as its column's type wants it: a number, an instant, else its text; a missing field is missing.
     */
    private static Object typedValue(JsonElement value, Column.TypeId type) {
        // Both an absent field and a JSON null become a missing value.
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // A primitive gives its raw text without quotes, and an object or array gives its JSON
        // text. For example, true becomes "true".
        String text = value.isJsonPrimitive() ? value.getAsString() : value.toString();
        switch (type) {
            case REAL:
                // For example, "12.5" becomes 12.5.
                return Double.parseDouble(text);
            case DATE_TIME:
                // Instant.parse expects ISO-8601 instant text ending in a zone designator.
                return Instant.parse(text);
            default:
                return text;
        }
    }

    private void setTableValues(List<ListItem> listItems, List<List<String>> entireColumnList, List<Column.TypeId> columnTypes, MixedRowWriter writer) {
        listItems.forEach(listItem -> {
            // The row is advanced before the column check, so every item yields a row even when
            // there are no columns.
            writer.move();

            if (entireColumnList.size() < 1) {
                return;
            }

            // entireColumnList.get(0) is columnNames, which holds the column names of all pages.
            // Values are looked up by the column's internal name and written as their column's type.
            IntStream.range(0, entireColumnList.get(0).size()).forEach(i -> {
                // A field missing from an item returns null here, and typedValue turns that into a
                // missing value.
                JsonElement value = listItem.fields.additionalDataManager().get(entireColumnList.get(0).get(i));
                writer.set(i, typedValue(value, columnTypes.get(i)));
            });

        });
    }

    /**
     * The first matching branch wins: text (multi-line also gives TEXT), a column displayed as
     * "Attachments", dateTime, number, then choice. A column matching none is text, so there is
     * one type per selected column.
     */
    private List<Column.TypeId> assignColumnTypes(List<ColumnDefinition> selectedColumns) {
        List<Column.TypeId> columnTypes = new ArrayList<>();
        for (ColumnDefinition col : selectedColumns) {

            if (col.text != null) {
                columnTypes.add(Column.TypeId.TEXT);
            } else if (col.displayName.equals("Attachments")) {
                columnTypes.add(Column.TypeId.TEXT);
            } else if (col.dateTime != null) {
                columnTypes.add(Column.TypeId.DATE_TIME);
            } else if (col.number != null) {
                columnTypes.add(Column.TypeId.REAL);
            } else if (col.choice != null) {
                // Choice columns become NOMINAL, so their text values are treated as categories.
                columnTypes.add(Column.TypeId.NOMINAL);
            } else {
                columnTypes.add(Column.TypeId.TEXT);
            }
        }
        return columnTypes;
    }
}
