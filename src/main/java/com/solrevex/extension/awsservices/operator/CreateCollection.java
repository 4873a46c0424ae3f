/*
 * Creates a Rekognition collection named by the collection_id parameter. It outputs one row with
 * that id and the response status code, and delivers the result text as a document. The request
 * and both deliveries sit inside the try block, so the client is shut down after output or on
 * failure.
 */
package com.solrevex.extension.awsservices.operator;

import com.amazonaws.services.rekognition.AmazonRekognition;
import com.amazonaws.services.rekognition.model.CreateCollectionRequest;
import com.amazonaws.services.rekognition.model.CreateCollectionResult;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.Arrays;
import java.util.List;

@Deprecated
public class CreateCollection extends AWSRecognitionOperator {

	private String COLLECTION_ID_NAME = "collection id";
	private String RESPONSE_NAME = "response code";

	public CreateCollection(OperatorDescription description) {
		super(description);

		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				ExampleSetMetaData emd = new ExampleSetMetaData();

				emd.addAttribute(new AttributeMetaData(COLLECTION_ID_NAME, Ontology.NOMINAL));
				emd.addAttribute(new AttributeMetaData(RESPONSE_NAME, Ontology.INTEGER));

				exaOutput.deliverMD(emd);
			}
		});

	}

	@Override
	public void doWork() throws UserError {

		// connect runs before the try block, so a failure while reading the connection leaves no
		// client to shut down.
		AmazonRekognition amazonRekognition = connect();
		try {

		CreateCollectionResult createCollectionResult = amazonRekognition
				.createCollection(new CreateCollectionRequest().withCollectionId(getParameterAsString(PARAMETER_COLLECTION_ID)));

				// Exactly one row is written. The id is read from the parameter again rather than
				// from the result, and the second column holds the result's status code.
				MixedRowWriter mrw = Writers.mixedRowWriter(Arrays.asList(COLLECTION_ID_NAME,RESPONSE_NAME),
						Arrays.asList(Column.TypeId.NOMINAL,Column.TypeId.INTEGER_53_BIT), false);
				mrw.move();
				mrw.set(0, getParameterAsString(PARAMETER_COLLECTION_ID));
				mrw.set(1, createCollectionResult.getStatusCode().intValue());

				this.exaOutput.deliver(new IOTable(mrw.create()));
				this.docOutput.deliver(new Document(createCollectionResult.toString()));
		} finally {
			amazonRekognition.shutdown();
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// The key comes from the base class, so IndexFaces and ListFaces read a parameter with the
		// same name.
		types.add(new ParameterTypeString(PARAMETER_COLLECTION_ID, "name of your collection", false, false));

		return types;
	}

}
