/*
 * Sends one CompareFacesRequest with a source image and a target image, and turns each returned
 * face match into a row holding its similarity. The image files come from two file handlers, each
 * pairing an input port with a file parameter. The quality filter and the similarity threshold
 * come from parameters. The client is shut down once the call returns, and the full result text
 * goes to "doc".
 */
package com.solrevex.extension.awsservices.operator;

import com.amazonaws.services.rekognition.AmazonRekognition;
import com.amazonaws.services.rekognition.model.CompareFacesMatch;
import com.amazonaws.services.rekognition.model.CompareFacesRequest;
import com.amazonaws.services.rekognition.model.CompareFacesResult;
import com.amazonaws.services.rekognition.model.QualityFilter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileInputPortHandler;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;

import java.util.Arrays;
import java.util.List;

/**
 * This operator compares the faces of a source image with the faces of a
 * target image using Amazon Rekognition and outputs the similarity of each
 * match.
 */
public class CompareFaces extends AWSRecognitionOperator {

	InputPort sourceInput = getInputPorts().createPort("src");
	InputPort targetInput = getInputPorts().createPort("tar");
	/**
	 * Shared by the metadata rule and the row writer, so the declared table and the written table
	 * both keep one REAL column named "similarity".
	 */
	List<String> columnNames = Arrays.asList("similarity");
	List<Column.TypeId> columnTypes = Arrays.asList(Column.TypeId.REAL);

	/**
	 * The parameter name for &quot;The path to the file from which the data should
	 * be loaded.&quot;
	 */
	public static final String PARAMETER_SOURCE_FILE = "source_file";

	/**
	 * The parameter name for &quot;The path to the file from which the data should
	 * be loaded.&quot;
	 */
	public static final String PARAMETER_TARGET_FILE = "target_file";

	public static final String PARAMETER_THRESHOLD = "similarity_threshold";
	public static final String PARAMETER_QUALITY_FILTERS = "quality_filter";

	public static final String[] PARAMETER_SUPPORTED_FILE_TYPES = new String[] { "png", "jpg" };
	/**
	 * Built from every QualityFilter constant in enum order, so the category choices follow the
	 * SDK's filter set.
	 */
	public static String[] QUALITY_FILTERS = Arrays.stream(QualityFilter.values()).map(x -> x.toString())
			.toArray(String[]::new);

	/**
	 * Field initializers run in textual order, so the ports above already exist when these
	 * handlers are built. Placing these lines above the ports would hand each handler a null port.
	 */
	FileInputPortHandler sourceInputHandler = new FileInputPortHandler(this, sourceInput, PARAMETER_SOURCE_FILE);
	FileInputPortHandler targetInputHandler = new FileInputPortHandler(this, targetInput, PARAMETER_TARGET_FILE);

	public CompareFaces(OperatorDescription description) {
		super(description);
		// columnNames and columnTypes are set by field initializers, which have already run when
		// this line executes.
		getTransformer().addRule(getRule(columnNames, columnTypes));
	}

	@Override
	public void doWork() throws OperatorException {

		AmazonRekognition amazonRekognition = connect();

		CompareFacesResult result;
		try {
		// The threshold parameter is a double from 0 to 100 and is narrowed to float for the
		// request; for example, the default 80.0 becomes 80.0f.
		result = amazonRekognition.compareFaces(
			    new CompareFacesRequest()
			    .withQualityFilter(getParameterAsString(PARAMETER_QUALITY_FILTERS))
			    .withSimilarityThreshold((float) getParameterAsDouble(PARAMETER_THRESHOLD))
			    .withSourceImage(getImage(sourceInputHandler.getSelectedFile() ))
			    .withTargetImage(getImage(targetInputHandler.getSelectedFile() ))
			);
		} finally {
			// Shutdown runs even when getImage or the request throws. The result object is already
			// in memory, so it stays readable below.
			amazonRekognition.shutdown();
		}

		MixedRowWriter mrw = Writers.mixedRowWriter(columnNames,columnTypes, false);
		// One row is written per match. When there are no matches, the table is empty but still
		// has the similarity column.
		for (CompareFacesMatch s:result.getFaceMatches()){
			mrw.move();
			mrw.set(0, s.getSimilarity().doubleValue());

		}
		
		exaOutput.deliver(new IOTable(mrw.create()));
		this.docOutput.deliver(new Document(result.toString()));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(FileInputPortHandler.makeFileParameterType(this, PARAMETER_SOURCE_FILE,
				"Name of the file to read the data from.",
				() -> this.sourceInput, true, PARAMETER_SUPPORTED_FILE_TYPES));

		types.add(FileInputPortHandler.makeFileParameterType(this, PARAMETER_TARGET_FILE,
				"Name of the file to read the data from.", () -> this.targetInput, true, PARAMETER_SUPPORTED_FILE_TYPES));

		// Default index 0 selects the first QualityFilter constant.
		types.add(new ParameterTypeCategory(PARAMETER_QUALITY_FILTERS, PARAMETER_QUALITY_FILTERS, QUALITY_FILTERS, 0));
		types.add(new ParameterTypeDouble(PARAMETER_THRESHOLD, "threshold on the similarity", (double) 0, 100.0,
				80.0));
		return types;
	}
}
