/*
 * Exposes the Holt-Winters forecast as an operator: doWork takes the example set from the Data
 * port, reads the chosen numeric attribute into a list, and passes it with the season length,
 * smoothing factors and forecast horizon to HoltWinter.triple_exponential_smoothing. The returned
 * forecasts become rows of a new single-attribute example set sent to the output port.
 * getParameterTypes declares the inputs doWork reads, and the parameter keys used in both must
 * match exactly.
 */
package com.solrevex.extension.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DoubleSparseArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.error.AttributeWrongTypeError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * This operator is an object that represents the given HoltWinters
 * Exponential Smoothing forecasting algorithm
 */
public class HoltWinters extends Operator {

    /**
     * Receives only the forecast rows, one per future period.
     */
    private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
    private InputPort data_input = getInputPorts().createPort("Data");

    public HoltWinters(OperatorDescription description) {
        super(description);
    }
    /**
     * Keys shared by getParameterTypes and doWork; the toggle and attribute keys are written as
     * string literals in both places instead.
     */
    private static final String PARAMETER_ALPHA = "Alpha";
    private static final String PARAMETER_BETA = "Beta";
    private static final String PARAMETER_GAMMA = "Gamma";
    private static final String PARAMETER_NUMBER_OF_SEASONS = "No. of Seasons";
    private static final String PARAMETER_FUTURE_LAPSE = "Future Lapse";


    @Override
    public void doWork() throws OperatorException, UndefinedParameterError {

        ExampleSet inputExampleSet = data_input.getData(ExampleSet.class);
        // check if attributes exist
        Attribute timeSeriesAttribute = inputExampleSet.getAttributes().get(getParameterAsString("Time_Series_attribute"));
        // If the named attribute is absent from the set, the operator stops before reading any
        // values.
        if(timeSeriesAttribute == null) {
            throw new AttributeNotFoundError(this, "Time_Series_attribute", getParameterAsString("Time_Series_attribute"));
        }
        // Check if the attribute is numerical data
        if(!timeSeriesAttribute.isNumerical()) {
            throw new AttributeWrongTypeError(this, timeSeriesAttribute, Ontology.NUMERICAL);
        }
        // read the values of the time series
        double[] values = new double[inputExampleSet.size()];
        // Copies the attribute's value from each example in order, so row order is taken as time
        // order.
        for (int i = 0; i < values.length; i++) {
            Example example = inputExampleSet.getExample(i);
            values[i] = example.getValue(timeSeriesAttribute);
        }
        // Parse and Calculate
        HoltWinter holtWinter = new HoltWinter();

        //take user input for hyper parameters
        boolean alphaEnabled = getParameterAsBoolean("Alpha parameter");
        boolean betaEnabled = getParameterAsBoolean("Beta parameter");
        boolean gammaEnabled = getParameterAsBoolean("Gamma parameter");
        // A disabled toggle leaves its factor at 0; with all three at 0 the level just adds the
        // initial trend each step and the seasonal offsets keep their initial values.
        double alpha = 0.0;
        if(alphaEnabled){
            alpha = getParameterAsDouble(HoltWinters.PARAMETER_ALPHA);
        }
        double beta = 0.0;
        if(betaEnabled){
            beta = getParameterAsDouble(HoltWinters.PARAMETER_BETA);
        }
        double gamma = 0.0;
        if(gammaEnabled){
            gamma = getParameterAsDouble(HoltWinters.PARAMETER_GAMMA);
        }
        int no_of_seasons = getParameterAsInt(HoltWinters.PARAMETER_NUMBER_OF_SEASONS);
        // Future Lapse is the forecast horizon and equals the number of output rows; 0 yields an
        // example set with no rows.
        int no_of_periods = getParameterAsInt(HoltWinters.PARAMETER_FUTURE_LAPSE);

        List<Double> series = new ArrayList<>();
        for(int i = 0; i < values.length; i++){
            series.add(values[i]);
        }
        // Season length must be positive, smaller than the series and divide it exactly, which
        // guarantees the two full seasons initial_trend reads; 12 values pass with 4 or 6 and fail
        // with 5.
        if(no_of_seasons > 0 && no_of_seasons < series.size() && series.size() % no_of_seasons == 0){
            List<Double> forecast = holtWinter.triple_exponential_smoothing(series, no_of_seasons, alpha, beta, gamma, no_of_periods);

            //Create a new exampleset consisting of only one attribute -- the forecasted result
            Attribute[] attribute= new Attribute[1];
            // The output holds only this real attribute; none of the input attributes are carried
            // over.
            attribute[0]=AttributeFactory.createAttribute("Forecasted Result", Ontology.REAL);
            MemoryExampleTable table = new MemoryExampleTable(new Attribute[0]);
            table.addAttribute(attribute[0]);
            for(int i=0; i < forecast.size(); i++) {
                DataRow dr = new DoubleSparseArrayDataRow();
                // Each forecast is rounded up, so 10.2 becomes 11.0 and -1.5 becomes -1.0.
                dr.set(attribute[0],Math.ceil(forecast.get(i)));
                table.addDataRow(dr);
            }
            // creates and sets the exampleset
            ExampleSet exampleSet = table.createExampleSet();
            exampleSetOutput.deliver(exampleSet);
        }
        else if(no_of_seasons >= series.size()){
            throw new OperatorException("Number of seasons should be always less than number of periods");
        }
        else {
            throw new OperatorException("The time series does not fit the number of seasons. Size of time series must be a multiple of number of seasons");

        }
    }
    @Override
    // set the GUI inputs
    public List<ParameterType> getParameterTypes() {
        // Appends to the inherited parameter list; each factor field is a real in [0, 1]
        // defaulting to 0 and is tied by a condition to its boolean toggle.
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeAttribute("Time_Series_attribute", "This attribute is used for forecasting", data_input, true));
        types.add(new ParameterTypeBoolean("Alpha parameter", "Specifies the hyperparameter Alpha", false, false));
        ParameterType type = new ParameterTypeDouble(HoltWinters.PARAMETER_ALPHA, "Alpha Value", 0.0d, 1.0d, 0.0d, true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, "Alpha parameter",true, true));
        types.add(type);
        types.add(new ParameterTypeBoolean("Beta parameter", "Specifies the hyperparameter Beta", false, false));
        type = new ParameterTypeDouble(HoltWinters.PARAMETER_BETA, "Beta Value", 0.0d, 1.0d, 0.0d, true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, "Beta parameter",true, true));
        types.add(type);
        types.add(new ParameterTypeBoolean("Gamma parameter", "Specifies the hyperparameter Gamma", false, false));
        type =new ParameterTypeDouble(HoltWinters.PARAMETER_GAMMA, "Gaama Value", 0d, 1.0d, 0.0d, true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, "Gamma parameter",true, true));
        types.add(type);
        // Both counts accept 0 to 99999; a season count of 0 passes here but is rejected in
        // doWork.
        types.add(new ParameterTypeInt(HoltWinters.PARAMETER_NUMBER_OF_SEASONS, "No. of seasons in the given time series", 0, 99999, false));
        types.add(new ParameterTypeInt(HoltWinters.PARAMETER_FUTURE_LAPSE, "No. of future prediction to be made", 0, 99999, false));
        return types;

    }
}
