/*
 * Wraps a trained Mallet ParallelTopicModel so it can score text in one of two ways: by adding
 * topic columns to an existing example set, or by building a new example set from a document
 * collection. Both paths turn text into Mallet instances and take one topic distribution per
 * instance from getProbs. The largest value becomes the predicted topic, and setRoles then finds
 * the new columns by name to assign the id, prediction and confidence roles. A single performance
 * vector collects the log likelihood, diagnostics, perplexity and alpha/beta values, and per-topic
 * diagnostic scores are kept for createDataTable.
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
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This is a wrapper object for a mallet LDA Model. It provides the means to apply Models on new datasets of text and
 * delivers them with prediction and confidences (Topic proportions).
 */
public class LDAModel extends AbstractDocumentModel {

	private static final long serialVersionUID = 7869437298910665701L;
	private ParallelTopicModel topicModel;
	/**
	 * When true, applyOnDocumentsWithConvertedInstances adds one column per document metadata key
	 * after the confidence columns.
	 */
	public boolean addMetaData;
	private int random_seed;
	private int numIterations;
	private int thinning;
	private int burnIn;
	private String topicDiagnosticString;
	/**
	 * Maps a diagnostic name to its per-topic score array and is filled by addScores; a repeated
	 * name replaces the earlier array. createDataTable reads entry i of each array as the score of
	 * topic i.
	 */
	HashMap<String, double[]> topicScores;
	private PerformanceVector performanceVector = new PerformanceVector();
	/**
	 * Name of the text column that applyOnExampleSet uses when it is called with a null attribute,
	 * as the prediction wrapper does.
	 */
	public String textAttName;

	/**
	 * creates a new model on the basis of a mallet topic model.
	 */
	public LDAModel(ParallelTopicModel model, boolean addMetaData) {
		topicModel = model;
		this.addMetaData = addMetaData;
		topicDiagnosticString = null;
		topicScores = new HashMap<String, double[]>();
		// The training log likelihood is recorded here, so every performance vector starts with
		// this criterion.
		this.performanceVector
				.addCriterion(new EstimatedPerformance("LogLikelihood", model.modelLogLikelihood(), 1, true));
	}

	/**
	 * this topic model works with Mallet. No Tokenization is needed prior to learning or application.
	 */
	@Override
	public boolean requieresTokenization() {
		return false;
	}

	/**
	 * Creates the metadata for the topic model.
	 */
	public static ExampleSetMetaData createExampleSetMetaData(int numberOfTopics) {
		ExampleSetMetaData md = new ExampleSetMetaData();
		md.addAttribute(new AttributeMetaData("documentid", "id", Ontology.INTEGER));
		md.addAttribute(new AttributeMetaData("prediction(Topic)", "prediction", Ontology.NOMINAL));
		md.addAttribute(new AttributeMetaData("text", Ontology.STRING));
		for (int i = 0; i < numberOfTopics; i++) {
			md.addAttribute(new AttributeMetaData("confidence(Topic_" + Integer.toString(i) + ")",
					"confidence_Topic_" + Integer.toString(i), Ontology.REAL));
		}
		return md;
	}

	public ExampleSet applyOnExampleSet(ExampleSet exa, @Nullable Attribute textAtt, boolean wereTrainingExamples) {

		InstanceList instances;
		if (textAtt == null) {
			// With no attribute given, the stored name is looked up on this example set.
			instances = MalletHelper.convertToInstanceList(exa, exa.getAttributes().get(textAttName));
		} else {
			instances = MalletHelper.convertToInstanceList(exa, exa.getAttributes().get(textAtt.getName()));
		}
		// false leaves out the text column, so the layout here is documentid, prediction, then one
		// confidence column per topic.
		List<Attribute> additionalAtts = generateNewAttributes(false);
		for (Attribute a : additionalAtts) {
			// The table index is taken from the attribute count before the attribute is added. The
			// attribute is then registered in both the attribute set and the example table so that
			// values can be written to it.
			a.setTableIndex(exa.getAttributes().size());
			exa.getAttributes().addRegular(a);
			exa.getExampleTable().addAttribute(a);
		}
		int instanceId = 0;
		for (Instance instance : instances) {
			// convertToInstanceList builds one instance per example in iteration order, so the
			// running position links each instance to its example.
			Example e = exa.getExample(instanceId);
			double[] probs = getProbs(instance, instanceId, wereTrainingExamples);
			int predictionId = getPredictionId(probs);
			e.setValue(additionalAtts.get(0), instanceId);
			e.setValue(additionalAtts.get(1),
					additionalAtts.get(1).getMapping().mapString("Topic_" + Integer.toString(predictionId)));
			int pId = 0;
			for (double p : probs) {
				// Confidences start at offset 2 because this layout has no text column; topic k is
				// written to additionalAtts index 2 + k.
				e.setValue(additionalAtts.get(2 + pId), p);
				pId++;
			}
			instanceId++;
		}
		// The input set itself is changed and returned with its roles set.
		return setRoles(exa);

	}

