/*
 * Holds a location string and a model ID as an immutable result object; clone builds a new
 * instance that shares the same two strings.
 */
package com.elnoza.objects.opa_tad;

import com.solrevex.operator.ResultObjectAdapter;

public class RemoteSparkModel extends ResultObjectAdapter {

	private static final long serialVersionUID = 508224673540313257L;
	private final String hdfsLocation;
	private final String modelID;

	public RemoteSparkModel(String hdfsLocation, String modelID) {
		this.hdfsLocation = hdfsLocation;
		this.modelID = modelID;
	}

	public String getHdfsLocation() {
		return hdfsLocation;
	}
	public String getModelID() {
		return modelID;

	}
	@Override
	public RemoteSparkModel clone() {
		return new RemoteSparkModel(hdfsLocation, modelID);

	}
   
}
