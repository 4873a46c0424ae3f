/*
 * Trains a Keras Sequential model by filling a Python script template and running it. The operator
 * first executes its inner subprocess, collects the layer list delivered to the "layers" sinks,
 * and then swaps placeholder tokens in the template for those layers and for parameter values. It
 * runs the script on the training set, plus the validation set when that port is connected. It
 * then delivers a model object, its weights and history, and the training set passed through. The
 * template is read once in the constructor, and each run fills a fresh copy. The output file paths
 * are static, so every instance in the same JVM writes to the same locations.
 */
package com.solrevex.extension.keras.general;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.keras.ioobject.KerasModelIOObject;
import com.solrevex.extension.keras.ioobject.LayerListIOObject;
import com.solrevex.extension.keras.operator.Generator;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.ports.CollectingPortPairExtender;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.operator.scripting.python.PythonScriptRunner;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Operator chain with one inner subprocess, named "Executed Process" in the constructor, where the
 * layers are built; doWork turns its output plus the parameters into a Python training run.
 */
public class Sequential extends OperatorChain {
	

	/**
	 * doWork logs the filled script at FINEST through this logger and also registers it with the
	 * script runner.
	 */
	private static final Logger LOGGER = Logger.getLogger(Sequential.class.getName());

	/** Primary input port: The set of training examples to be used for learning.*/
    private final InputPort exampleSetInputPort = getInputPorts().createPort("training set", ExampleSet.class);
    
    /** Secondary input port: The set of validation examples to be used for validation during learning.*/
    private final InputPort validationExamplesetInputPort = getInputPorts().createPort("validation set");
    
    /**
     * Pairs the subprocess inner sinks with outer ports under the "layers" prefix; doWork resets
     * and collects it around each subprocess run and reads the first LayerListIOObject from it.
     */
    private final CollectingPortPairExtender outExtender = new CollectingPortPairExtender("layers", getSubprocess(0).getInnerSinks(), getOutputPorts());
 
    /** Model output port: The trained Keras model as output.*/
    private final OutputPort modelOutputPort = getOutputPorts().createPort("model");
    
    /** Weights output port: The weights of the trained Keras model.*/
    private final OutputPort weightsOutputPort = getOutputPorts().createPort("weights");
    
    /** Training history output port: The training history of the trained Keras model.*/
    private final OutputPort trainingHistoryOutputPort = getOutputPorts().createPort("history");   
    
    /** Example set output port: The training example set passed through.*/
    private final OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set");

    /**
     * Classpath location of the template; the constructor reads it once and doWork replaces its
     * placeholder tokens.
     */
    private static final String PYTHON_SCRIPT_PATH = "/com/solrevex/resources/keras/general/resources/sequential.py";
    
    private static final String HOME_DIRECTORY = System.getProperty("user.home");
    
    /**
     * Chooses backslash separators for the paths below when the OS name contains "Windows", and
     * forward slashes otherwise.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").contains("Windows");
    
    /**
     * The UUID is drawn once when the class loads, so every run in the same JVM reuses this
     * summary file name.
     */
    private static final String PATH_TO_MODEL_SUMMARY = IS_WINDOWS ? HOME_DIRECTORY + "\\" + UUID.randomUUID().toString() + ".txt" : HOME_DIRECTORY + "/" + UUID.randomUUID().toString() + ".txt";

	/**
	 * Uses its own UUID, so the graph file name differs from the summary name but also stays fixed
	 * for the life of the JVM.
	 */
	private static final String PATH_TO_GRAPH = IS_WINDOWS ? HOME_DIRECTORY + "\\" + UUID.randomUUID().toString() + ".png" : HOME_DIRECTORY + "/" + UUID.randomUUID().toString() + ".png";

	/**
	 * Fixed folder under the home directory, ending in a separator; doWork hands it both to the
	 * script and to the model object.
	 */
	private static final String PATH_TO_WEIGHTS_FOLDER = IS_WINDOWS ? HOME_DIRECTORY + "\\weights\\" : HOME_DIRECTORY + "/weights/";
	