	/**
	 * Applies the models on a given docs collection.
	 */
	@Override
	public ExampleSet applyOnDocuments(IOObjectCollection<Document> docs) {
		InstanceList instances = MalletHelper.convertDocsToInstances(docs);
		return applyOnDocumentsWithConvertedInstances(docs, instances, false);
	}

	/**
	 * Method used to apply the Model on a set of docs. The conversion of the docs to instances is done before.
	 */
	public ExampleSet applyOnDocumentsWithConvertedInstances(IOObjectCollection<Document> docs, InstanceList instances,
			boolean wereTrainingExamples) {

		// true adds the text column, giving this row layout: 0 documentid, 1 prediction, 2 text, 3
		// onward one confidence per topic, then any metadata columns.
		List<Attribute> attributes = generateNewAttributes(true);
		// add meta information
		if (addMetaData) {
			// Metadata columns follow the iteration order of the map.
			HashMap<String, Attribute> metaAtts = MalletHelper.getMetaDataHashMap(docs);
			for (Attribute a : metaAtts.values()) {
				attributes.add(a);
			}
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);

		int instanceId = 0;
		for (@SuppressWarnings("rawtypes")
		Instance myInstance : instances) {

			double[] probs = getProbs(myInstance, instanceId, wereTrainingExamples);
			double[] row = new double[attributes.size()];
			row[0] = instanceId;
			// convertDocsToInstances sets the instance source to the document's display text,
			// which is stored here as the nominal index of the text column.
			row[2] = attributes.get(2).getMapping().mapString((String) instances.get(instanceId).getSource());
			int predictionId = getPredictionId(probs);
			for (int pId = 0; pId < probs.length; pId++) {
				// Example: with 3 topics, probs {0.2, 0.5, 0.3} fill row[3..5], getPredictionId
				// returns 1, and row[1] maps "Topic_1".
				row[pId + 3] = probs[pId];
			}
			row[1] = attributes.get(1).getMapping().mapString("Topic_" + Integer.toString(predictionId));
			// meta function
			if (addMetaData) {
				// The instance name holds the document's position in the collection, assigned
				// during conversion, and it is used to find the source document for the metadata.
				int collectionId = (int) instances.get(instanceId).getName();
				Document d = docs.getElement(collectionId, false);
				// Metadata columns start right after the last confidence column. A missing numeric
				// or date value becomes NaN.
				for (int i = 3 + probs.length; i < attributes.size(); i++) {
					String name = attributes.get(i).getName();
					Object value = d.getMetaDataValue(name);
					Attribute att = attributes.get(i);
					if (att.isNominal()) {
						row[i] = attributes.get(i).getMapping().mapString((String) value);
					} else if (att.isNumerical()) {
						row[i] = value != null ? (double) value : Double.NaN;
					} else {
						// must be date
						row[i] = value != null ? ((Date) value).getTime() : Double.NaN;
					}
				}
			}
			builder.addRow(row);
			instanceId++;
		}

		ExampleSet resultSet = builder.build();
		return setRoles(resultSet);

	}

	/**
	 * This method calculates the probabilities either from the inferencencer or from the model itself
	 */
	private double[] getProbs(@SuppressWarnings("rawtypes") Instance myInstance, int instanceId,
			boolean wereTrainingExamples) {
		double[] probs;
		// Unseen documents are sampled by a new inferencer on each call, while training documents
		// reuse the topic proportions the model already stores.
		if (!wereTrainingExamples) {
			// get inferencer
			TopicInferencer inferencer = topicModel.getInferencer();

			// -1, the default set by setAdvancedParameters, means the model's own training seed is
			// used.
			if (random_seed == -1)
				inferencer.setRandomSeed(topicModel.randomSeed);
			else
				inferencer.setRandomSeed(random_seed);
			// The iteration count, thinning and burn-in come from setAdvancedParameters.
			probs = inferencer.getSampledDistribution(myInstance, numIterations, thinning, burnIn);
		} else {
			// This is indexed by position, so the instances must be in the same order as the
			// documents the model was trained on.
			probs = this.topicModel.getTopicProbabilities(instanceId);
		}
		return probs;
	}

