/*
 * Builds a discretization model for one numeric attribute by copying its values into a fresh
 * single-column example set. It then runs a binning or frequency discretization operator directly
 * on that set, outside any process. The caller receives the operator's preprocessing model. The
 * result is null when the operator cannot be created, the type matches neither case, or the output
 * port holds no DiscretizationModel.
 */
package com.solrevex.extension.modelsimulator.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.discretization.BinDiscretization;
import com.solrevex.operator.preprocessing.discretization.DiscretizationModel;
import com.solrevex.operator.preprocessing.discretization.FrequencyDiscretization;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Class containing useful methods for a model simulator.
 * Discretization-related.
 *
 */
public class DiscretizationTools {

    /**
     * Throwing keeps the class from being instantiated even through reflection.
     */
    private DiscretizationTools() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get a possible model discretization for given attribute.
     * Attribute needs to be numeric.
     */
    public static DiscretizationModel getDiscretizationModel(ExampleSet exampleSet, String attributeName, ModelWizardProcessModel.DiscretizationType discretizationType, int numberOfClasses)
            throws OperatorException {
        // get original attribute
        Attribute originalAttribute = exampleSet.getAttributes().get(attributeName);

        // copy the values into a new example set with a single real attribute
        List<Attribute> attributeList = new ArrayList<>(1);
        // The copy keeps the original name but is always REAL, so the operator sees a plain
        // numeric column whatever the source attribute's numeric subtype.
        Attribute discretizationAttribute = AttributeFactory.createAttribute(attributeName, Ontology.REAL);
        attributeList.add(discretizationAttribute);
        // The expected size lets the builder allocate room for every row of the source set up
        // front.
        ExampleSetBuilder builder = ExampleSets.from(attributeList).withExpectedSize(exampleSet.size());
        for (Example example: exampleSet) {
            builder.addRow(new double[] { example.getValue(originalAttribute) });
        }
        // Working on this copy keeps the operator from touching the caller's example set and its
        // other attributes.
        ExampleSet clonedData = builder.build();

        // create discretization
        Operator discretizationOp = null;
        switch (discretizationType) {
            case BINNING:
                try {
                    discretizationOp = OperatorService.createOperator(BinDiscretization.class);
                } catch (OperatorCreationException e) {
                    LogService.getRoot().log(Level.SEVERE,"Cannot create discretization operator.", e);
                }
                if (discretizationOp != null) {
                    // The parameter API takes strings, so for example 5 classes becomes "5".
                    discretizationOp.setParameter("number_of_bins", "" + numberOfClasses);
                    discretizationOp.setParameter("attribute_filter_type", AttributeSubsetSelector.CONDITION_NAMES[3]);
                    discretizationOp.setParameter("include_special_attributes", "true");
                    // Quoting makes a name with regex characters, such as "a.b(c)", match only
                    // itself literally.
                    discretizationOp.setParameter("regular_expression", Pattern.quote(discretizationAttribute.getName()));
                    discretizationOp.setParameter("range_name_type", "1");
                }
                break;
            case FREQUENCY:
                try {
                    discretizationOp = OperatorService.createOperator(FrequencyDiscretization.class);
                } catch (OperatorCreationException e) {
                    LogService.getRoot().log(Level.SEVERE,"Cannot create discretization operator.", e);
                }
                // Same parameter set as the BINNING case; only the operator class differs.
                if (discretizationOp != null) {
                    discretizationOp.setParameter("number_of_bins", "" + numberOfClasses);
                    discretizationOp.setParameter("attribute_filter_type", AttributeSubsetSelector.CONDITION_NAMES[3]);
                    discretizationOp.setParameter("include_special_attributes", "true");
                    discretizationOp.setParameter("regular_expression", Pattern.quote(discretizationAttribute.getName()));
                    discretizationOp.setParameter("range_name_type", "1");
                }
                break;
            // Any other type leaves discretizationOp null, so no operator runs and null is
            // returned.
            default:
                break;
        }
        // create and apply model
        DiscretizationModel discretizationModel = null;
        if (discretizationOp != null) {
            // Feeding the input port directly and calling doWork runs the operator synchronously;
            // the order matters, since the output port is only filled after doWork.
            discretizationOp.getInputPorts().getPortByName("example set input").receive(clonedData);
            discretizationOp.doWork();
            // getDataAsOrNull yields null instead of throwing when the port holds no
            // DiscretizationModel.
            discretizationModel = discretizationOp.getOutputPorts().getPortByName("preprocessing model")
                    .getDataAsOrNull(DiscretizationModel.class);
        }
        return discretizationModel;
    }

}
