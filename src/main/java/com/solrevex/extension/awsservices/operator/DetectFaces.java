/*
 * Sends one image from the "fil" port to Rekognition face detection with all attributes requested.
 * It logs the whole result and each face detail, then delivers the result text on "doc".
 */
package com.solrevex.extension.awsservices.operator;

import com.amazonaws.services.rekognition.AmazonRekognition;
import com.amazonaws.services.rekognition.model.AmazonRekognitionException;
import com.amazonaws.services.rekognition.model.Attribute;
import com.amazonaws.services.rekognition.model.DetectFacesRequest;
import com.amazonaws.services.rekognition.model.DetectFacesResult;
import com.amazonaws.services.rekognition.model.FaceDetail;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.text.Document;

/**
 * This operator uses Amazon Rekognition for the detection of faces. It
 * operates on one image at a time and returns the result as a document.
 */
@Deprecated
public class DetectFaces extends AWSRecognitionOperator {


	/**
	 * Created without an expected type; the object is requested as a FileObject only when doWork
	 * reads it.
	 */
	InputPort fileInput = this.getInputPorts().createPort("fil");


	public DetectFaces(OperatorDescription description) {
		super(description);

	}

	@Override
	public void doWork() throws OperatorException {
		AmazonRekognition rekognitionClient = this.connect();

		log("Starting to detect Faces", 5);

		try {
		DetectFacesResult results = rekognitionClient.detectFaces(
	            new DetectFacesRequest()
	            .withImage(getImage(fileInput.getData(FileObject.class).getFile()))
	            .withAttributes(Attribute.ALL));
		log(results.toString(), 5);
		 for (FaceDetail detail : results.getFaceDetails()) {
			 log(detail.toString(), 5);
		 }


		//Add Results to Outputs
		this.docOutput.deliver(new Document(results.toString()));
		}
		catch (AmazonRekognitionException e) {
			// Rekognition service errors become an OperatorException that carries only the
			// message, so the original exception is not attached. A UserError from getImage passes
			// through unchanged.
			throw new OperatorException(e.getMessage());
		} finally {
			rekognitionClient.shutdown();
		}
	}


}
