/*
 * Loads an example set from a repository entry by building a retrieval operator set to the given
 * location and running it on its own, outside any process. createRetrieve only builds and
 * configures that operator, while getDataSet runs it and reads the result from its first output
 * port.
 */
package com.solrevex.extension.datastructure.dataquality.backend.dataprovider;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.io.RepositorySource;
import com.solrevex.tools.OperatorService;

public class DataSetInfoProvider {

    public static ExampleSet getDataSet(String dataSetLocation) throws OperatorCreationException, OperatorException {
        RepositorySource operator = DataSetInfoProvider.createRetrieve(dataSetLocation);
        operator.doWork();
        return operator.getOutputPorts().getPortByIndex(0).getData(ExampleSet.class);
    }

    public static RepositorySource createRetrieve(String dataSetLocation) throws OperatorCreationException {
        RepositorySource operator = OperatorService.createOperator(RepositorySource.class);
        operator.setParameter(RepositorySource.PARAMETER_REPOSITORY_ENTRY, dataSetLocation);
        return operator;
    }
}
