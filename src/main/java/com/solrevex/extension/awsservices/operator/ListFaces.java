/*
 * Lists the faces stored in the collection named by collection_id. It outputs one row per face
 * with its ids, its confidence and the four values of its bounding box, and delivers the result
 * text on "doc". One request is sent, and rows come only from the faces in that single response.
 */
package com.solrevex.extension.awsservices.operator;

import com.amazonaws.services.rekognition.AmazonRekognition;
import com.amazonaws.services.rekognition.model.Face;
import com.amazonaws.services.rekognition.model.ListFacesRequest;
import com.amazonaws.services.rekognition.model.ListFacesResult;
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
public class ListFaces extends AWSRecognitionOperator {

	List<String> columnNames = Arrays.asList("Face id", "Image id", "External Image id", "Image Confidence",
			"BoundingBox Width", "BoundingBox Height", "BoundingBox Left", "BoundixBox Top");
	/**
	 * The eight types line up with the eight names by index: three NOMINAL ids, then five REAL
	 * values.
	 */
	List<Column.TypeId> columnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL,
			Column.TypeId.REAL, Column.TypeId.REAL, Column.TypeId.REAL, Column.TypeId.REAL, Column.TypeId.REAL);

	public ListFaces(OperatorDescription description) {
		super(description);

		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				ExampleSetMetaData emd = new ExampleSetMetaData();

				for (int i = 0; i < columnNames.size(); i++) {
					// Any type other than REAL is declared NOMINAL, which matches the three id
					// columns.
					int type = columnTypes.get(i).equals(Column.TypeId.REAL) ? Ontology.REAL : Ontology.NOMINAL;
					emd.addAttribute(new AttributeMetaData(columnNames.get(i), type));
				}
				exaOutput.deliverMD(emd);
			}
		});

	}

	@Override
	public void doWork() throws UserError {

		AmazonRekognition amazonRekognition = connect();

		ListFacesResult listFacesResult;
		try {
		listFacesResult = amazonRekognition.listFaces(
				new ListFacesRequest().withCollectionId(getParameterAsString(PARAMETER_COLLECTION_ID)));
		} finally {
			// The result is fully held in memory, so shutting the client down here does not affect
			// the loop below.
			amazonRekognition.shutdown();
		}

		// The writer is built only after the request succeeds, so a failing call delivers no
		// table.
		MixedRowWriter mrw = Writers.mixedRowWriter(columnNames, columnTypes, false);

		for (Face face : listFacesResult.getFaces()) {
			mrw.move();
			mrw.set(0, face.getFaceId());
			mrw.set(1, face.getImageId());
			mrw.set(2, face.getExternalImageId());
			mrw.set(3, face.getConfidence().doubleValue());
			// Width, height, left and top come from the face's BoundingBox as floats and are
			// widened to double for the REAL columns.
			mrw.set(4, face.getBoundingBox().getWidth().doubleValue());
			mrw.set(5, face.getBoundingBox().getHeight().doubleValue());
			mrw.set(6, face.getBoundingBox().getLeft().doubleValue());
			mrw.set(7, face.getBoundingBox().getTop().doubleValue());
		}

		this.exaOutput.deliver(new IOTable(mrw.create()));
		this.docOutput.deliver(new Document(listFacesResult.toString()));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeString(PARAMETER_COLLECTION_ID, "name of your collection", false, false));

		return types;
	}

}
