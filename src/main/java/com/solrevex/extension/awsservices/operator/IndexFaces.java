/*
 * Adds the faces found in one image to the collection named by collection_id. It outputs one row
 * per indexed face with its face id, image id, external image id and confidence. The image comes
 * from the "fil" port, and the face limit and quality filter come from parameters. The client is
 * shut down before the rows are written from the already returned result, and the result text goes
 * to "doc".
 */
package com.solrevex.extension.awsservices.operator;

import com.amazonaws.services.rekognition.AmazonRekognition;
import com.amazonaws.services.rekognition.model.FaceRecord;
import com.amazonaws.services.rekognition.model.IndexFacesRequest;
import com.amazonaws.services.rekognition.model.IndexFacesResult;
import com.amazonaws.services.rekognition.model.QualityFilter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.Arrays;
import java.util.List;

/**
 * This operator adds a face or faces from an input image to an existing
 * Collection.
 */
@Deprecated
public class IndexFaces extends AWSRecognitionOperator {
	/**
	 * The same constant is the key both for declaring and for reading the parameter, so changing
	 * it changes the stored parameter name.
	 */
	public static final String PARAMETER_QUALITY_FILTER = "quality_fitler";
	public static final String PARAMETER_MAX_FACES = "max_faces";
	InputPort fileInput = getInputPorts().createPort("fil", FileObject.class);
	List<String> columnNames = Arrays.asList("Face id","Image id","External Image id","Confidence");
	List<Column.TypeId> columnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.REAL);
	
	/**
	 * Five choices; the category's default index of 1 below selects AUTO.
	 */
	private String[] qualityFilters = new String[] { QualityFilter.NONE.toString(), QualityFilter.AUTO.toString(),
			QualityFilter.LOW.toString(), QualityFilter.MEDIUM.toString(), QualityFilter.HIGH.toString() };

	public IndexFaces(OperatorDescription description) {
		super(description);

		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				ExampleSetMetaData emd = new ExampleSetMetaData();

				for (int i = 0; i < columnNames.size(); i++) {
					// Confidence is the only REAL column, so the rule declares three nominal
					// attributes and one real attribute.
					int type = columnTypes.get(i).equals(Column.TypeId.REAL) ? Ontology.REAL : Ontology.NOMINAL;
					emd.addAttribute(new AttributeMetaData(columnNames.get(i), type));
				}
				exaOutput.deliverMD(emd);
			}
		});

	}

	@Override
	public void doWork() throws OperatorException {

		AmazonRekognition rekognition = connect();

		IndexFacesResult indexFacesResult;
		try {
		indexFacesResult = rekognition.indexFaces(new IndexFacesRequest()
				.withCollectionId(getParameterAsString(PARAMETER_COLLECTION_ID))
				.withQualityFilter(getParameterAsString(PARAMETER_QUALITY_FILTER))
				.withMaxFaces(new Integer(getParameterAsString(PARAMETER_MAX_FACES)))
				.withImage(getImage(fileInput.getData(FileObject.class).getFile())));
		} finally {
			rekognition.shutdown();
		}

		MixedRowWriter mrw = Writers.mixedRowWriter(columnNames,columnTypes, false);
		
		// Each FaceRecord gives one row, with values in the column order of columnNames. The
		// record's face supplies all four values.
		for (FaceRecord result : indexFacesResult.getFaceRecords()) {
			mrw.move();
			mrw.set(0, result.getFace().getFaceId());
			mrw.set(1, result.getFace().getImageId());
			mrw.set(2, result.getFace().getExternalImageId());
			mrw.set(3, result.getFace().getConfidence().doubleValue());
			
		}
		
		this.exaOutput.deliver(new IOTable(mrw.create()));
		this.docOutput.deliver(new Document(indexFacesResult.toString()));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeString(PARAMETER_COLLECTION_ID, "name of your collection", false, false));
		types.add(new ParameterTypeInt(PARAMETER_MAX_FACES, PARAMETER_MAX_FACES, 1,
				Integer.MAX_VALUE, 1));
		types.add(new ParameterTypeCategory(PARAMETER_QUALITY_FILTER, "quality filter", qualityFilters, 1, false));

		return types;
	}
}
