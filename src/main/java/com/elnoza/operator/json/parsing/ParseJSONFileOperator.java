/*
 * Parses one JSON document and delivers the example sets built by the connected parse
 * specifications on their paired outputs. The document comes from the file object input, or from
 * the file parameter when that port is not connected. The meta data rule forwards each connected
 * specification's example set definition, or empty example set meta data when none is present. A
 * single parser reads the whole stream in one JSONTools call.
 */
package com.elnoza.operator.json.parsing;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONParserSpecificationMetaData;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.NamedOneToOneExtender;
import com.elnoza.process.ports.NamedPortPairExtender;
import com.elnoza.tools.JSONTools;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.conditions.PortConnectedCondition;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ParseJSONFileOperator extends LicensedOperator {

	private static final String PARAMETER_FILE = "file";
    private static JsonFactory JSON_FACTORY = new JsonFactory();

	private InputPort fileObjectInputPort = getInputPorts().createPort("file object");

	/**
	 * Each pair couples a parse specification input with an example set output.
	 */
	private NamedOneToOneExtender parseSpecificationExtender = new NamedOneToOneExtender("parse specifications", "example set", getInputPorts(), getOutputPorts());

	public ParseJSONFileOperator(OperatorDescription description) {
		super(description);

		// Expects file object meta data on this port, though the port may be left unconnected
		// because doWork then falls back to the file parameter.
		fileObjectInputPort.addPrecondition(new SimplePrecondition(fileObjectInputPort, new MetaData(FileObject.class), false));

		parseSpecificationExtender.start();
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				for (NamedPortPairExtender.NamedPortPair pair : parseSpecificationExtender.getManagedPairs()) {
					if (pair.getInputPort().isConnected()) {
						MetaData metaData = pair.getInputPort().getMetaData();
						// Connected pairs without specification meta data still get empty example
						// set meta data, so their outputs are never left without meta data.
						if (metaData != null && metaData instanceof JSONParserSpecificationMetaData) {
							JSONParserSpecificationMetaData specMd = (JSONParserSpecificationMetaData) metaData.clone();
							pair.getOutputPort().deliverMD(specMd.getExampleSetDefinition());
						} else {
							pair.getOutputPort().deliverMD(new ExampleSetMetaData());
						}
					}
				}
			}
		});
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		// Without a license no file is opened.
		if (isLicensed == false) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}

		List<JSONParserSpecificationObject> parserSpecifications = parseSpecificationExtender.getData(JSONParserSpecificationObject.class);
		FileObject f = null;
		// A connected port takes precedence, and the file parameter is read only when the port is
		// not connected.
		if (fileObjectInputPort.isConnected()) {
			f = fileObjectInputPort.getData(FileObject.class);
		} else {
			f = new SimpleFileObject(getParameterAsFile(PARAMETER_FILE));
		}

		// The stream is opened inside the resource header, so any failure in opening or parsing is
		// mapped to the operator errors below.
		try (JsonParser jsonParser = JSON_FACTORY.createParser(f.openStream())) {
            // The sets come back in specification order, and that order decides which output port
            // receives which set.
            LinkedHashMap<Integer, ExampleSet> sets = JSONTools.parseJSON(parserSpecifications, jsonParser);
			parseSpecificationExtender.deliver(new LinkedList<ExampleSet>(sets.values()));
		} catch (JsonParseException e) {
            throw new OperatorException("web_automation.illegal_json", e, new Object[0]);
		} catch (IOException e) {
            throw new OperatorException("web_automation.io_error", e, new Object[0]);
		} catch (UserError e) {
			e.setOperator(this);
			throw e;
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeFile type = new ParameterTypeFile(PARAMETER_FILE,
				"The file containing the JSON encoded data. Alternatively you can use the file object input port.", true, new String[] { "json" });
		type.setExpert(false);
		// The file parameter depends on the file object port's connection state, matching the
		// choice of source made in doWork.
		type.registerDependencyCondition(new PortConnectedCondition(this, new PortProvider() {

			@Override
			public Port getPort() {
				return fileObjectInputPort;
			}
		}, true, false));
		types.add(type);
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
	}
}
