/*
 * Checks an example set against a DataSchema and reports each finding as one row of a new example
 * set. The row has five nominal columns: schema identifier, data identifier, status, type and
 * message. The counts of valid, warning and failed results, divided by the number of results, are
 * written as annotations on that result set. The input example set and the schema leave unchanged
 * on their own ports. A metadata rule declares the same five columns, so later operators see them
 * at design time.
 */
package com.solrevex.extension.datastructure.operator.data_module;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchema;
import com.solrevex.extension.datastructure.data_requirement.validation.ExampleSetValidator;
import com.solrevex.extension.datastructure.data_requirement.validation.RMAttributeRoleValidator;
import com.solrevex.extension.datastructure.data_requirement.validation.SchemaValidationResult;
import com.solrevex.extension.datastructure.ioobjects.DataSchemaIOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

public class ValidateDataSchemaOperator extends Operator {

    private final InputPort inputPort = getInputPorts().createPort("example set", ExampleSet.class);

    private final InputPort schemaInputPort = getInputPorts().createPort("schema", DataSchemaIOObject.class);

    private final OutputPort validationOutputPort = getOutputPorts().createPort("validation");

    private final OutputPort originalOutputPort = getOutputPorts().createPort("example set");

    private final OutputPort schemaOutputPort = getOutputPorts().createPort("schema");

    /**
     * The parameter name to configure the threshold in the statistics check.
     **/
    public static final String PARAMETER_THRESHOLD_STATISTICS_CHECK = "threshold_statistics_check";

    public ValidateDataSchemaOperator(final OperatorDescription description) {
        super(description);

        // The input data and the schema are passed on as they came in, so their metadata is simply
        // copied to the matching outputs.
        getTransformer().addPassThroughRule(inputPort, originalOutputPort);
        getTransformer().addPassThroughRule(schemaInputPort, schemaOutputPort);

        // The five column names and types here must match the attributes created in doWork, or the
        // design-time metadata will differ from the real output.
        getTransformer().addRule(new GenerateNewExampleSetMDRule(validationOutputPort) {

            @Override
            public MetaData modifyMetaData(final ExampleSetMetaData unmodifiedMetaData) {
                unmodifiedMetaData.addAttribute(new AttributeMetaData("Schema Name", Ontology.NOMINAL));
                unmodifiedMetaData.addAttribute(new AttributeMetaData("Data Set Name", Ontology.NOMINAL));
                unmodifiedMetaData.addAttribute(new AttributeMetaData("Status", Ontology.NOMINAL));
                unmodifiedMetaData.addAttribute(new AttributeMetaData("Type", Ontology.NOMINAL));
                unmodifiedMetaData.addAttribute(new AttributeMetaData("Reason", Ontology.NOMINAL));
                return unmodifiedMetaData;
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        DataSchemaIOObject schemaIOObject = schemaInputPort.getData(DataSchemaIOObject.class);
        ExampleSet input = inputPort.getData(ExampleSet.class);
        // Statistics are recalculated before validation because the role validator's statistics
        // checks compare against them.
        input.recalculateAllAttributeStatistics(); // to be sure statistics are recalculated

        DataSchema schema = schemaIOObject.getSchema();

        RMAttributeRoleValidator attValidator = new RMAttributeRoleValidator();
        attValidator.setExampleSet(input);
        // One parameter sets both the numeric threshold and the frequency threshold.
        attValidator.setDoubleThreshold(getParameterAsDouble(PARAMETER_THRESHOLD_STATISTICS_CHECK));
        attValidator.setFrequencyThreshold(getParameterAsDouble(PARAMETER_THRESHOLD_STATISTICS_CHECK));
        ExampleSetValidator validator = new ExampleSetValidator(schema, attValidator, true);
        List<SchemaValidationResult> result = validator.validate(input);

        // convert to example set
        Attribute schemaNameAtt = AttributeFactory.createAttribute("Schema Name", Ontology.NOMINAL);
        Attribute dataSetNameAtt = AttributeFactory.createAttribute("Data Set Name", Ontology.NOMINAL);
        Attribute validationResultAtt = AttributeFactory.createAttribute("Status", Ontology.NOMINAL);
        Attribute validationTypeAtt = AttributeFactory.createAttribute("Type", Ontology.NOMINAL);
        Attribute validationMessageAtt = AttributeFactory.createAttribute("Reason", Ontology.NOMINAL);

        // One blank row is created per validation result, and the loop below fills the rows in the
        // same order.
        ExampleSet output = ExampleSets
                .from(schemaNameAtt, dataSetNameAtt, validationResultAtt, validationTypeAtt, validationMessageAtt)
                .withBlankSize(result.size())
                .build();

        // The counters are doubles so that dividing by the number of results further down gives a
        // fraction rather than integer division.
        double numberOfValidResults = 0;
        double numberOfWarningResults = 0;
        double numberOfFailResults = 0;
        int numberOfMessages = result.size();

        // The index i walks the result list alongside the row iterator, which works because the
        // number of rows was set to the size of the result list.
        int i = 0;
        for (Example example : output) {
            SchemaValidationResult resultPair = result.get(i);
            example.setValue(schemaNameAtt, resultPair.getIdentifierSchema());
            example.setValue(dataSetNameAtt, resultPair.getIdentifierData());
            example.setValue(validationResultAtt, resultPair.getValidationResult().toString());
            example.setValue(validationTypeAtt, resultPair.getValidationType().toString());
            example.setValue(validationMessageAtt, resultPair.getMessage());

            // A status outside the three listed ones adds to no counter but is still counted in
            // the denominator, so the three scores can sum to less than 1.
            switch (resultPair.getValidationResult()) {
                case VALID:
                    numberOfValidResults += 1.0;
                    break;
                case WARNING:
                    numberOfWarningResults += 1.0;
                    break;
                case FAIL:
                    numberOfFailResults += 1.0;
                    break;
                default:
                    break;
            }

            i++;
        }

        // set overall scores
        output.getAnnotations().put("Score Valid", String.valueOf(numberOfValidResults / numberOfMessages));
        output.getAnnotations().put("Score Warning", String.valueOf(numberOfWarningResults / numberOfMessages));
        output.getAnnotations().put("Score Fail", String.valueOf(numberOfFailResults / numberOfMessages));

        // The validation table is delivered together with the unchanged input and schema, which is
        // what the pass-through rules in the constructor describe.
        validationOutputPort.deliver(output);
        originalOutputPort.deliver(input);
        schemaOutputPort.deliver(schemaIOObject);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        // The threshold accepts any value from 0 up to Double.MAX_VALUE and defaults to 0.1.
        types.add(new ParameterTypeDouble(PARAMETER_THRESHOLD_STATISTICS_CHECK, "", 0, Double.MAX_VALUE, 0.1, false));

        return types;
    }
}
