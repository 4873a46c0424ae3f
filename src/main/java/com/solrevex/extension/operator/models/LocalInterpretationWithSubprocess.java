package com.solrevex.extension.operator.models;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ConditionedExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.toolbox_utility.ParameterReplacementProcessXMLFilter;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements a generic local interpretation operator using an arbitrary subprocess.
 */
public class LocalInterpretationWithSubprocess extends OperatorChain {

    /**
     * Static definition of the parameters' keys.
     */
    public static final String PARAMETER_LOCALITY = "locality";
    public static final String PARAMETER_SAMPLE_SIZE = "sample_size";
    public static final String PARAMETER_WEIGHT_THRESHOLD = "weight_threshold";
    public static final String PARAMETER_NUMBER_ATTRIBUTES = "number_of_attributes";
    public static final String PARAMETER_LOCALITY_HEURISTICS = "use_locality_heuristics";

    static {
        // Each display-style name is mapped to its key constant so process XML that uses the
        // display name still resolves to these parameters.
        ParameterReplacementProcessXMLFilter.registerReplacement(LocalInterpretationWithSubprocess.class, "Locality", PARAMETER_LOCALITY);
        ParameterReplacementProcessXMLFilter.registerReplacement(LocalInterpretationWithSubprocess.class, "Sample Size", PARAMETER_SAMPLE_SIZE);
        ParameterReplacementProcessXMLFilter.registerReplacement(LocalInterpretationWithSubprocess.class, "Weight Threshold", PARAMETER_WEIGHT_THRESHOLD);
        ParameterReplacementProcessXMLFilter.registerReplacement(LocalInterpretationWithSubprocess.class, "Number of Attributes", PARAMETER_NUMBER_ATTRIBUTES);
        ParameterReplacementProcessXMLFilter.registerReplacement(LocalInterpretationWithSubprocess.class, "Use Locality Heuristics", PARAMETER_LOCALITY_HEURISTICS);
    }


    /**
     * InputPort, which represents the data set to be interepretated
     */
    private InputPort exaInput = getInputPorts().createPort("exa", ExampleSet.class);

    /**
     * InputPort for the predictionModel.
     */
    private InputPort modInput = getInputPorts().createPort("mod", PredictionModel.class);

    /**
     * OutputPort which transmits the data inside the subprocess (for example for the local
     * model). DATA WARRANTY VOIDED WHEN MODIFIED INSIDE SUBPROCESS.
     */
    private final OutputPort innerExampleSource;

    /**
     * InputPort which receives the weight vector from the inner process
     */
    private final InputPort innerWeightOutput;

    /**
     * InputPort which receives the prediction model from the inner process
     */
    private final InputPort innerModelOutput;

    /**
     * InputPort which receives the performance vector from the inner process
     */
    private final InputPort innerPerformanceOutput;

    /**
     * OutputPort which transmits the data set (the original) of the local interpretation for example
     * for further analysis
     */
    private OutputPort exaOutput;

    /**
     * OutputPort which transmits the prediction model
     */
    private OutputPort modOutput;

    /**
     * OutputPort which transmits the weight vectors generated in the interpretation
     */
    private OutputPort localWeightsOutput;

    /**
     * OutputPort which transmits the local models generated in the interpretation
     */
    private OutputPort localModelsOutputPort;


    /**
     * The convencience constructor for the LocalInterpretationWithSubprocess class.
     */
    public LocalInterpretationWithSubprocess(OperatorDescription description) {
        // The single subprocess gets this default name; subclasses can choose another through the
        // protected constructor.
        this(description, "Nested Process");
    }


