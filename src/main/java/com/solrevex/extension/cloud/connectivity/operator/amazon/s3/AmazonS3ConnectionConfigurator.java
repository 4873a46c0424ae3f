/*
 * Defines the Amazon S3 connection type: its type id, the parameter keys that AmazonS3Connection
 * reads through getParameter, and the parameter list offered for configuration. getParameterTypes
 * builds five parameters in order: access key, secret key, region, delimiter and KMS key id. The
 * region parameter lists every Regions constant by name and defaults to US_EAST_1. The delimiter
 * defaults to "/".
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.regions.Regions;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;

import java.util.LinkedList;
import java.util.List;

/**
 * This is a configurator to configure the details to connect to Amazon S3.
 */
public class AmazonS3ConnectionConfigurator extends ConnectionAdapterHandler<AmazonS3Connection> {

	public static final String TYPE_ID = "cloud-amazon-s3";

	/**
	 * AmazonS3Connection passes these same constants to getParameter, so each string here is the
	 * key under which that value is looked up.
	 */
	public static final String PARAMETER_ACCESS_KEY_ID = "access_key_id";
	public static final String PARAMETER_SECRET_KEY = "secret_key";
	public static final String PARAMETER_REGION = "region";
	public static final String PARAMETER_DELIMITER = "delimiter";
	public static final String PARAMETER_KMS_KEY = "kms_key_id";

	public AmazonS3ConnectionConfigurator() {
		super("cloud_connectivity");
	}

	@Override
	public Class<AmazonS3Connection> getConfigurableClass() {
		return AmazonS3Connection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> parameterTypes = new LinkedList<>();

		// the access_key
		ParameterType type = new ParameterTypeString(PARAMETER_ACCESS_KEY_ID, "The AWS access key ID.", false, false);
		parameterTypes.add(type);

		// the secret_key
		type = new ParameterTypePassword(PARAMETER_SECRET_KEY, "The AWS secret key.");
		type.setOptional(false);
		type.setExpert(false);
		parameterTypes.add(type);

		// region (default = US_EAST_1)
		List<String> regionNames = new LinkedList<>();

		// Names are added in Regions.values() order, so a position in this list matches the
		// counter used by the next loop.
		for (Regions region : Regions.values()) {
			regionNames.add(region.getName());
		}

		// search the index of US_EAST_1
		int index = 0;
		// Finds the position of US_EAST_1 in enum order to use as the default choice; if it were
		// the third constant, index would end as 2.
		int counter = 0;
		for (Regions regions : Regions.values()) {
			if (regions.equals(Regions.US_EAST_1)) {
				index = counter;
				break;
			}
			counter++;
		}
		parameterTypes.add(new ParameterTypeCategory(PARAMETER_REGION, "The Amazon S3 region in which the bucket resides.",
				regionNames.toArray(new String[regionNames.size()]), index));

		// delimiter (default = /)
		type = new ParameterTypeString(PARAMETER_DELIMITER, "The delimiter for folders.", "/", true);
		// getDelimiterChar uses only the first character, so a value such as "::" acts as ":".
		parameterTypes.add(type);

		// KMS key id
		type = new ParameterTypeString(PARAMETER_KMS_KEY, "The optional Key Management Service (KMS) master key id which should be used to decrypt/encrypt files which are downloaded from/uploaded to S3. Can be left blank if encryption is not used.", true);
		// If this is left blank or whitespace-only, createConnectionInstance builds a plain S3
		// client without KMS.
		parameterTypes.add(type);

		return parameterTypes;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.amazon.s3";
	}

}
