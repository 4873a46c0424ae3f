/*
 * Flattens a list of deployments, each holding endpoints, into a four-column table with one row
 * per endpoint. Each row repeats its deployment's base path, continuous flag and sleep value
 * beside the endpoint's path. For example, a deployment with three endpoints gives three rows, and
 * one with no endpoints gives none.
 */
package com.solrevex.extension.admin.rest.responses.rtsa;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.rest.responses.GenericSolreVexResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Response structure for the "getDeployments" call
 */
public class GetDeploymentsResponse implements GenericSolreVexResponse {

    public ArrayList<Deployment> deployments;

    public static List<String> columnLabels = Arrays.asList("deployment name", "endpoint path", "continuous", "sleep time");

    /**
     * The last column is integer, matching the int sleep value set in toTable, while the
     * continuous flag is stored as text in a nominal column.
     */
    public static List<Column.TypeId> columnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.INTEGER_53_BIT);

    // Endpoints are inside a deployment
    public static class Deployment {
        public String basePath;
        public ArrayList<Endpoint> endpoints;
        public boolean continuous;
        public int sleep;
    }

    public static class Endpoint {
        public String path;
        /**
         * Only path from an endpoint reaches the table; parameters and order are not written.
         */
        public ArrayList<Object> parameters;
        public int order;
    }

    @Override
    public Table toTable() {
        MixedRowWriter writer = Writers.mixedRowWriter(GetDeploymentsResponse.columnLabels, GetDeploymentsResponse.columnTypes, false);

        for (Deployment d : deployments) {
            for (Endpoint e : d.endpoints) {
                writer.move();
                writer.set(0, d.basePath);
                writer.set(1, e.path);
                writer.set(2, Boolean.toString(d.continuous));
                writer.set(3, d.sleep);
            }
        }
        return writer.create();
    }
}