    /**
     * The main constructor for the LocalInterpretationWithSubprocess class. In contrast to the
     * convencience constructor it takes as an extra argument the name of the subprocess.
     */
    protected LocalInterpretationWithSubprocess(OperatorDescription description,
                                                String subProcessName) {
        super(description, subProcessName);
        this.exaOutput = this.getOutputPorts().createPort("exa");
        this.modOutput = this.getOutputPorts().createPassThroughPort("mod");
        this.localWeightsOutput = this.getOutputPorts().createPort("wei");
        this.localModelsOutputPort = this.getOutputPorts().createPort("loc");

        //create the inner ports
        this.innerExampleSource = this.getSubprocess(0).getInnerSources().createPort("training set");
        this.innerWeightOutput = this.getSubprocess(0).getInnerSinks().createPort("Weight Vector", AttributeWeights.class);
        // A pass-through sink, so the subprocess can forward whatever model it produced.
        this.innerModelOutput = this.getSubprocess(0).getInnerSinks().createPassThroughPort("Prediction Model");
        this.innerPerformanceOutput = this.getSubprocess(0).getInnerSinks().createPort("Performance Vector", PerformanceVector.class);

        //create the transformation and precondition rules
        this.getTransformer().addPassThroughRule(this.modInput, this.modOutput);
        // The subprocess may leave the model sink empty without the metadata check reporting an
        // error.
        this.innerModelOutput.addPrecondition(new SimplePrecondition(this.innerModelOutput, new MetaData(PredictionModel.class)) {
            //the inner model is optional
            protected boolean isMandatory() {
                return false;
            }
        });


        //meta data for the collection outputs
        this.getTransformer().addRule(
                new MDTransformationRule() {

                    @Override
                    public void transformMD() {
                        //the outputport should deliver a collection of attribute weights
                        //(one for each example in it's incoming exampleset)
                        CollectionMetaData cMetaData = new CollectionMetaData(new MetaData(AttributeWeights.class));
                        localWeightsOutput.deliverMD(cMetaData);
                    }

                });
        this.getTransformer().addRule(
                new MDTransformationRule() {
                    @Override
                    public void transformMD() {
                        CollectionMetaData cMetaData = new CollectionMetaData(new MetaData(PredictionModel.class));
                        localModelsOutputPort.deliverMD(cMetaData);
                    }
                });


        //set pass through rule for the example set
        this.getTransformer().addPassThroughRule(this.exaInput, this.innerExampleSource);
        this.getTransformer().addRule(new ExampleSetPassThroughRule(this.exaInput, this.exaOutput, SetRelation.EQUAL) {

            @Override
            public ExampleSetMetaData modifyExampleSet(
                    ExampleSetMetaData metaData) {
                if (exaInput.isConnected()) {

                    try {

                        // One placeholder per requested top-k slot; if the parameter cannot be
                        // read, a single "Important Attribute X" is announced instead.
                        for (int i = 0; i < getParameterAsInt(PARAMETER_NUMBER_ATTRIBUTES); i++) {
                            metaData.addAttribute(new AttributeMetaData("Important Attribute " + Integer.toString(i), 1, "Important Attribute " + Integer.toString(i)));
                        }
                    } catch (UndefinedParameterError undefinedParameterError) {
                        metaData.addAttribute(new AttributeMetaData("Important Attribute X", 1, "Important Attribute X"));
                    }

                }
                return metaData;
            }

        });

    }