	/**
	 * Sets the metadata for the outcoming example set.
	 */
	private ExampleSet setRoles(ExampleSet resultSet) {

		// set Confidence(Topic_#)->confidence_Topic_# attributeRole
		for (int i = 0; i < topicModel.getNumTopics(); i++) {
			// Both apply paths give the confidence columns the same names, so a lookup by name
			// works for either layout.
			Attribute confAtt = resultSet.getAttributes().get("confidence(Topic_" + Integer.toString(i) + ")");
			resultSet.getAttributes().setSpecialAttribute(confAtt, "confidence_Topic_" + Integer.toString(i));
		}

		Attribute idAtt = resultSet.getAttributes().get("documentid");
		Attribute predictionAtt = resultSet.getAttributes().get("prediction(Topic)");
		resultSet.getAttributes().setId(idAtt);
		resultSet.getAttributes().setPredictedLabel(predictionAtt);
		return resultSet;

	}

	@Override
	public Attribute generatePredictionAttribute() {
		// Every topic label is mapped in advance, in topic order, so the nominal mapping lists all
		// topics, including any that are never predicted.
		Attribute pred = AttributeFactory.createAttribute("prediction(Topic)", Ontology.NOMINAL);
		for (int i = 0; i < topicModel.getNumTopics(); i++) {
			pred.getMapping().mapString("Topic_" + Integer.toString(i));
		}
		return pred;
	}

	private List<Attribute> generateNewAttributes(boolean addText) {
		ArrayList<Attribute> attributes = new ArrayList<>();
		attributes.add(AttributeFactory.createAttribute("documentid", Ontology.INTEGER));
		attributes.add(generatePredictionAttribute());
		if (addText) {
			attributes.add(AttributeFactory.createAttribute("text", Ontology.STRING));
		}
		// Column names match those used by setRoles and createExampleSetMetaData.
		for (int i = 0; i < topicModel.getNumTopics(); i++) {
			attributes.add(AttributeFactory.createAttribute("confidence(Topic_" + Integer.toString(i) + ")",
					Ontology.REAL));
		}
		return attributes;
	}

	/**
	 * Calculates the index of the most probable label.
	 */
	private int getPredictionId(double[] probs) {
		int predictionId = 0;
		// Double.MIN_VALUE is the smallest positive double, so if every probability is zero the
		// result stays 0. The strict comparison keeps the first index on ties: {0.4, 0.4, 0.2}
		// gives 0.
		double maxProb = Double.MIN_VALUE;
		for (int pId = 0; pId < probs.length; pId++) {
			if (probs[pId] > maxProb) {
				predictionId = pId;
				maxProb = probs[pId];
			}
		}
		return predictionId;
	}

	/**
	 * This method is used to populate the advanced parameter for the prediction.
	 */
	@Override
	public void setAdvancedParameters(List<String[]> parameters) {
		// Defaults are reset on every call, so a key missing from this call falls back to its
		// default instead of keeping an earlier value. Unknown keys are ignored, and a non-integer
		// value throws NumberFormatException.
		random_seed = -1;
		numIterations = 1000;
		thinning = 10;
		burnIn = 10;
		for (String[] param : parameters) {
			switch (param[0]) {
			case "random_seed":
				random_seed = Integer.parseInt(param[1]);
				break;
			case "LDA.iterations":
				numIterations = Integer.parseInt(param[1]);
				getLog().log("SET NUMER OF ITERATIONS" + param[1]);
				break;
			case "LDA.thinning":
				thinning = Integer.parseInt(param[1]);
				break;
			case "LDA.burnin":
				burnIn = Integer.parseInt(param[1]);
			}
		}
	}

	/**
	 * Adds the topic diagnostic score information to the performance vector and the inner data structure.
	 */
	public void addScores(TopicModelDiagnostics.TopicScores scores) {
		// add to inner data structure
		topicScores.put(scores.name, scores.scores);
		// calculate mean and add to performance vector
		double avgScore = getAverageScore(scores);
		// Exclusivity, coherence and word-length count as better when larger; every other
		// diagnostic is registered as a value to minimize.
		boolean tobeMinimized = true;
		switch (scores.name) {
			case "exclusivity" :
				tobeMinimized = false;
				break;
			case "coherence" :
				tobeMinimized = false;
				break;
			case "word-length" :
				tobeMinimized = false;
				break;
		}
		// The criterion is named Avg(<diagnostic>), for example Avg(coherence).
		performanceVector.addCriterion(
				new EstimatedPerformance("Avg(" + scores.name + ")", avgScore, 1, tobeMinimized));
	}

