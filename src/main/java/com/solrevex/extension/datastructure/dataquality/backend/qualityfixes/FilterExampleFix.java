package com.solrevex.extension.datastructure.dataquality.backend.qualityfixes;

import com.solrevex.example.set.CustomFilter;
import com.solrevex.extension.concurrency.operator.preprocessing.join.BeltTableJoin;
import com.solrevex.extension.datastructure.dataquality.backend.helper.IdAttributeInfoContainer;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractDefaultFixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;
import com.solrevex.extension.utility.operator.generator.CreateExampleSet;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.filter.ExampleFilter;
import com.solrevex.tools.OperatorService;

import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.util.Pair;

public class FilterExampleFix extends AbstractDefaultFixCreator {
    public static final String NAME = "Remove Rows";
    public static final QualityFixType KEY = QualityFixType.FILTER_EXAMPLES;
    public static final String DESCRIPTION = "The Examples will be %s.";
    private IdAttributeInfoContainer idAttributeInfoContainer;
    private String helperAttributeName;
    private List<Integer> filterExampleIds;
    private boolean keepFiltered;

    public FilterExampleFix(IdAttributeInfoContainer idAttributeInfoContainer, String helperAttributeName, List<Integer> filterExampleIds, boolean keepFiltered) {
        this.idAttributeInfoContainer = idAttributeInfoContainer;
        this.helperAttributeName = helperAttributeName;
        this.filterExampleIds = filterExampleIds;
        this.keepFiltered = keepFiltered;
    }

    @Override
    public QualityFixType getKey() {
        return KEY;
    }

    @Override
    public String getDescription() {
        // Yields "The Examples will be kept." or "The Examples will be removed." depending on
        // keepFiltered.
        return String.format(DESCRIPTION, keepFiltered ? "kept" : "removed");
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Joins a helper example set to the data, in which the examples with ids in {@link #filterExampleIds} have the
     * {@link #helperAttributeName} set to {@code true} and all others a missing value. With {@link #keepFiltered} ==
     * {@code false} the examples with a missing helper value are kept, i.e. the listed examples are removed. On
     * {@code true} the filter is inverted, so only the listed examples are kept.
     *
     * @param process            the ExecutionUnit to be updated
     * @param previousOutputPort the previous result port to be connected to
     * @return {@link OutputPort} with applied Operators
     * @throws OperatorCreationException if operators could not be created
     */
    @Override
    public OutputPort updateProcess(ExecutionUnit process, OutputPort previousOutputPort) throws OperatorCreationException {
        // The id attribute is prepared before the join because the join matches on "id". It is
        // reverted at the end of this method.
        previousOutputPort = addPreparingIDAttributeOperators(process, previousOutputPort, idAttributeInfoContainer);

        //Add create example set with helper attribute for filtering
        OutputPort helperPort = handleCreateExampleSetOperator(process, helperAttributeName, filterExampleIds);

        //Join id and helper example set
        BeltTableJoin joinOperator = OperatorService.createOperator(BeltTableJoin.class);
        // The join has to keep every row of the data. Rows whose id is not listed then carry a
        // missing helper value, and the filter below relies on that.
        joinOperator.setParameter("join_type", BeltTableJoin.JOIN_TYPES[1]);
        // Both sides are matched on an attribute named "id", which is the header that
        // handleCreateExampleSetOperator writes into the helper set.
        setParameterList(joinOperator, Collections.singletonList(new Pair<>("id", "id")),
                null, null, "key_attributes");


        // The data enters "left" and the helper set enters "right"; swapping them would change
        // which side's rows survive the join.
        previousOutputPort = addSingleOperator(process, joinOperator, previousOutputPort, "left", "join");
        helperPort.connectTo(joinOperator.getInputPorts().getPortByName("right"));


        //Filter joined example set for missing helper values
        Operator filterExamples = OperatorService.createOperator(ExampleFilter.class);
        // The filter entry joins helperAttributeName, the MISSING symbol and an empty value with
        // dots, so rows without a helper value pass.
        setParameterList(filterExamples, Collections.singletonList(new Pair<>("filters_entry_key", helperAttributeName + "." + CustomFilter.CustomFilters.MISSING.getSymbol() + ".")),
                null, null, "filters_list");


        //Inverting the filter keeps only the listed examples
        if (keepFiltered)
            filterExamples.setParameter("invert_filter", Boolean.TRUE.toString());

        // The helper attribute still exists at this point. Its name is handed to the
        // post-processing step below together with the id information.
        previousOutputPort = addSingleProcessingOperator(process, filterExamples, previousOutputPort);

        //Revert ID attribute
        return addPostProcessingIDAttributeOperators(process, previousOutputPort, idAttributeInfoContainer,
                Collections.singletonList(helperAttributeName));
    }


    /**
     * Creates {@link CreateExampleSet} with helper attribute information. Each of the given ids gets the helper
     * attribute {@code true}; other ids are not contained.
     *
     * @param process            the ExecutionUnit to be updated
     * @param helperAttributeName the name of the helper attribute
     * @param filterExampleIds the ids of the rows to be filtered
     * @return {@link OutputPort} of the example set creator ("output" as result port)
     * @throws OperatorCreationException if example set creator can't be created
     */
    public static OutputPort handleCreateExampleSetOperator(ExecutionUnit process, String helperAttributeName,
                                                      List<Integer> filterExampleIds) throws OperatorCreationException {
        CreateExampleSet operator = OperatorService.createOperator(CreateExampleSet.class);
        // The helper set is generated from the CSV text built below.
        operator.setParameter("generator_type", "comma separated text");

        StringBuilder builder = new StringBuilder();
        // For example, ids [3, 7] and helper "h" give "id,h\n3,true\n7,true". An empty id list
        // gives only the header line. In that case no row gets a helper value: every row is kept
        // when keepFiltered is false and every row is removed when it is true.
        builder.append("id,").append(helperAttributeName);
        for (int exampleId : filterExampleIds) {
            builder.append("\n").append(exampleId).append(",true");
        }

        operator.setParameter("input_csv_text", builder.toString());

        // The generator has no input, so no previous port is passed; its result comes from the
        // "output" port.
        return addSingleOperator(process, operator, null, null, "output");
    }

    public FilterExampleFix() {
    }

    public IdAttributeInfoContainer getIdAttributeInfoContainer() {
        return idAttributeInfoContainer;
    }

    public void setIdAttributeInfoContainer(IdAttributeInfoContainer idAttributeInfoContainer) {
        this.idAttributeInfoContainer = idAttributeInfoContainer;
    }

    public String getHelperAttributeName() {
        return helperAttributeName;
    }

    public void setHelperAttributeName(String helperAttributeName) {
        this.helperAttributeName = helperAttributeName;
    }

    public List<Integer> getFilterExampleIds() {
        return filterExampleIds;
    }

    public void setFilterExampleIds(List<Integer> filterExampleIds) {
        this.filterExampleIds = filterExampleIds;
    }

    public boolean isKeepFiltered() {
        return keepFiltered;
    }

    public void setKeepFiltered(boolean keepFiltered) {
        this.keepFiltered = keepFiltered;
    }
}
