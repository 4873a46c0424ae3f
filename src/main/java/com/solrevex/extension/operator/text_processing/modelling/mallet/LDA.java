/*
 * Trains a Mallet LDA topic model on instances that a subclass builds, then publishes four kinds
 * of result: per-document output, a table of the top words for each topic, a performance vector of
 * model diagnostics, and the wrapped model. doWork calls the subclass hooks in a fixed order:
 * getInstances before training, applyOnInstances after estimation, and returnModel last, after the
 * other ports have been delivered. The constructor registers metadata rules so downstream
 * operators see the output shapes before the process runs. Parameters set the priors, thread
 * count, iteration count, hyperparameter optimization and how many top words are kept.
 */
package com.solrevex.extension.operator.text_processing.modelling.mallet;

import cc.mallet.topics.ParallelTopicModel;
import cc.mallet.topics.TopicModelDiagnostics;
import cc.mallet.types.Alphabet;
import cc.mallet.types.IDSorter;
import cc.mallet.types.InstanceList;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.toolbox_utility.ParameterReplacementProcessXMLFilter;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Base operator for topic modelling with Mallet's LDA implementation.
 */
public abstract class LDA extends Operator {
	/**
	 * The exa, top and per ports get metadata rules in the constructor; the mod port gets no rule
	 * or delivery here and is package-visible to subclasses.
	 */
	OutputPort exaOutput = getOutputPorts().createPort("exa");
	OutputPort topicOutput = getOutputPorts().createPort("top");
	OutputPort modelOutput = getOutputPorts().createPort("mod");
	OutputPort performanceOutput = getOutputPorts().createPort("per");
	/**
	 * Parameter keys are read both by getParameterTypes and by doWork, so renaming one must happen
	 * in both places.
	 */
	public static final String PARAMETER_NUMTOPICS = "number_of_topics";
	public static final String PARAMETER_ALPHA = "alpha_sum";
	public static final String PARAMETER_BETA_HEURISTICS = "use_beta_heuristics";
	public static final String PARAMETER_BETA = "beta";
	public static final String PARAMETER_ALPHA_HEURISTICS = "use_alpha_heuristics";
	public static final String PARAMETER_ITERATIONS = "iterations";
	public static final String PARAMETER_REPRODUCEABLE = "reproducible";
	public static final String PARAMETER_TOP_WORDS = "top_words_per_topic";
	public static final String PARAMETER_META_DATA = "include_meta_data";
	public static final String PARAMETER_OPTIMIZE_PRIORS = "optimize_hyperparameters";
	public static final String PARAMETER_OPTIMIZE_INTERVAL = "optimize_interval_for_hyperparameters";
	public static final String PARAMETER_ENABLE_LOGGING = "enable_logging";
	static {
		// The static block runs once when the class loads and registers these spaced names against
		// the current keys for this class.
		ParameterReplacementProcessXMLFilter.registerReplacement(LDA.class, "number of topics", PARAMETER_NUMTOPICS);
		ParameterReplacementProcessXMLFilter.registerReplacement(LDA.class, "top words per topic", PARAMETER_TOP_WORDS);
		ParameterReplacementProcessXMLFilter.registerReplacement(LDA.class, "alpha", PARAMETER_ALPHA);
	}

	public LDA(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new GenerateNewExampleSetMDRule(exaOutput) {
			@Override
			public void transformMD() {


				// The example metadata depends on the topic count; if that parameter is undefined,
				// metadata for a single topic is delivered so the port never goes without
				// metadata.
				try {
					exaOutput.deliverMD(LDAModel.createExampleSetMetaData(getParameterAsInt(PARAMETER_NUMTOPICS)));
				} catch (UndefinedParameterError e) {
					exaOutput.deliverMD(LDAModel.createExampleSetMetaData(1));
				}
			}
		});

		getTransformer().addRule(new GenerateNewExampleSetMDRule(topicOutput) {
			@Override
			public void transformMD() {

				// This schema must match the attributes built in doWork: topicId, word and weight,
				// in that order.
				ExampleSetMetaData md = new ExampleSetMetaData();
				md.addAttribute(new AttributeMetaData("topicId", Ontology.INTEGER));
				md.addAttribute(new AttributeMetaData("word", Ontology.NOMINAL));
				md.addAttribute(new AttributeMetaData("weight", Ontology.REAL));
				topicOutput.deliverMD(md);
			}
		});