    /**
     * Runs the subprocess once per example on weighted random data around that example and
     * collects the resulting weights, models and performances.
     */
    @Override
    public void doWork() throws OperatorException {

        //recieve the data
        ExampleSet exa = this.exaInput.getData(ExampleSet.class);
        PredictionModel mod = this.modInput.getData(PredictionModel.class);
        IOObjectCollection<AttributeWeights> localWeightCollection = new IOObjectCollection<AttributeWeights>();
        IOObjectCollection<PredictionModel> localModelCollection = new IOObjectCollection<PredictionModel>();
        // set the progres total to the number of examples
        this.getProgress().setTotal(exa.size());


        //define how large each sample is and the kernel width
        double kernelWidth = this.getParameterAsDouble(PARAMETER_LOCALITY);
        int sampleSize = this.getParameterAsInt(PARAMETER_SAMPLE_SIZE);
        double weightThreshold = this.getParameterAsDouble(PARAMETER_WEIGHT_THRESHOLD);
        int numberOfAtt = this.getParameterAsInt(PARAMETER_NUMBER_ATTRIBUTES);


        //generate a helper for the interpretation
        RandomGenerator randomGenerator = RandomGenerator.getRandomGenerator(this.getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED), this.getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED));
        InterpretationHelper interpretationHelper = new InterpretationHelper(exa, randomGenerator);
        // Called on the input before the importance attributes are added to it.
        interpretationHelper.storeMinMax(exa);
        if (this.getParameterAsBoolean(PARAMETER_LOCALITY_HEURISTICS)) {
            // The heuristic ignores the locality parameter, e.g. 20 regular attributes give
            // sqrt(20 * 0.2) = 2.
            interpretationHelper.setKernel_width(Math.sqrt(exa.getAttributes().size() * 0.2));
        } else {
            interpretationHelper.setKernel_width(kernelWidth);
        }
        GetDecTreePath pathGetter = new GetDecTreePath(this.getOperatorDescription());

        //add the special attribute to the original example set
        this.addImportanceAttributes(exa, numberOfAtt);

        //generate random data around the input exa
        ExampleSet NormalizedRandomData = interpretationHelper.getRandom(sampleSize, exa);
        // The model is applied on the de-normalized copy so it sees values on the input scale; the
        // scored result is then normalized again.
        NormalizedRandomData = interpretationHelper.normalize(mod.apply(interpretationHelper.deNormalize(NormalizedRandomData)));

        //use the model's prediction as label of the random data
        Attribute prediction = NormalizedRandomData.getAttributes().getPredictedLabel();
        // The model's predictions become the label, so each local model learns to reproduce mod
        // rather than the original labels.
        NormalizedRandomData.getAttributes().setLabel(prediction);

        //normalize the input data
        ExampleSet NormalizedInputSet = interpretationHelper.normalize(exa);
        ExampleSet deNormalizedRandomData = interpretationHelper.deNormalize(NormalizedRandomData);


        // i must advance on every iteration to keep NormalizedInputSet aligned with the for-each
        // over exa.
        int i = 0;
        Attribute pathAttribute = null;
        boolean createTreePathAttribute = true;

        Attribute performanceAttribute = null;
        // The performance column is only created when the subprocess delivers a performance
        // vector.
        if (this.innerPerformanceOutput.isConnected()) {
            performanceAttribute = this.addPerformanceAttribute(exa);
        }

        //for all examples
        for (Example e : exa) {

            Example normE = NormalizedInputSet.getExample(i);
            //calculate weights for all examples and add to current dataframe
            deNormalizedRandomData = interpretationHelper.addWeights(NormalizedRandomData, deNormalizedRandomData, normE);

            // Only sampled rows that pass weightThreshold relative to the current example are
            // given to the subprocess.
            ConditionedExampleSet dataToLearnOn = interpretationHelper.filterForWeights(deNormalizedRandomData, weightThreshold);


            //deliver the data to the subprocess
            this.innerExampleSource.deliver(dataToLearnOn);
            //run the subproces
            super.doWork();

            //recieve data from the sub process
            localWeightCollection.add(this.innerWeightOutput.getData(AttributeWeights.class));

            if (this.innerModelOutput.isConnected()) {
                //note that there might be no actual model here, just a null pointer
                localModelCollection.add(this.innerModelOutput.getData(PredictionModel.class));

                //note that there might be no output model so the lookup below might complain...

                if (localModelCollection.getObjects().get(localModelCollection.getObjects().size() - 1) instanceof TreeModel) {
                    // The path column is added lazily, at most once, the first time a tree model
                    // is seen.
                    if (createTreePathAttribute) {
                        pathAttribute = this.addTreePathAttribute(exa);
                        createTreePathAttribute = false;
                    }
                    // The path is taken for the original, non-normalized example through the tree
                    // the subprocess just returned.
                    String path = pathGetter.getPath(e, this.innerModelOutput.getData(TreeModel.class).getRoot(), new StringBuffer(), true);
                    e.setValue(pathAttribute, path);
                }
            }

            if (this.innerPerformanceOutput.isConnected()) {
                PerformanceVector vector = this.innerPerformanceOutput.getData(PerformanceVector.class);
                // Only the average of the main criterion is stored per example.
                double performance = vector.getMainCriterion().getAverage();
                e.setValue(performanceAttribute, performance);
            }

            //write to current example
            this.addImportances(e, this.innerWeightOutput.getData(AttributeWeights.class), numberOfAtt);
            //this could be very expensive!
            deNormalizedRandomData.getAttributes().remove(deNormalizedRandomData.getAttributes().get("weight"));

            // update the progress
            i++;
            this.getProgress().step();

        }
        //deliver the data to the output ports
        if (this.innerModelOutput.isConnected()) {
            // The local models port gets no data at all when the inner model sink is unconnected.
            this.localModelsOutputPort.deliver(localModelCollection);
        }
        this.localWeightsOutput.deliver(localWeightCollection);
        this.exaOutput.deliver(exa);
        this.modOutput.deliver(mod);

        //update the progress again
        this.getProgress().complete();

    }


    /**
     * Adds, for each rank i below n, a nominal "Important Attribute i" and a real "Importance
     * Attribute i" as special attributes whose role names equal their attribute names.
     * addImportances looks them up by exactly these names.
     */
    private void addImportanceAttributes(ExampleSet exa, int n) {
        //we write the important attributes directly to the original exa to save some time/mem

        Attributes attributes = exa.getAttributes();
        for (int i = 0; i < n; i++) {
            Attribute nameAtt = AttributeFactory.createAttribute("Important Attribute " + Integer.toString(i), Ontology.NOMINAL);
            nameAtt.setTableIndex(attributes.size());
            AttributeRole role = new AttributeRole(nameAtt);
            role.setSpecial("Important Attribute " + Integer.toString(i));
            attributes.add(role);
            exa.getExampleTable().addAttribute(nameAtt);

            Attribute confidenceAttribute = AttributeFactory.createAttribute("Importance Attribute " + Integer.toString(i), Ontology.REAL);
            confidenceAttribute.setTableIndex(attributes.size());
            AttributeRole role2 = new AttributeRole(confidenceAttribute);
            role2.setSpecial("Importance Attribute " + Integer.toString(i));
            attributes.add(role2);
            exa.getExampleTable().addAttribute(confidenceAttribute);
        }
    }

    /**
     * Adds a nominal special attribute with role "path" that holds one decision tree path per
     * example.
     */
    private Attribute addTreePathAttribute(ExampleSet exa) {

        Attributes attributes = exa.getAttributes();

        Attribute pathAttribute = AttributeFactory.createAttribute("Decision Tree Path", Ontology.NOMINAL);
        pathAttribute.setTableIndex(attributes.size());
        AttributeRole role = new AttributeRole(pathAttribute);
        role.setSpecial("path");
        attributes.add(role);
        exa.getExampleTable().addAttribute(pathAttribute);
        return pathAttribute;
    }

    /**
     * Adds a real special attribute with role "performance" that holds the subprocess's main
     * criterion per example.
     */
    private Attribute addPerformanceAttribute(ExampleSet exa) {

        Attributes attributes = exa.getAttributes();

        Attribute pathAttribute = AttributeFactory.createAttribute("Performance", Ontology.REAL);
        pathAttribute.setTableIndex(attributes.size());
        AttributeRole role = new AttributeRole(pathAttribute);
        role.setSpecial("performance");
        attributes.add(role);
        exa.getExampleTable().addAttribute(pathAttribute);
        return pathAttribute;
    }

    /**
     * Orders attribute names by descending absolute weight, e.g. {a: 0.2, b: -0.9, c: 0.5} gives
     * b, c, a. A name missing from the map would fail on unboxing.
     */
    private class WeightComparator implements Comparator<String> {

        Map<String, Double> weightMap;

        WeightComparator(Map<String, Double> weightMap_) {
            this.weightMap = weightMap_;
        }

        @Override
        public int compare(String o1, String o2) {
            double w1 = Math.abs(this.weightMap.get(o1));
            double w2 = Math.abs(this.weightMap.get(o2));
            return Double.compare(w1, w2) * -1;
        }

    }

    /**
     * Writes the top numberOfAttributes names and their signed weights into the example. If fewer
     * weights exist than slots, the remaining slots are not written by this call.
     */
    private void addImportances(Example e, AttributeWeights att, int numberOfAttributes) throws OperatorException {


        Map<String, Double> newWeightMap = new LinkedHashMap<String, Double>();
        for (String key : att.getAttributeNames()) {
            newWeightMap.put(key, att.getWeight(key));

        }
        ArrayList<String> attributes = new ArrayList<String>(att.getAttributeNames());
        // Collections.sort is stable, so ties keep the order of getAttributeNames.
        Collections.sort(attributes, new WeightComparator(newWeightMap));
        int i = 0;

        for (String attributeName : attributes) {
            if (i < numberOfAttributes) {
                Attribute nameAtt = e.getAttributes().get("Important Attribute " + Integer.toString(i));
                Attribute confAtt = e.getAttributes().get("Importance Attribute " + Integer.toString(i));
                e.setValue(nameAtt, attributeName);
                e.setValue(confAtt, att.getWeight(attributeName));
            }

            i++;
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // Defaults to true, so by default the locality parameter is ignored.
        ParameterType heuristics = new ParameterTypeBoolean(PARAMETER_LOCALITY_HEURISTICS, "Use Heuristics for Locality: sqrt(#atts)*0.2.", true, false);
        types.add(heuristics);

        ParameterTypeDouble type = new ParameterTypeDouble(PARAMETER_LOCALITY, "The amount of locality used for the local modelling. Smaller means more local.", 0, Double.MAX_VALUE, 0.3);
        // The locality parameter is only shown when the heuristics flag is false.
        BooleanParameterCondition invertedLocalityCondition = new BooleanParameterCondition(this, PARAMETER_LOCALITY_HEURISTICS, false, false);
        type.registerDependencyCondition(invertedLocalityCondition);
        types.add(type);
        types.add(new ParameterTypeInt(PARAMETER_SAMPLE_SIZE,
                "Number of examples to be drawn.", 0, Integer.MAX_VALUE, 1000, false));
        types.add(new ParameterTypeInt(PARAMETER_NUMBER_ATTRIBUTES,
                "Top k attributes to be added to the ExampleSet.", 1, Integer.MAX_VALUE, 3, false));
        types.add(new ParameterTypeDouble(
                PARAMETER_WEIGHT_THRESHOLD,
                "Threshold on the weight (~Distance) to the point to get the interpretation for.",
                0, Double.MAX_VALUE, 0.0000001));
        // The seed parameters declared here are read at the start of doWork.
        types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
        return types;
    }


}
