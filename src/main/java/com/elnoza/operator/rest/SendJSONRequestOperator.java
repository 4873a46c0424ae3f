/*
 * Sends a request through the superclass and maps the JSON response body to example sets, one
 * output per connected parse-specification port. At design time a transformation rule gives each
 * output the example set definition of its input specification. At run time all specifications are
 * collected, the body is streamed into one Jackson parser, and JSONTools.parseJSON builds the
 * sets, which are delivered in the map's order.
 */
package com.elnoza.operator.rest;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.metadata.JSONParserSpecificationMetaData;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.process.ports.NamedOneToOneExtender;
import com.elnoza.process.ports.NamedPortPairExtender;
import com.elnoza.tools.JSONTools;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Response;

/**
 * Operator that sends RESTful requests and maps the response to {@link ExampleSet}s.
 */
public class SendJSONRequestOperator extends AbstractSendRequestOperator {

	/**
	 * One factory shared by all instances; each call creates its own parser from it.
	 */
	private static JsonFactory JSON_FACTORY = new JsonFactory();
	private NamedOneToOneExtender parseSpecificationExtender;

	public SendJSONRequestOperator(OperatorDescription description) {
		super(description);
		parseSpecificationExtender = new NamedOneToOneExtender("parse specifications", "example set", getInputPorts(),
				getOutputPorts());
		parseSpecificationExtender.start();
		// Each connected pair gets a copy of its specification's example set definition; input
		// metadata of any other type gives an empty example set metadata.
		getTransformer().addRule(() -> {
			for (NamedPortPairExtender.NamedPortPair pair : parseSpecificationExtender.getManagedPairs()) {
				if (pair.getInputPort().isConnected()) {
					MetaData metaData = pair.getInputPort().getMetaData();
					if (metaData != null && metaData instanceof JSONParserSpecificationMetaData) {
						JSONParserSpecificationMetaData specMd = (JSONParserSpecificationMetaData) metaData.clone();
						pair.getOutputPort().deliverMD(specMd.getExampleSetDefinition());
					} else {
						pair.getOutputPort().deliverMD(new ExampleSetMetaData());
					}
				}
			}
		});
	}

	@Override
	protected void processResponseBody(Response response) throws IOException, OperatorException {
		List<JSONParserSpecificationObject> parserSpecifications = parseSpecificationExtender.getData(JSONParserSpecificationObject.class);
		// The parser reads the body stream directly and is closed by try-with-resources once
		// parsing ends.
		try (JsonParser jsonParser = JSON_FACTORY.createParser(response.body().byteStream())) {
			LinkedHashMap<Integer, ExampleSet> sets = JSONTools.parseJSON(parserSpecifications, jsonParser);
			parseSpecificationExtender.deliver(new LinkedList<>(sets.values()));
		} catch (JsonParseException e) {
			// Parse and I/O failures become OperatorExceptions without the original cause
			// attached.
			throw new OperatorException("web_automation.illegal_json", null, new Object[0]);
		} catch (IOException e) {
			throw new OperatorException("web_automation.io_error", null, new Object[0]);
		} catch (UserError e) {
			// The operator is attached to UserErrors from parsing before they are rethrown.
			e.setOperator(this);
			throw e;
		}
	}
}