	/**
	 * Method to calculate the models Perplexity on a set of documents.
	 */
	public void calculatePerplexity(InstanceList instances) {
		PerplexityCalculator ppCalc = new PerplexityCalculator(topicModel);
		// The criterion is weighted by the number of instances and then becomes the vector's main
		// criterion.
		this.performanceVector.addCriterion(new EstimatedPerformance("Perplexity",
				ppCalc.estimatePerplexity(instances), instances.size(), true));
		this.performanceVector.setMainCriterionName("Perplexity");
	}

	/**
	 * Small method to add the alphaSum and the beta to to the performance vector
	 */
	public void addAlphaAndBetaToPerformanceVector() {
		// All three values are added as criteria to minimize, each with weight 1.
		this.performanceVector.addCriterion(new EstimatedPerformance("AlphaSum", this.topicModel.alphaSum, 1, true));
		this.performanceVector.addCriterion(new EstimatedPerformance("Beta", this.topicModel.beta, 1, true));
		this.performanceVector.addCriterion(new EstimatedPerformance("BetaSum", this.topicModel.betaSum, 1, true));

	}

	/**
	 * Returns the number of topics available in the model.
	 */
	public int getNumberOfTopics() {
		return this.topicModel.getNumTopics();
	}

	/**
	 * Used to add diagnostic information to the model
	 */
	public void setTopicDiagnosticString(String topicDiagnosticString) {
		this.topicDiagnosticString = topicDiagnosticString;
	}

	/**
	 * Returns the underlying mallet topic model.
	 */
	public ParallelTopicModel getTopicModel() {
		return topicModel;
	}

	/**
	 * Returns the Performance vector including Evaluation measures.
	 */
	public PerformanceVector getPerformanceVector() {
		return performanceVector;
	}

	private double getAverageScore(TopicModelDiagnostics.TopicScores topicScores) {
		// A plain mean, for example {1.0, 2.0, 3.0} gives 2.0; an empty array gives 0/0, which is
		// NaN.
		double sum = 0;
		int counter = 0;
		for (double score : topicScores.scores) {
			sum = sum + score;
			counter++;
		}
		return sum / (double) counter;
	}

	/**
	 * Prints out information about the models description
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("LDA Model with " + Integer.toString(topicModel.getNumTopics()) + " topics \n");
		sb.append("alphaSum = " + Double.toString(topicModel.alphaSum) + "\n");
		sb.append("beta = " + Double.toString(topicModel.beta));
		sb.append("\n");
		// The diagnostic text is appended only after setTopicDiagnosticString has been given
		// non-null text.
		if (topicDiagnosticString != null) {
			sb.append(topicDiagnosticString);
		}
		return sb.toString();
	}

	public DataTable createDataTable() {
		// The header is "topic" plus one column per stored diagnostic. The same key set is
		// iterated again for each row, which keeps the values aligned with their columns.
		Set<String> keys = topicScores.keySet();
		String[] attNames = new String[keys.size() + 1];
		attNames[0] = "topic";
		int c = 1;
		for (String key : keys) {
			attNames[c] = key;
			c++;
		}

		DataTable table = new SimpleDataTable("Topics", attNames);
		int topicCounter = 0;
		// Produces one row per topic, so each diagnostic array must hold at least getNumTopics
		// entries.
		for (; topicCounter < topicModel.getNumTopics(); topicCounter++) {

			double[] data = new double[keys.size() + 1];
			// each topic
			String TopicName = "Topic_" + Integer.toString(topicCounter);
			// Column 0 is nominal, so the topic name is stored as its mapped index. For example, 2
			// topics with a coherence score give rows Topic_0 and Topic_1, each holding an index
			// and one value.
			double index = table.mapString(0, TopicName);
			data[0] = index;
			int attCounter = 1;
			for (String k : keys) {
				data[attCounter] = topicScores.get(k)[topicCounter];
				attCounter++;
			}
			table.add(new SimpleDataTableRow(data, TopicName));
		}
		return table;
	}

}
