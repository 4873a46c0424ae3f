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
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class MixedInteger extends Operator {
/**
 * MIXED INTEGER-Example
 * <br>
 * <style>
 *		body {
	            color: gold;
	            background-color: #2d3033;
	            font-size: 12px;
	            font-family: Tahoma,Verdana,Segoe,sans-serif;
	        }
 *	</style>
 * 
 * Here, One needs to define the objective function, number of constraints and provide
 * input data as in the following example. The problem is sent to a remote solver service.
 * 
 * Objective Function, Here let Objective function = 3*x + 5 *y + 10*z
 * 
 * Hence, Enter the coefficient as:
 *
 * x = 3
 * y = 5
 * z = 10 
 * Number of constraints = 2
 * 
 * Here, x,y,z are all the unknowns and 3,5,10 are the coefficients of the unknown.
 * 
 * Subject to              
 * 
 * 				2*x + 2*y + 3*z <= 30
 * 				
 * 				3*x + 2*y +   z <= 25
 * 
 * Each example of the input data is one constraint. Per example, at most
 * (number of unknowns + 2) attribute values are read in attribute order;
 * missing values are sent as empty strings.
 * 
 * Kindly do not change the sequence of the values,
 * as they are uploaded to the server in the same sequence.
 */
	
	public MixedInteger(OperatorDescription description) {
		super(description);
	}
	private InputPort exampleSetInput = getInputPorts().createPort("example set");
	private OutputPort exampleSetOutput = getOutputPorts().createPort("output");

	 public static final String Param1 ="Objective Fucntion";
	 public static final String Param2 ="Number of Constraints";


	@Override
	public void doWork() throws OperatorException {
        LicenseManager lm = new LicenseManager();
        
        if (lm.Licensefetch()){
        	solve();
	}else{
		LogService.getRoot().log(Level.INFO, "Your trial period has expired");
		throw new PortUserError(exampleSetInput, 150, "License Check Required");
	}
	}

	/** The licensed work: posts the objective and the constraints to the solver and delivers its reply. */
	void solve() throws OperatorException {
        
		JSONObject request = new JSONObject();
	    List<String[]> objectiveTerms = new ArrayList<>();
	    objectiveTerms = getParameterList(MixedInteger.Param1);
		JSONArray varCoefficients = new JSONArray();
		for (int i=0;i<objectiveTerms.size();i++) {
			JSONObject term = new JSONObject();
			term.put("key",objectiveTerms.get(i)[0]);
			term.put("value",Integer.parseInt(objectiveTerms.get(i)[1]));
			varCoefficients.put(term);
		}
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		int no_of_constraints = this.getParameterAsInt(MixedInteger.Param2);
		int max_size_constraint = objectiveTerms.size();
		Double[][] data_matrix = new Double[no_of_constraints][max_size_constraint+2];

		Attributes attributes = exampleSet.getAttributes();
		Iterator<Example> exampleIterator = exampleSet.iterator();
		int rowIndex = 0;
		int columnIndex = 0;
		JSONArray dataPoints  = new JSONArray();

		while (exampleIterator.hasNext() && rowIndex<no_of_constraints) {

			Example example = exampleIterator.next();
			Iterator<Attribute> attributeIterator = attributes.iterator();
			JSONArray rowValues  = new JSONArray();

			while(attributeIterator.hasNext() && columnIndex<max_size_constraint+2) {
				Double value = example.getValue(attributeIterator.next());
				if(value.isNaN()){rowValues.put("");}else{rowValues.put(value);}

				columnIndex+=1;
			}
			dataPoints.put(rowValues);
			System.out.println(dataPoints.toString());
			rowIndex += 1;
			columnIndex = 0;
		}

		request.put("datapoints", dataPoints);
		request.put("varcoef", varCoefficients);
		request.put("no_constant", no_of_constraints);


		System.out.println(request.get("no_constant")+request.toString()+" "+dataPoints.toString()+" "+varCoefficients.toString());


		String sol = "";

		try{
			HttpResponse<String> jsonResponse = Unirest.post(OptimizationSolver.url("mint")).body(request.toString()).asString();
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
       types.add(new ParameterTypeList(Param1,"Objective Function",new ParameterTypeString("Variable",null),new ParameterTypeInt("Coefficient",null,0,100000)));
       types.add(new ParameterTypeInt(Param2,"Enter the number of Constraints", 0, 100, false));
		return types;
	}


}