		getTransformer().addRule(new GenerateNewMDRule(performanceOutput, new MetaData(PerformanceVector.class)));
	}

	/**
	 * getInstances supplies the training corpus before the model exists; applyOnInstances is
	 * called with training=true on the same corpus after estimation; returnModel receives the
	 * finished model.
	 */
	public abstract InstanceList getInstances() throws UserError;
	public abstract ExampleSet applyOnInstances(LDAModel model, InstanceList instances, boolean training) throws UndefinedParameterError;
	public abstract void returnModel(LDAModel model);

	@Override
	public void doWork() throws UserError{
		//building instances
		InstanceList instances = getInstances();
		// Log level 4; note that the message has no space between "parsing" and the count.
		getLog().log("Done parsing" + Integer.toString(instances.size())+ " instances for LDA", 4);

		//initializing LDA by Mallet.

		int numTopics = getParameterAsInt(PARAMETER_NUMTOPICS);
		// The seed comes from the operator's local-seed parameters, which getParameterTypes
		// appends at its end.
		Random rand = RandomGenerator.getRandomGenerator(getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED),
				getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED));
		// Mallet treats this value as the sum over all topics, so the heuristic 50 with 10 topics
		// gives each topic a prior of 5.
		double alphasum = .1;
		if(getParameterAsBoolean(PARAMETER_ALPHA_HEURISTICS))
			alphasum = 50;
		else alphasum = getParameterAsDouble(PARAMETER_ALPHA);

		double beta = .01;
		if(getParameterAsBoolean(PARAMETER_BETA_HEURISTICS)) {
			// The heuristic scales beta by vocabulary size, for example 5000 distinct words give
			// 50/5000 = 0.01.
			beta = 50/(double)instances.getDataAlphabet().size();
		}
		else
			beta = getParameterAsDouble(PARAMETER_BETA);

		ParallelTopicModel model = new ParallelTopicModel(numTopics, alphasum, beta);
		// ParallelTopicModel.logger is static, so this assignment affects every Mallet model in
		// the JVM, not only this one.
		if(getParameterAsBoolean(PARAMETER_ENABLE_LOGGING)) ParallelTopicModel.logger = getLogger();
		int paralellism = Resources.getConcurrencyContext(this).getParallelism();
		// Reproducible mode forces one thread because multi-threaded sampling interleaves
		// differently from run to run even with the same seed.
		if( !getParameterAsBoolean(PARAMETER_REPRODUCEABLE)) {
			model.setNumThreads(paralellism);
			getLogger().log(Level.INFO,"Running LDA on " + Integer.toString(paralellism) + " cores");
		}
		else {
			model.setNumThreads(1);
			getLogger().log(Level.INFO,"Running LDA on 1 core");
		}
		// this parameter sets the random seed for mallet.
		// with a single thread, the results should be completely reproducible.
		model.setRandomSeed(rand.nextInt());
		// The seed is set first because addInstances draws the initial random topic assignments.
		model.addInstances(instances);

		model.setNumIterations(getParameterAsInt(PARAMETER_ITERATIONS));
		if(getParameterAsBoolean(PARAMETER_OPTIMIZE_PRIORS)) {
			model.setOptimizeInterval(getParameterAsInt(PARAMETER_OPTIMIZE_INTERVAL));
		} else
			model.setOptimizeInterval(0);
		try {
			// An IOException is only printed, and the code goes on with whatever state the sampler
			// reached.
			model.estimate();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LDAModel rmLDA = new LDAModel(model,true);
		Alphabet dataAlphabet = instances.getDataAlphabet();
		// The subclass output is computed only after estimation, and perplexity is then measured
		// on the same training instances.
		ExampleSet resultSet = applyOnInstances(rmLDA, instances, true);
		rmLDA.calculatePerplexity(instances);
		List<Attribute> attributes = new ArrayList<Attribute>();

		attributes.add(AttributeFactory.createAttribute("topicId", Ontology.INTEGER));
		attributes.add(AttributeFactory.createAttribute("word", Ontology.NOMINAL));
		attributes.add(AttributeFactory.createAttribute("weight", Ontology.REAL));
		ExampleSetBuilder topicBuilder =  ExampleSets.from(attributes);
		// get the top words of each topic
		int topWords = getParameterAsInt(PARAMETER_TOP_WORDS);
		// Each topic's set is ordered by descending weight, so iterating from the start yields the
		// heaviest words first.
		ArrayList<TreeSet<IDSorter>> topicSortedWords = model.getSortedWords();

		for(int topic = 0; topic < numTopics ; ++topic) {

			Iterator<IDSorter> iterator = topicSortedWords.get(topic).iterator();
			// The loop stops at topWords or when the topic runs out of words, so with topWords 5 a
			// topic with 3 words contributes 3 rows.
			for(int i=0; iterator.hasNext() && i < topWords; ++i) {
				IDSorter idCountPair = iterator.next();
				double[] row = new double[3];
				// topic
				row[0] = topic;
				// word
				row[1] = attributes.get(1).getMapping().mapString((String)dataAlphabet.lookupObject(idCountPair.getID()));
				// weight
				row[2] = idCountPair.getWeight();
				topicBuilder.addRow(row);
			}
		}
		// The diagnostics use the same top-word count as the topic table, so both describe the
		// same words per topic.
		TopicModelDiagnostics tmd = new TopicModelDiagnostics(model,getParameterAsInt(PARAMETER_TOP_WORDS));
		rmLDA.setTopicDiagnosticString(tmd.toString());
		// Each diagnostic is added in turn to the model's scores; getDocumentPercent(5) is passed
		// a fixed argument of 5.
		rmLDA.addScores(tmd.getTokensPerTopic(model.tokensPerTopic));
		rmLDA.addScores(tmd.getDocumentEntropy(model.tokensPerTopic));
		rmLDA.addScores(tmd.getWordLengthScores());
		rmLDA.addScores(tmd.getCoherence());
		rmLDA.addScores(tmd.getDistanceFromUniform());
		rmLDA.addScores(tmd.getDistanceFromCorpus());
		rmLDA.addScores(tmd.getEffectiveNumberOfWords());
		rmLDA.addScores(tmd.getTokenDocumentDiscrepancies());
		rmLDA.addScores(tmd.getRank1Percent());
		rmLDA.addScores(tmd.getDocumentPercent(5));
		rmLDA.addScores(tmd.getExclusivity());

		rmLDA.addAlphaAndBetaToPerformanceVector();
		// Every port is delivered before returnModel runs, so the subclass hook sees a model with
		// all scores and the diagnostic string already set.
		topicOutput.deliver(topicBuilder.build());
		exaOutput.deliver(resultSet);
		performanceOutput.deliver(rmLDA.getPerformanceVector());
		returnModel(rmLDA);
	}

	/**
	 * This method returns a {@link List} of all {@link ParameterType}s the user can set.
	 *
	 * @return The {@link List} of {@link ParameterType}s.
	 */
	@Override
	public List<ParameterType> getParameterTypes(){
		// The order of this list is the order in which the parameters appear to the user.
		List<ParameterType> types = new ArrayList<ParameterType>();
		types.add(new ParameterTypeInt(
				PARAMETER_NUMTOPICS,
				"Number of topics to find",1, Integer.MAX_VALUE ,10,false));
		ParameterTypeBoolean p = new ParameterTypeBoolean(
				PARAMETER_ALPHA_HEURISTICS,
				"Use heuristics to determine alpha.", true,false);
		ParameterTypeDouble d = (new ParameterTypeDouble(
				PARAMETER_ALPHA,
				"Baysian prior on the topic distribution. A common value is 50.",
				0,Double.MAX_VALUE,.1,false));
		// Alpha is only offered when the alpha heuristic is off; doWork ignores it otherwise.
		d.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ALPHA_HEURISTICS, false, false));
		types.add(p);
		types.add(d);
		d = (new ParameterTypeDouble(
				PARAMETER_BETA,
				"Baysian prior on the word distribution. A common value is 0.01 or 50/Number of words.",
				0,Double.MAX_VALUE,0.01,false));
		p = new ParameterTypeBoolean(
				PARAMETER_BETA_HEURISTICS,
				"Use heuristics to determine beta.", true,false);
		d.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_BETA_HEURISTICS, false, false));
		types.add(p);
		types.add(d);
		ParameterTypeInt optimizeInterval = new ParameterTypeInt(PARAMETER_OPTIMIZE_INTERVAL,
				"Interval for the optimization of alpha and beta.", 0,Integer.MAX_VALUE,10,false);
		p = new ParameterTypeBoolean(
				PARAMETER_OPTIMIZE_PRIORS,
				"Use heuristics to optimize priors.", true,false);
		// The interval is shown only while optimization is on; doWork passes 0 when it is off.
		optimizeInterval.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_OPTIMIZE_PRIORS, false, true));
		types.add(p);
		types.add(optimizeInterval);
		types.add(new ParameterTypeInt(
				PARAMETER_TOP_WORDS,
				"Number of top words to extract.",1, Integer.MAX_VALUE ,5,false));
		types.add(new ParameterTypeInt(
				PARAMETER_ITERATIONS,
				"Number of iterations.",1, Integer.MAX_VALUE ,1000,false));
		p = new ParameterTypeBoolean(PARAMETER_REPRODUCEABLE,
				"If this parameter is set to true, only one thread will be used."
				,false,false);
		types.add(p);
		p = new ParameterTypeBoolean(PARAMETER_ENABLE_LOGGING,
				"If this parameter is set to true, additional output is provided in the Log panel."
				,false,false);
		types.add(p);

		// The random-seed parameters are appended here because doWork reads them to seed Mallet.
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}
}