	/**
	 * Fixed file name with no UUID; doWork passes it to the script and to the model, and the model
	 * supplies the history output.
	 */
	private static final String PATH_TO_TRAINING_HISTORY = IS_WINDOWS ? HOME_DIRECTORY + "\\history.csv" : HOME_DIRECTORY + "/history.csv";
	
	/**
	 * Each doWork overwrites it with that run's first collected layer list.
	 */
	private LayerListIOObject layers;

    /**
     * Unfilled template text, still holding its placeholder tokens; doWork copies from it and
     * never changes it, so each run starts clean.
     */
    private String bufferPythonScript;
    
    /**
     * Working copy that doWork fills with values and passes to the script runner.
     */
    private String pythonScript;

    
    /**
     * Sets up ports and metadata rules, then loads the template; it declares IOException for the
     * template read.
     */
    public Sequential(OperatorDescription description) throws IOException, UndefinedParameterError {
        super(description, "Executed Process");
        // The validation port is created without a type, so this precondition attaches the
        // ExampleSet expectation; doWork reads the port only when it is connected.
        this.validationExamplesetInputPort.addPrecondition(new SimplePrecondition(this.validationExamplesetInputPort, new MetaData(ExampleSet.class), false));

        // Started before the pass-through rule is built, so the extender's port pairs exist when
        // the rule refers to them.
        outExtender.start();
        // The subprocess transform goes first so inner sink metadata exists before the
        // pass-through rule copies it to the outer layer ports.
        this.getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
        this.getTransformer().addRule(outExtender.makePassThroughRule());
        this.bufferPythonScript = Generator.readPythonScript(PYTHON_SCRIPT_PATH);
    }

