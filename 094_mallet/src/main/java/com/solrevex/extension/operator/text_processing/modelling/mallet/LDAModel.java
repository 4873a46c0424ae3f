/*
 * Wraps a trained MALLET ParallelTopicModel and turns per-document topic distributions into
 * example sets. There are two entry paths. applyOnExampleSet appends topic columns to an existing
 * set, while applyOnDocuments and applyOnDocumentsWithConvertedInstances build a new set. Both
 * paths take probabilities from getProbs, pick the top topic with getPredictionId, and assign
 * roles by attribute name in setRoles. setAdvancedParameters supplies the seed and sampling
 * settings used for unseen documents, so it must run before those are scored. The shared
 * performance vector starts with the log likelihood and grows through addScores,
 * calculatePerplexity and addAlphaAndBetaToPerformanceVector.
 */
package com.solrevex.extension.operator.text_processing.modelling.mallet;

import cc.mallet.topics.ParallelTopicModel;
import cc.mallet.topics.TopicInferencer;
import cc.mallet.topics.TopicModelDiagnostics;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.SimpleDataTable;
import com.solrevex.datatable.SimpleDataTableRow;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.operator.text_processing.modelling.AbstractDocumentModel;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.performance.EstimatedPerformance;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.text.Document;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class LDAModel extends AbstractDocumentModel {



    private static final long serialVersionUID = 7869437298910665701L;

    private ParallelTopicModel topicModel;
    private boolean addMetaData;
    /**
     * The value -1 means getProbs reuses the model's own seed; setAdvancedParameters sets -1
     * unless a random_seed entry overrides it.
     */
    private int randomSeed;
    /**
     * This and the next two fields are passed to the inferencer only when documents are not
     * training documents.
     */
    private int numIterations;
    private int thinning;
    private int burnIn;
    /**
     * Appended to toString output only when non-null.
     */
    private String topicDiagnosticString;
    /**
     * Maps each diagnostic score name to its per-topic array, where array index equals topic
     * number; addScores fills it and createDataTable reads it.
     */
    private HashMap<String, double[]> topicScores;
    private PerformanceVector performanceVector = new PerformanceVector();
    /**
     * Fallback column name for applyOnExampleSet when it is called with a null text attribute.
     */
    private String textAttName;


    /**
     * The log likelihood criterion is added at construction, so it is always the first entry in
     * the performance vector.
     */
    public LDAModel(ParallelTopicModel model, boolean addMetaData) {
        super();
        this.topicModel = model;
        this.addMetaData = addMetaData;
        this.topicDiagnosticString = null;
        this.topicScores = new HashMap<>();
        this.performanceVector.addCriterion(new EstimatedPerformance("LogLikelihood", model.modelLogLikelihood(), 1, true));
    }



    @Override
    public boolean requieresTokenization() {
        return false;
    }


    /**
     * Column order matches generateNewAttributes(true): documentid, prediction, text, then one
     * confidence per topic; for 2 topics it ends with confidence(Topic_0) and confidence(Topic_1).
     */
    public static ExampleSetMetaData createExampleSetMetaData(int numberOfTopics){
        ExampleSetMetaData md = new ExampleSetMetaData();
        md.addAttribute(new AttributeMetaData("documentid", "id", 3, new String[0]));
        md.addAttribute(new AttributeMetaData("prediction(Topic)", "prediction",1, new String[0]));
        md.addAttribute(new AttributeMetaData("text", 5));
        for(int i = 0 ; i< numberOfTopics; i++){
            md.addAttribute(new AttributeMetaData("confidence(Topic_"+ Integer.toString(i) + ")", "confidence_Topic_"+ Integer.toString(i), 4, new String[0]));
        }
        return md;
    }


    /**
     * Each converted instance is matched to the example at the same position, so the conversion
     * must keep the example order and count. With wereTrainingExamples set, probabilities are read
     * from the model by that position instead of being sampled.
     */
    public ExampleSet applyOnExampleSet(ExampleSet exa, @Nullable Attribute textAtt, boolean wereTrainingExamples){
        InstanceList instances;
        if(textAtt == null){
            instances = MalletHelper.convertToInstanceList(exa, exa.getAttributes().get(this.textAttName));
        } else {
            instances = MalletHelper.convertToInstanceList(exa, exa.getAttributes().get(textAtt.getName()));
        }
        List<Attribute> additionalAtts = this.generateNewAttributes(false);
        for(Attribute a : additionalAtts){
            // The table index is set to the current attribute count before adding, so each new
            // column lands after the previous one.
            a.setTableIndex(exa.getAttributes().size());
            exa.getAttributes().addRegular(a);
            exa.getExampleTable().addAttribute(a);
        }
        // Get the Topic Distribution and apply it

        int instanceId = 0;
        for(Instance instance : instances){
            Example e = exa.getExample(instanceId);
            double[] probs = this.getProbs(instance, instanceId, wereTrainingExamples);
            int predictionId = this.getPredictionId(probs);
            // With no text column, index 0 is documentid, 1 is the prediction and confidences
            // start at 2.
            e.setValue(additionalAtts.get(0), instanceId);
            // generatePredictionAttribute pre-maps the topic labels, so this lookup returns the
            // existing index for the winning topic.
            e.setValue(additionalAtts.get(1), additionalAtts.get(1).getMapping().mapString("Topic_" + Integer.toString(predictionId)));
            int pId = 0;
            for(double p : probs){
                e.setValue(additionalAtts.get(2+pId), p);
                pId++;
            }
            instanceId ++;
        }
        return this.setRoles(exa);
    }


    @Override
    public ExampleSet applyOnDocuments(IOObjectCollection<Document> docs) {
        InstanceList instances = MalletHelper.convertDocsToInstances(docs);
        return this.applyOnDocumentsWithConvertedInstances(docs, instances, false);
    }

    /**
     * Row layout is id at 0, prediction at 1, text at 2, confidences from 3, then any metadata
     * columns.
     */
    public ExampleSet applyOnDocumentsWithConvertedInstances(IOObjectCollection<Document> docs, InstanceList instances, boolean wereTrainingExamples){
        List<Attribute> attributes = this.generateNewAttributes(true);
        // Metadata attributes go after the confidences, so their positions start at 3 plus the
        // number of topics.
        if(addMetaData) { // Add MetaData to the Model, while adding the attributes
            Map<String, Attribute> metaAtts = MalletHelper.getMetaDataHashMap(docs);
            for(Attribute a: metaAtts.values()){
                attributes.add(a);
            }
        }
        ExampleSetBuilder builder = ExampleSets.from(attributes);
        int instanceId = 0;
        for(Instance myInstance : instances){
            double [] probs = this.getProbs(myInstance, instanceId, wereTrainingExamples);
            double [] row = new double[attributes.size()];
            row[0] = instanceId;
            // The text column stores the instance's source, which must be a String for this cast
            // to succeed.
            row[2] = attributes.get(2).getMapping().mapString((String) instances.get(instanceId).getSource());
            int predictionId = this.getPredictionId(probs);
            for(int pId = 0; pId < probs.length; pId++){
                // For 3 topics with probabilities [0.2, 0.5, 0.3], these fill row[3] to row[5].
                row[pId+3] = probs[pId];
            }
            row[1] = attributes.get(1).getMapping().mapString("Topic_" + Integer.toString(predictionId));
            if(addMetaData){  // Add Metadata to the Model
                // The instance name holds the document's index in the collection; that index links
                // the row back to its Document for metadata lookup.
                int collectionId = (int) instances.get(instanceId).getName();
                Document d = (Document) docs.getElement(collectionId, false);
                for(int i = (3+probs.length); i < attributes.size(); i++){
                    String name = attributes.get(i).getName();
                    Object value = d.getMetaDataValue(name);
                    Attribute att = attributes.get(i);
                    if(att.isNominal()){ // map Strings to Nominal Index
                        row[i] = attributes.get(i).getMapping().mapString((String) value);
                    } else if (att.isNumerical()){
                        // A missing numerical value becomes NaN; a present one must be a Double
                        // for the unboxing cast.
                        row[i] = value != null ? (double) value : Double.NaN;
                    } else {
                        // Any other attribute type is read as a Date and stored as epoch
                        // milliseconds, or NaN when absent.
                        row[i] = value !=null ? ((Date) value).getTime() : Double.NaN;
                    }
                }
            }
            builder.addRow(row);
            instanceId++;
        }
        ExampleSet resultSet = builder.build();
        return this.setRoles(resultSet);
    }



    /**
     * Gives the estimated probabilities that a document belongs to each topic. For new documents these are
     * sampled with the topic inferencer (Gibbs sampling), for training documents they are taken from the model.
     * @param myInstance The document.
     * @param instanceId The document id
     * @param wereTrainingExamples true if this was applied on the training examples and false otherwise
     * @return the topic probabilities of the document
     */
    private double[] getProbs(Instance myInstance, int instanceId, boolean wereTrainingExamples) {
        double[] probs;
        if(!wereTrainingExamples){
            TopicInferencer inferencer = this.topicModel.getInferencer();
            // The inferencer is reseeded before each document, so every document is sampled
            // starting from the same seed.
            if(this.randomSeed == -1){
                inferencer.setRandomSeed(this.topicModel.randomSeed);
            } else {
                inferencer.setRandomSeed(this.randomSeed);
            }
            probs = inferencer.getSampledDistribution(myInstance, this.numIterations, this.thinning, this.burnIn);
        } else {
            // instanceId must equal the document's position in the training instance list the
            // model was fitted on.
            probs = this.topicModel.getTopicProbabilities(instanceId);
        }
        return probs;
    }

    /**
     * Attributes are looked up by name rather than position, so this works for both the appended
     * layout and the built layout.
     */
    private ExampleSet setRoles(ExampleSet resultSet) {
        for(int i = 0; i<this.topicModel.getNumTopics(); i++){
            Attribute confAtt = resultSet.getAttributes().get("confidence(" + "Topic_" + Integer.toString(i) + ")");
            resultSet.getAttributes().setSpecialAttribute(confAtt, "confidence_Topic_" + Integer.toString(i));
        }
        Attribute idAtt = resultSet.getAttributes().get("documentid");
        Attribute predictionAtt = resultSet.getAttributes().get("prediction(Topic)");
        resultSet.getAttributes().setId(idAtt);
        resultSet.getAttributes().setPredictedLabel(predictionAtt);
        return resultSet;
    }


    @Override
    public Attribute generatePredictionAttribute(){
        // Topic labels are mapped in topic order, so the mapping order follows topic numbers.
        Attribute pred = AttributeFactory.createAttribute("prediction(Topic)", 1);
        for(int i = 0; i<this.topicModel.getNumTopics(); i++){
            pred.getMapping().mapString("Topic_" + Integer.toString(i));
        }
        return pred;
    }


    /**
     * Callers index the returned list by position, so this order (id, prediction, optional text,
     * confidences) must not change.
     */
    private List<Attribute> generateNewAttributes(boolean addText) {

        ArrayList<Attribute> attributes = new ArrayList<Attribute>();

        attributes.add(AttributeFactory.createAttribute("documentid", 3));
        attributes.add(this.generatePredictionAttribute());
        if(addText){
            attributes.add(AttributeFactory.createAttribute("text", 5));
        }

        for(int i = 0; i<this.topicModel.getNumTopics(); i++){
            attributes.add(AttributeFactory.createAttribute("confidence(" + "Topic_" + Integer.toString(i) + ")", 4));
        }

        return attributes;
    }

    /**
     * Returns the index of the largest probability, and ties keep the lower index because the
     * comparison is strict. For [0.1, 0.6, 0.6] it returns 1. Since the start value is the
     * smallest positive double, an all-zero array yields 0.
     */
    private int getPredictionId(double[] probs) {
        int predictionId = 0;
        double maxProb = Double.MIN_VALUE;
        for(int pId = 0; pId < probs.length; pId++){
            if(probs[pId]> maxProb){
                predictionId = pId;
                maxProb = probs[pId];
            }
        }
        return predictionId;
    }



    @Override
    public void setAdvancedParameters(List<String[]> parameters) {
        // Defaults are reset on every call, so keys absent from the list fall back to seed -1,
        // 1000 iterations, thinning 10 and burn-in 10.
        this.randomSeed = -1;
        this.numIterations = 1000;
        this.thinning = 10;
        this.burnIn = 10;
        for(String[] param : parameters){
            // Unknown keys are ignored, and a value that is not an integer makes parseInt throw
            // NumberFormatException.
            switch (param[0]){
                case "random_seed":
                    this.randomSeed = Integer.parseInt(param[1]);
                    break;
                case "LDA.iterations":
                    this.numIterations = Integer.parseInt(param[1]);
                    this.getLog().log("SET NUMER OF ITERATIONS" + param[1]);
                    break;
                case "LDA.thinning":
                    this.thinning = Integer.parseInt(param[1]);
                    break;
                case "LDA.burnin":
                    this.burnIn = Integer.parseInt(param[1]);
            }
        }
    }


    /**
     * A later score with the same name replaces the stored array, but its average is still added
     * as another criterion.
     */
    public void addScores(TopicModelDiagnostics.TopicScores scores){
        this.topicScores.put(scores.name, scores.scores);
        double avgScore = this.getAverageScore(scores);
        boolean tobeMinimized = true;
        // Only these three score names are flagged as not minimized; every other name is flagged
        // as minimized.
        if (scores.name.equals("exclusivity") || scores.name.equals("coherence") || scores.name.equals("word-length")){
            tobeMinimized = false;
        }
        this.performanceVector.addCriterion(new EstimatedPerformance("Avg(" + scores.name + ")", avgScore, 1, tobeMinimized));
    }


    public void calculatePerplexity(InstanceList instances){
        PerplexityCalculator ppCalc = new PerplexityCalculator(this.topicModel);
        // The instance count is passed with the estimate, and Perplexity then becomes the main
        // criterion.
        this.performanceVector.addCriterion(new EstimatedPerformance("Perplexity", ppCalc.estimatePerplexity(instances), instances.size(), true));
        this.performanceVector.setMainCriterionName("Perplexity");
    }

    public void addAlphaAndBetaToPerformanceVector(){
        this.performanceVector.addCriterion(new EstimatedPerformance("AlphaSum", topicModel.alphaSum, 1, true));
        this.performanceVector.addCriterion(new EstimatedPerformance("Beta", topicModel.beta, 1, true));
        this.performanceVector.addCriterion(new EstimatedPerformance("BetaSum", this.topicModel.betaSum, 1, true));
    }


    public int getNumberOfTopics(){
        return this.topicModel.getNumTopics();
    }

    public void setTopicDiagnosticString(String topicDiagnosticString) {
        this.topicDiagnosticString = topicDiagnosticString;
    }

    public ParallelTopicModel getTopicModel() {
        return this.topicModel;
    }

    public PerformanceVector getPerformanceVector(){
        return this.performanceVector;
    }

    /**
     * Takes the plain mean over all topics; an empty array gives 0/0, which is NaN.
     */
    private double getAverageScore(TopicModelDiagnostics.TopicScores topicScores) {
        double sum = 0;
        int counter = 0;
        for(double score : topicScores.scores){
            sum += score;
            counter++;
        }
        return sum / (double) counter;
    }

    public boolean isAddMetaData() {
        return addMetaData;
    }

    public void setAddMetaData(boolean addMetaData){
        this.addMetaData = addMetaData;
    }

    public String getTextAttName(){
        return this.textAttName;
    }

    public void setTextAttName(String textAttName){
        this.textAttName = textAttName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LDA Model with " + Integer.toString(this.topicModel.getNumTopics()) + " topics \n");
        sb.append("alphaSum = " + Double.toString(this.topicModel.alphaSum)+ "\n");
        sb.append("beta = "+ Double.toString(this.topicModel.beta));
        sb.append("\n");
        if(this.topicDiagnosticString != null){
            sb.append(this.topicDiagnosticString);
        }

        return sb.toString();
    }

    /**
     * Column 0 holds the topic name and each further column holds one score name. The header and
     * the rows both iterate the same key set, so values line up with their columns.
     */
    public DataTable createDataTable(){

        Set<String> keys = this.topicScores.keySet();
        String[] attNames = new String[keys.size()+1];
        attNames[0] = "topic";
        int c = 1;
        for(String key : keys){
            attNames[c] = key;
            c++;
        }

        DataTable table = new SimpleDataTable("Topics", attNames);
        for(int topicCounter = 0; topicCounter < this.topicModel.getNumTopics(); topicCounter++){
            double [] data = new double[keys.size()+1];
            String topicName = "Topic_" + Integer.toString(topicCounter);
            // The topic name is mapped into column 0's nominal values, and the returned index is
            // stored as the row's numeric entry.
            double index = table.mapString(0, topicName);
            data[0] = index;
            int attCounter = 1;
            for(String k: keys){
                // Each stored score array must have an entry for every topic index up to the topic
                // count.
                data[attCounter] = this.topicScores.get(k)[topicCounter];
                attCounter ++;
            }
            table.add(new SimpleDataTableRow(data, topicName));
        }
        return table;
    }
}
