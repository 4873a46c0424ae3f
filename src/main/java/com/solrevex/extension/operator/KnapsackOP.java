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
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Knapsack operator of the Plugin; the problem is sent to a remote solver service.
 * <br>
 * <style>
 *	  body {
 color: #73334E;
 background-color: #f1f7f9;
 font-size: 12px;
 font-family: Tahoma,Verdana,Segoe,sans-serif;
 }
 li.code{
 display: inline;
 font-family: 'Lucida Console', Monaco, monospace;
 font-size: 13px;
 color: #444;
 padding-left: 23px;
 line-height: 23px;
 background-color: #F7F5EF;
 }
 .math {
 font-family: "Times New Roman", serif;
 font-weight: bold;
 line-height: 1.5;
 
 
 .cases {
 position: relative;
 }
 
 .cases::after {
 content: '';
 position: absolute;
 border-width: 1px;
 border-left-style: solid;
 top: 0;
 right: 0;
 bottom: 0;
 }
 
 .cases span {
 display: block;
 padding: 0 1.5ex 0 1ex;
 }
 
 .case-starter {
 float: left;
 font-size: 600%;
 padding-left: 0.5ex;
 padding-top: 0.1ex;
 }
 
 .case-starter:after {
 content: '{';
 }
 sub {
 vertical-align: text-bottom;
 }
 
 </style>
 * 
 *Here, One needs to select the capacity of the knapsack bin and the number of items to be packed.
 *
 *Later in data input, one can give the weight and value of the items to be packed. 
 *
 *At most as many examples as the number of items are read.
 *
 *Example : 
 *Weight 1| Value1
 * 
 *Weight 2| Value2
 * 
 *Weight n| Valuen
 * 
 *Description of the Problem:
 * 
 * <br/>
 * <br/>
 * 
 * The knapsack problem or rucksack problem is a problem in combinatorial
 * optimization: Given a set of items, each with a weight and a value, determine
 * the number of each item to include in a collection so that the total weight
 * is less than or equal to a given limit and the total value is as large as
 * possible. It derives its name from the problem faced by someone who is
 * constrained by a fixed-size knapsack and must fill it with the most valuable
 * items.
 */

public class KnapsackOP extends Operator {

	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
	private InputPort data_input = getInputPorts().createPort("Data Input");
	private static final String PARAMETER_CAPACITY = "Capacity";
	private static final String PARAMETER_NUMBER_OF_ITEMS = "Number of Items";

	public KnapsackOP(OperatorDescription description) {
		super(description);

	}

	@Override
	public void doWork() throws OperatorException, UndefinedParameterError {
		LicenseManager lm = new LicenseManager();

		if (lm.Licensefetch()){
			solve();
		}else{
			LogService.getRoot().log(Level.INFO, "Your trial period has expired");
			throw new PortUserError(data_input, 150, "License Check Required");

		}
	}

	/** The licensed work: posts the capacity and the items to the solver and delivers its reply. */
	void solve() throws OperatorException {

			long capacity = this.getParameterAsLong(PARAMETER_CAPACITY);
			int no_of_items = this.getParameterAsInt(PARAMETER_NUMBER_OF_ITEMS);
			JSONObject request = new JSONObject();
			request.put("capacity", capacity);
			request.put("no_of_items", no_of_items);

			JSONArray weights = new JSONArray();
			JSONArray values = new JSONArray();

			long[] capacity1 = new long[1];
			capacity1[0] = capacity;

			ExampleSet data = data_input.getData(ExampleSet.class);
			Attributes attributes = data.getAttributes();
			Iterator<Example> exampleIterator = data.iterator();

			long[] start_nodes = new long[no_of_items];
			long[] end_nodes = new long[no_of_items];

			int t = 0;
			while (exampleIterator.hasNext()) {

				Example ex = exampleIterator.next();
				Iterator<Attribute> attributeIterator = attributes.iterator();
				// the first two attributes are read: weight, then value
				if (t < no_of_items && attributeIterator.hasNext()) {
					Attribute weightAttr = attributeIterator.next();
					if (attributeIterator.hasNext()) {
						weights.put((long) ex.getValue(weightAttr));
						values.put((long) ex.getValue(attributeIterator.next()));
					}
				}
				t += 1;
			}

			JSONObject itemData = new JSONObject();
			itemData.put("weights", weights);
			itemData.put("values", values);
			request.put("data", itemData);

			String sol = "";

			try{
				HttpResponse<String> jsonResponse = Unirest.post(OptimizationSolver.url("knapsack")).body(request.toString()).asString();  
				sol += jsonResponse.getBody().toString();
			}
			catch(Exception e)	{
				throw new OperatorException("Knapsack solver request failed: " + e.getMessage(), e);
			}

			NewModel model = new NewModel();
			model.setmodel(sol);
			exampleSetOutput.deliver(model);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeLong(PARAMETER_CAPACITY, "Capacity of bin", 0L, 10000000L, false));
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_ITEMS, "Number of items", 0, 10000000, false));

		return types;
	}
}
