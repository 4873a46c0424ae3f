/*
 * Sends a maximum-flow problem to a remote solver and outputs its reply. doWork runs solve only
 * when LicenseManager.Licensefetch returns true. solve reads the node and arc counts from
 * parameters and turns each example of the input set into start-node, end-node and capacity
 * triples. It posts them as JSON to the URL that OptimizationSolver.url gives for "maxflow" and
 * delivers the raw response body, wrapped in a NewModel, on the output port.
 */
package com.solrevex.extension.operator;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.PortUserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaxFlowOptimization extends Operator {

	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
	private InputPort exampleSetInput = getInputPorts().createPort("example set");

	public static final String PARAMETER_NUMBER_OF_NODES = "Number of Nodes";
	public static final String PARAMETER_NUMBER_OF_ARCS = "Number of Arcs";

	public MaxFlowOptimization(OperatorDescription description) {
		super(description);

	}

	@Override
	public void doWork() throws OperatorException, UndefinedParameterError {

        LicenseManager lic = new LicenseManager();
        
        // When the check fails, the error is raised on the input port and solve is never reached,
        // so nothing is delivered.
        if (lic.Licensefetch()){
        	solve();
    	}else{
    		LogService.getRoot().log(Level.INFO, "Your trial period has expired");
    		throw new PortUserError(exampleSetInput, 150, "License Check Required");
    	}
	}

	/** The licensed work: posts the arcs to the solver and delivers its reply. */
	void solve() throws OperatorException {
    		int numNodes = this.getParameterAsInt(PARAMETER_NUMBER_OF_NODES);
    		int numArcs = this.getParameterAsInt(PARAMETER_NUMBER_OF_ARCS);

    		JSONObject request = new JSONObject();
    		// The counts are sent as given; the arc arrays below are filled from the data alone
    		// and are not sized by these parameters.
    		request.put("no_nodes", numNodes);
    		request.put("no_arcs", numArcs);

    		JSONArray startNodes = new JSONArray();
    		JSONArray endNodes = new JSONArray();
    		JSONArray capacities = new JSONArray();
    		ExampleSet read_data = exampleSetInput.getData(ExampleSet.class);

    		Attributes attributes = read_data.getAttributes();
    		// The inner loop calls next() three times per pass, so an attribute count that is not
    		// a multiple of three would run the iterator past its end. For example, six attributes
    		// give two arcs per example, while five are rejected here.
    		if (attributes.size() % 3 != 0) {
    			throw new OperatorException("The number of attributes must be a multiple of three (start node, end node, capacity).");
    		}
    		Iterator<Example> exampleIterator = read_data.iterator();

    		int t = 0;
    		while (exampleIterator.hasNext()) {

    			Example ex = exampleIterator.next();
    			Iterator<Attribute> attributeIterator = attributes.iterator();

    			// attributes are read in triples: start node, end node, capacity
    			while (attributeIterator.hasNext()) {

    				// Each value is a double cast to int, so 2.9 becomes 2 and a missing value
    				// (NaN) becomes 0.
    				startNodes.put((int) ex.getValue(attributeIterator.next()));
    				endNodes.put((int) ex.getValue(attributeIterator.next()));
    				capacities.put((int) ex.getValue(attributeIterator.next()));
    			}
    			t += 1;
    		}

    		request.put("start_node", startNodes);
    		request.put("end_node", endNodes);
    		request.put("capacity", capacities);

    		String sol = "";

    		try{
    			// Any exception, including a connection error, is rethrown as an OperatorException
    			// that keeps the cause. The body is stored whatever the HTTP status.
    			HttpResponse<String> jsonResponse = Unirest.post(OptimizationSolver.url("maxflow")).body(request.toString()).asString();  
    			sol += jsonResponse.getBody().toString();
    		}
    		catch(Exception e)	{
    			throw new OperatorException("Solver request failed: " + e.getMessage(), e);
    		}

        	NewModel model = new NewModel();
        	model.setmodel(sol);
        	exampleSetOutput.deliver(model);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// The parameter type limits both counts to 0 through 100.
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_NODES, "Here, One assigns the number of Nodes.", 0, 100));
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_ARCS, "Here, One assigns the number of Arcs", 0, 100));

		return types;
	}

}
