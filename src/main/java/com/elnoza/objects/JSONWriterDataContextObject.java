/*
 * Result object that holds a data set id, the current scope list and example set meta data. The
 * constructor stores all three exactly as passed, without copying them, and each getter returns
 * the stored reference.
 */
package com.elnoza.objects;

import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;

import java.util.List;

public class JSONWriterDataContextObject extends ResultObjectAdapter {

    private static final long serialVersionUID = -8614567753003430868L;

    private int dataSetId;

    private ExampleSetMetaData emd;

    /**
     * Callers share this list with whoever built the object.
     */
    private List<String> currentScope;

    public JSONWriterDataContextObject(int dataSetId, List<String> currentScope, ExampleSetMetaData emd) {
        this.dataSetId = dataSetId;
        this.currentScope = currentScope;
        this.emd = emd;
    }

    public int getDataSetId() {
        return dataSetId;
    }

    public List<String> getCurrentScope() {
        return currentScope;
    }

    public ExampleSetMetaData getExampleSetMetaData() {
        return emd;
    }
}