    /**
     * Builds a new list on each call without the parent's types; the keys declared here are the
     * exact strings doWork reads back, so renaming one here requires the same change there.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
    	List<ParameterType> types = new ArrayList<>();

		// Inserted verbatim into the script by replaceFirst, so the text must already be valid
		// Python, such as "(784, )".
		ParameterTypeString parameterInputShape = new ParameterTypeString("input shape", "If the first layer is Conv1D, then the input shape needs to be set to (steps, input_dim). If the first layer is recurrent, then the input shape needs to be set to (timesteps, input_dim). In all other cases, the input shape needs to be set to (input_dim, ).", false, false);
		types.add(parameterInputShape);
		
		// Entry names are passed unchanged into the script as the loss; index 0,
		// mean_squared_error, is the default.
		String[] losses = new String[] { "mean_squared_error", "mean_absolute_error", "mean_absolute_percentage_error", "mean_squared_logarithmic_error", "squared_hinge", "hinge", "logcosh", "categorical_crossentropy", "sparse_categorical_crossentropy", "binary_crossentropy", "kullback_leibler_divergence", "poisson", "cosine_proximity"};
		ParameterTypeCategory parameterLoss = new ParameterTypeCategory("loss", "Measure of how well a neural network did with respect to its given training samples and the expected output.", losses, 0, false);
		parameterLoss.setOptional(false);
		types.add(parameterLoss);

		// The dependency conditions below refer to these positions (0 SGD through 6 Nadam), and
		// doWork switches on the names, so reordering or renaming the array changes which fields
		// appear and which constructor string is built.
		String[] optimizers = new String[] { "SGD", "RMSprop", "Adagrad", "Adadelta", "Adam", "Adamax", "Nadam" };
		ParameterTypeCategory parameterOptimizer = new ParameterTypeCategory("optimizer",
				"Function to use to minimise loss function. \n For RMSprop, Adagrad, and Adadelta optimizers it is recommended to leave the parameters at their default values. \n RMSprop is usually a good choice for recurrent neural networks.", optimizers, 0);
		parameterOptimizer.setOptional(true);
		parameterOptimizer.setExpert(false);
		types.add(parameterOptimizer);

		// Has no dependency condition because every case in doWork's optimizer switch passes lr.
		ParameterTypeDouble parameterLR = new ParameterTypeDouble("learning rate", "", 0, Double.POSITIVE_INFINITY, 0.01);
		parameterLR.setOptional(true);
		parameterLR.setExpert(false);
		types.add(parameterLR);

		ParameterTypeDouble parameterMomentum = new ParameterTypeDouble("momentum", "Parameter updates momentum.", 0, Double.POSITIVE_INFINITY, 0.0);
		// Visible only while index 0, SGD, is selected, the only branch that reads momentum.
		parameterMomentum.registerDependencyCondition(new EqualTypeCondition(this, parameterOptimizer.getKey(), optimizers, false, new int[] { 0 }));
		parameterMomentum.setOptional(true);
		parameterMomentum.setExpert(false);
		types.add(parameterMomentum);

		ParameterTypeDouble parameterRho = new ParameterTypeDouble("rho", "", 0, Double.POSITIVE_INFINITY, 0.9);
		// Indices 1 and 3 are RMSprop and Adadelta, the two branches that pass rho.
		parameterRho.registerDependencyCondition(new EqualTypeCondition(this, parameterOptimizer.getKey(), optimizers, false, new int[] { 1, 3 }));
		types.add(parameterRho);

		ParameterTypeDouble parameterBeta1 = new ParameterTypeDouble("beta 1", "Generally close to 1.", 0, 1, 0.9);
		// Indices 4 to 6 are Adam, Adamax and Nadam, which pass beta_1 and beta_2; the range is
		// limited to 0 to 1.
		parameterBeta1.registerDependencyCondition(new EqualTypeCondition(this, parameterOptimizer.getKey(), optimizers, false, new int[] { 4, 5, 6 }));
		types.add(parameterBeta1);

		ParameterTypeDouble parameterBeta2 = new ParameterTypeDouble("beta 2", "Generally close to 1.", 0, 1, 0.999);
		parameterBeta2.registerDependencyCondition(new EqualTypeCondition(this, parameterOptimizer.getKey(), optimizers, false, new int[] { 4, 5, 6 }));
		types.add(parameterBeta2);

		ParameterTypeDouble parameterEpsilon = new ParameterTypeDouble("epsilon", "Fuzz factor.", 0, Double.POSITIVE_INFINITY, 0.00000001);
		// Every optimizer except SGD passes epsilon, hence indices 1 to 6.
		parameterEpsilon.registerDependencyCondition(new EqualTypeCondition(this, parameterOptimizer.getKey(), optimizers, false, new int[] { 1, 2, 3, 4, 5, 6 }));
		types.add(parameterEpsilon);

		ParameterTypeDouble parameterDecay = new ParameterTypeDouble("decay", "Learning rate decay over each update.", 0, Double.POSITIVE_INFINITY, 0.0);
		// Nadam (index 6) is left out because its branch passes schedule_decay instead of decay.
		parameterDecay.registerDependencyCondition(new EqualTypeCondition(this, parameterOptimizer.getKey(), optimizers, false, new int[] { 0, 1, 2, 3, 4, 5 }));
		parameterDecay.setOptional(true);
		parameterDecay.setExpert(false);
		types.add(parameterDecay);

		ParameterTypeDouble parameterScheduleDecay = new ParameterTypeDouble("schedule decay", "", 0, Double.POSITIVE_INFINITY, 0.004);
		// Read only in the Nadam branch.
		parameterScheduleDecay.registerDependencyCondition(new EqualTypeCondition(this, parameterOptimizer.getKey(), optimizers, false, new int[] { 6 }));
		types.add(parameterScheduleDecay);
		
		// Stored as "true" or "false"; doWork capitalizes it so the script receives Python's True
		// or False.
		ParameterTypeBoolean parameterNesterov = new ParameterTypeBoolean("Nesterov", "Whether to apply Nesterov momentum.", false,false);
		parameterNesterov.registerDependencyCondition(new EqualTypeCondition(this, parameterOptimizer.getKey(), optimizers, false, new int[] { 0 }));
		parameterNesterov.setOptional(false);
		parameterNesterov.setExpert(false);
		types.add(parameterNesterov);
		
		ParameterTypeBoolean parameterUseMetric = new ParameterTypeBoolean("use metric", "Whether to use a metric to be evaluated by the model during training and testing.", false, false);
		types.add(parameterUseMetric);

		String[] metrics = new String[] { "", "binary_accuracy", "categorical_accuracy", "sparse_categorical_accuracy", "top_k_categorical_accuracy", "mse", "mae", "mape", "msle", "cosine" };
		ParameterTypeCategory  parameterMetric = new ParameterTypeCategory("metric", "Metric to be evaluated by the model during training and testing.", metrics, 0);
		// Wraps the metric category in a list under the same key "metric"; doWork inserts its
		// string form unchanged, and only when "use metric" is set.
		ParameterTypeEnumeration parameterMetricEnum = new ParameterTypeEnumeration("metric", "Metric to be evaluated by the model during training and testing.", parameterMetric, false);
		parameterMetricEnum.registerDependencyCondition(new BooleanParameterCondition(this, parameterUseMetric.getKey(), true, true));
		types.add(parameterMetricEnum);
		
		// At least 1 epoch, default 1.
		ParameterTypeInt parameterEpochs = new ParameterTypeInt("epochs", "The number of times to iterate over the training data arrays.", 1, Integer.MAX_VALUE, 1, false);
		types.add(parameterEpochs);

		// Default 32 samples per update, minimum 1.
		ParameterTypeInt parameterBatchSize = new ParameterTypeInt("batch size", "Number of samples per gradient update.", 1, Integer.MAX_VALUE, 32, false);
		types.add(parameterBatchSize);
		
		// Each entry is a literal Python constructor call; the selected entries are inserted into
		// the script as they stand, so an edited entry must remain valid Python.
		String[] callbacks = new String[] { "ProgbarLogger(count_mode='samples')", "ModelCheckpoint(filepath, monitor='val_loss', verbose=0, save_best_only=False, save_weights_only=False, mode='auto', period=1)", "EarlyStopping(monitor='val_loss', min_delta=0, patience=0, verbose=0, mode='auto')", "RemoteMonitor(root='http://localhost:9000', path='/publish/epoch/end/', field='data', headers=None)", "LearningRateScheduler(schedule)", "TensorBoard(log_dir='./logs', histogram_freq=0, write_graph=True, write_images=False, embeddings_freq=0, embeddings_layer_names=None, embeddings_metadata=None)", "ReduceLROnPlateau(monitor='val_loss', factor=0.1, patience=10, verbose=0, mode='auto', epsilon=0.0001, cooldown=0, min_lr=0)", "CSVLogger(filename, separator=',', append=False)" };
		ParameterTypeStringCategory parameterCallbacks = new ParameterTypeStringCategory("callbacks", "Callbacks to be called during training.", callbacks, "TensorBoard(log_dir='./logs', histogram_freq=0, write_graph=True, write_images=False, embeddings_freq=0, embeddings_layer_names=None, embeddings_metadata=None)");
		// Anonymous subclass of the enumeration that controls how the callback list is written to
		// the process XML.
		ParameterTypeEnumeration parameterCallbacksEnum = new ParameterTypeEnumeration("callbacks", "", parameterCallbacks, false) {

			private static final long serialVersionUID = -1308246374575771174L;

			// Writes an "enumeration" element carrying the key, with one child per entry; when no
			// value is set, it serializes the parameter's default instead.
			@Override
			public Element getXML(String key, String value, boolean hideDefault, Document doc) {
				Element element = doc.createElement("enumeration");
				element.setAttribute("key", key);

				String[] list = null;
				if (value != null) {
					list = transformString2Enumeration(value);
				} else {
					list = transformString2Enumeration((String) getDefaultValue());
				}
				// A null list writes the element with no children rather than failing.
				if (list != null) {
					for (String string : list) {
						// Each entry is written through the string-category value type with
						// hideDefault false, so an entry equal to the default is still written
						// out.
						element.appendChild(getValueType().getXML(getValueType().getKey(), string, false, doc));
					}
				}

				return element;
			}
		};
		types.add(parameterCallbacksEnum);
		
		// Verbosity is an expert setting, 0 or more, default 1.
		ParameterTypeInt parameterVerbosity = new ParameterTypeInt("verbose", "Verbosity evel.", 0, Integer.MAX_VALUE, 1, true);
		types.add(parameterVerbosity);
		
		// Fraction between 0 and 1, default 0.0.
		ParameterTypeDouble parameterValidationSplit = new ParameterTypeDouble("validation split", "", 0.0, 1.0, 0.0);
		types.add(parameterValidationSplit);

		ParameterTypeBoolean parameterShuffle = new ParameterTypeBoolean("shuffle", "Whether to shuffle the training data before each epoch.", false, false);
		types.add(parameterShuffle);

		ParameterTypeBoolean parameterFixSeed = new ParameterTypeBoolean("fix seed", "Whether to use a fixed seed for the random number generator in order to obtain reproducible results. Please note that It is possible that when using the GPU to train your models, the backend may be configured to use a sophisticated stack of GPU libraries, and that some of these may introduce their own source of randomness that you may not be able to account for.", false, false);
		types.add(parameterFixSeed);

		ParameterTypeInt parameterRandomSeed = new ParameterTypeInt("random seed", "Seed for the random number generator.", 0, Integer.MAX_VALUE, 0, false);
		// Shown only while "fix seed" is true; doWork likewise inserts the seed only in that case.
		parameterRandomSeed.registerDependencyCondition(new BooleanParameterCondition(this, parameterFixSeed.getKey(), false, true));
		types.add(parameterRandomSeed);

		return types;
    }

    /**
     * Runs the subprocess, fills the template in a fixed order, trains through Python, and
     * delivers four outputs; IOException and cancellation during the run become a UserError after
     * a stop check.
     */
    @Override
    public void doWork() throws OperatorException {
        // Clears data collected in the previous run so that get(0) below sees only this run's
        // layers.
        outExtender.reset();
        // Runs every subprocess; the constructor creates exactly one.
        for (int i = 0; i < getNumberOfSubprocesses(); i++) {
            getSubprocess(i).execute();
        }
        // Collects only after all subprocesses have finished, so the outer layer ports hold this
        // run's output.
        outExtender.collect();
        
        // Only the first collected layer list is used; any further lists are ignored.
        layers = outExtender.getData(LayerListIOObject.class).get(0);

		// Resets to the unfilled template so placeholders replaced in an earlier run are present
		// again.
		pythonScript = bufferPythonScript;
		
		// insert paths
		pythonScript = pythonScript.replaceAll("path_to_summary", PATH_TO_MODEL_SUMMARY.replaceAll("\\\\", "/"));
		pythonScript = pythonScript.replaceAll("path_to_graph", PATH_TO_GRAPH.replaceAll("\\\\", "/"));
		pythonScript = pythonScript.replaceAll("path_to_weights", PATH_TO_WEIGHTS_FOLDER.replaceAll("\\\\", "/"));
		// replaceAll treats the replacement as a pattern, where a backslash is an escape, so
		// backslashes become forward slashes: a path like C:\x\weights\ is inserted as
		// C:/x/weights/. The layers, input shape and loss are then inserted; the first two use
		// replaceFirst, so only their first token is filled.
		pythonScript = pythonScript.replaceAll("path_to_training_history", PATH_TO_TRAINING_HISTORY.replaceAll("\\\\", "/"));

		// insert layers
		pythonScript = pythonScript.replaceFirst("var_layers", layers.toString());
		
		// insert input shape
		pythonScript = pythonScript.replaceFirst("var_input_shape", getParameterAsString("input shape"));
		
		// insert loss
		pythonScript = pythonScript.replaceAll("var_loss", getParameterAsString("loss")); 

		// select optimizer
		String optimizer = getParameterAsString("optimizer");
		// Appends a Python argument list to the chosen name; for example, SGD with Nesterov off
		// becomes SGD(lr=…, momentum=…, decay=…, nesterov=False). A name that matches no case is
		// inserted with no arguments.
		switch (optimizer) {
		case "SGD":
			// capitalize turns the stored "false" or "true" into Python's False or True.
			optimizer += "(lr=" + getParameterAsString("learning rate") + ", momentum=" + getParameterAsString("momentum") + ", decay=" + getParameterAsString("decay") + ", nesterov=" + StringUtils.capitalize(getParameterAsString("Nesterov")) + ")";
			break;
		case "RMSprop":
			optimizer += "(lr=" + getParameterAsString("learning rate") + ", rho=" + getParameterAsString("rho") + ", epsilon=" + getParameterAsString("epsilon") + ", decay=" + getParameterAsString("decay") + ")";
			break;
		case "Adagrad":
			optimizer += "(lr=" + getParameterAsString("learning rate") + ", epsilon=" + getParameterAsString("epsilon") + ", decay=" + getParameterAsString("decay") + ")";
			break;
		case "Adadelta":
			optimizer += "(lr=" + getParameterAsString("learning rate") + ", rho=" + getParameterAsString("rho") + ", epsilon=" + getParameterAsString("epsilon") + ", decay=" + getParameterAsString("decay") + ")";
			break;
		case "Adam":
			optimizer += "(lr=" + getParameterAsString("learning rate") + ", beta_1=" + getParameterAsString("beta 1") + ", beta_2=" + getParameterAsString("beta 2") + ", epsilon=" + getParameterAsString("epsilon") + ", decay=" + getParameterAsString("decay") + ")";
			break;
		case "Adamax":
			optimizer += "(lr=" + getParameterAsString("learning rate") + ", beta_1=" + getParameterAsString("beta 1") + ", beta_2=" + getParameterAsString("beta 2") + ", epsilon=" + getParameterAsString("epsilon") + ", decay=" + getParameterAsString("decay") + ")";
			break;
		case "Nadam":
			// Nadam passes schedule_decay in place of decay, matching the parameter conditions.
			optimizer += "(lr=" + getParameterAsString("learning rate") + ", beta_1=" + getParameterAsString("beta 1") + ", beta_2=" + getParameterAsString("beta 2") + ", epsilon=" + getParameterAsString("epsilon") + ", schedule_decay=" + getParameterAsString("schedule decay") + ")";
			break;
		}
		// insert optimizer
		pythonScript = pythonScript.replaceAll("var_optimizer", optimizer);

		// insert epochs
		pythonScript = pythonScript.replaceAll("var_epochs", getParameterAsString("epochs"));
		
		// insert callbacks
		pythonScript = pythonScript.replaceAll("var_callbacks", getParameterAsString("callbacks"));

		// insert verbose
		pythonScript = pythonScript.replaceAll("var_verbose", getParameterAsString("verbose"));

		// insert batch size
		pythonScript = pythonScript.replaceAll("var_batch_size", getParameterAsString("batch size"));
		
		// insert validation split
		pythonScript = pythonScript.replaceAll("var_validation_split", getParameterAsString("validation split"));

		// insert use metric
		pythonScript = pythonScript.replaceAll("var_use_metric",StringUtils.capitalize(getParameterAsString("use metric")));
		// When "use metric" is false, the var_metrics token is left in the script unchanged, while
		// var_use_metric above still receives False.
		if (getParameterAsBoolean("use metric")) {
			pythonScript = pythonScript.replaceAll("var_metrics",getParameterAsString("metric"));					
		}

		// insert shuffle
		pythonScript = pythonScript.replaceAll("var_shuffle",StringUtils.capitalize(getParameterAsString("shuffle")));
		
		// insert fix seed
		pythonScript = pythonScript.replaceAll("var_fix_seed",StringUtils.capitalize(getParameterAsString("fix seed")));
		// When "fix seed" is false, var_random_seed is left unreplaced, as with the metric token.
		if (getParameterAsBoolean("fix seed")) {
			pythonScript = pythonScript.replaceAll("var_random_seed", getParameterAsString("random seed"));
		}	
		
		// Logs the whole filled script, which helps when checking what the placeholder
		// substitutions produced.
		LOGGER.log(Level.FINEST, pythonScript);

		// The runner is bound to this operator; the same runner serves both the training-only and
		// the training-plus-validation branches.
		PythonScriptRunner scriptRunner = new PythonScriptRunner(pythonScript, this);
		scriptRunner.registerLogger(LOGGER);

		// Training data always comes first in the input list; the validation branch adds its set
		// as a second element.
		List<IOObject> input = new ArrayList<>();
		// Looks up the same port as the training field by name and yields null when no data is
		// present.
		input.add(getInputPorts().getPortByName("training set").getAnyDataOrNull());
		// The two branches are identical except for the added validation input and the second
		// argument to run, 1 here and 2 there.
		if (validationExamplesetInputPort.isConnected() == false) {
			try {
				// The first script output is taken as the model file.
				List<IOObject> output = scriptRunner.run(input,1);
				KerasModelIOObject model = new KerasModelIOObject();
				model.setFile((BufferedFileObject) output.get(0));
				// The model stores the same static paths that were inserted into the script, and
				// the weights and history outputs are then read back from it.
				model.setModelSummary(PATH_TO_MODEL_SUMMARY);
				model.setGraph(PATH_TO_GRAPH);
				model.setWeights(PATH_TO_WEIGHTS_FOLDER);
				model.setTrainingHistory(PATH_TO_TRAINING_HISTORY);
				getOutputPorts().getPortByName("model").deliver(model);
				getOutputPorts().getPortByName("weights").deliver(model.getWeights());
				getOutputPorts().getPortByName("history").deliver(model.getTrainingHistory());
				// Passes the training set through unchanged as the "example set" output.
				getOutputPorts().getPortByName("example set").deliver(getInputPorts().getPortByName("training set").getAnyDataOrNull());
				// Restores the unfilled template after a successful run; the start of doWork
				// restores it as well.
				pythonScript = bufferPythonScript;				
			} catch (CancellationException | IOException e) {
				// A stop is reported as a stop, any other failure as the operator's error.
				checkForStop();
				// Reached only when checkForStop did not throw; the cause and its message are
				// wrapped under the key "keras.training_failed".
				throw new UserError(this, e, "keras.training_failed", e.getMessage());
			}
		} else {
			try {
				// The validation set goes second, after the training set.
				input.add(getInputPorts().getPortByName("validation set").getAnyDataOrNull());
				List<IOObject> output = scriptRunner.run(input,2);
				KerasModelIOObject model = new KerasModelIOObject();
				model.setFile((BufferedFileObject) output.get(0));
				model.setModelSummary(PATH_TO_MODEL_SUMMARY);
				model.setGraph(PATH_TO_GRAPH);
				model.setWeights(PATH_TO_WEIGHTS_FOLDER);
				model.setTrainingHistory(PATH_TO_TRAINING_HISTORY);
				getOutputPorts().getPortByName("model").deliver(model);
				getOutputPorts().getPortByName("weights").deliver(model.getWeights());
				getOutputPorts().getPortByName("history").deliver(model.getTrainingHistory());
				getOutputPorts().getPortByName("example set").deliver(getInputPorts().getPortByName("training set").getAnyDataOrNull());
				pythonScript = bufferPythonScript;	
			} catch (CancellationException | IOException e) {
				// Same handling as the training-only branch: a stop request takes precedence, and
				// any other failure becomes the operator's UserError.
				checkForStop();
				throw new UserError(this, e, "keras.training_failed", e.getMessage());
			}
		}


    }




}
