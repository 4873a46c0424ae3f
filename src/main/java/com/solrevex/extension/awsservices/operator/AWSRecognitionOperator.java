/*
 * Base class for the Rekognition operators. It holds the shared ports and builds a client from the
 * access key and secret key stored in the connection on the "con" port. It also loads image files
 * as byte payloads and supplies a metadata rule that turns lists of column names and types into
 * table metadata. Subclasses call connect in doWork, shut the client down in a finally block, and
 * deliver a table on "exa" and the result text on "doc".
 */
package com.solrevex.extension.awsservices.operator;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.rekognition.AmazonRekognition;
import com.amazonaws.services.rekognition.AmazonRekognitionClientBuilder;
import com.amazonaws.services.rekognition.model.Image;
import com.amazonaws.util.IOUtils;
import com.solrevex.belt.column.Column;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.awsservices.connection.AWSConnectionHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.tools.Ontology;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class AWSRecognitionOperator extends Operator implements ConnectionSelectionProvider {

	/**
	 * Only stored and returned by the ConnectionSelectionProvider methods; connect reads the
	 * connection from conInput.
	 */
	ConnectionInformationSelector selector;
	OutputPort docOutput;
	protected static String PARAMETER_COLLECTION_ID = "collection_id";

	/**
	 * Field initializers run after the Operator constructor and before this class's constructor
	 * body, so the ports are created in the order "exa", "con", then "doc".
	 */
	public OutputPort exaOutput = getOutputPorts().createPort("exa");
	public InputPort conInput = getInputPorts().createPort("con",ConnectionInformationContainerIOObject.class);


	public AWSRecognitionOperator(OperatorDescription description) {
		super(description);
		docOutput = getOutputPorts().createPort("doc");
	}

	/**
	 * Each call returns a new client fixed to US_EAST_1, which the caller must shut down. The
	 * parameter names are built as group, dot and key, for example "AWSServices.access_key", so
	 * they must match the group and keys that AWSConnectionHandler writes.
	 */
	public AmazonRekognition connect() throws UserError{


		ConnectionInformationContainerIOObject connectionObject = conInput.getData(ConnectionInformationContainerIOObject.class);

		String accessKey = connectionObject.getConnectionInformation().getConfiguration().getParameter(AWSConnectionHandler.GROUP_KEY+"."+AWSConnectionHandler.ACCESS_KEY).getValue();
		String secretKey = connectionObject.getConnectionInformation().getConfiguration().getParameter(AWSConnectionHandler.GROUP_KEY+"."+AWSConnectionHandler.SECRET_KEY).getValue();

		BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);

		return AmazonRekognitionClientBuilder.standard()
				.withRegion(Regions.US_EAST_1.getName())
				.withCredentials(new AWSStaticCredentialsProvider(awsCreds))
				.build();
	}

	protected Image getImage(File file) throws UserError {
		ByteBuffer imageBytes=null;
		// The whole file is read into memory, because the image is sent as raw bytes. A file that
		// cannot be read fails the operator before any request is sent.
		try (InputStream inputStream = new FileInputStream(file)) {
			imageBytes = ByteBuffer.wrap(IOUtils.toByteArray(inputStream));

		}
		catch (IOException e) {
			// The UserError carries this operator, the file and the exception's localized message.
			throw new UserError(this, e, 302, file, e.getLocalizedMessage());
		}
		return new Image().withBytes(imageBytes);
	}

	
	/**
	 * The rule ignores the inputs and rebuilds the same attributes on every transform. Both lists
	 * are walked by index, so they must have the same length. REAL maps to Ontology.REAL and any
	 * other type maps to NOMINAL; for example, ["similarity"] with [REAL] gives one real
	 * attribute.
	 */
	protected MDTransformationRule getRule(List<String> columnNames, List<Column.TypeId> columnTypes) {
		return new MDTransformationRule() {

			@Override
			public void transformMD() {
				ExampleSetMetaData emd = new ExampleSetMetaData();
				for (int i = 0; i < columnNames.size(); i++) {
					int type = columnTypes.get(i).equals(Column.TypeId.REAL) ? Ontology.REAL : Ontology.NOMINAL;
					emd.addAttribute(new AttributeMetaData(columnNames.get(i), type));
				}
				exaOutput.deliverMD(emd);
			}
		};
	}
	
	
	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return this.selector;
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		this.selector=selector;
		
	}

}
