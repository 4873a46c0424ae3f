/*
 * Meta data for a writer data context object, carrying its own clone of the example set meta data,
 * taken at construction and again on each clone.
 */
package com.elnoza.metadata;

import com.elnoza.objects.JSONWriterDataContextObject;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Meta Data object for the context know at writing.
 *
 */
public class JSONWriterDataContextMetaData extends MetaData {

	private static final long serialVersionUID = -6437884504348919957L;

	private ExampleSetMetaData emd;

	public JSONWriterDataContextMetaData(JSONWriterDataContextObject o, boolean shorten) {
		super(JSONWriterDataContextObject.class);
		// The object's meta data is cloned, so later changes to the object do not reach this
		// instance.
		this.emd = o.getExampleSetMetaData().clone();
	}

	public JSONWriterDataContextMetaData(ExampleSetMetaData emd) {
		super(JSONWriterDataContextObject.class);
		this.emd = emd.clone();
	}

	public ExampleSetMetaData getExampleSetMetaData() {
		return this.emd;
	}

	@Override
	public MetaData clone() {
		return new JSONWriterDataContextMetaData(this.emd);
	}

	/**
	 * Returns a fresh clone of the carried example set meta data, or null for any other kind of
	 * meta data, including null.
	 */
	public static MetaData extractExampleSetMetaData(MetaData e) {
		if (e instanceof JSONWriterDataContextMetaData) {
			return ((JSONWriterDataContextMetaData) e).getExampleSetMetaData().clone();
		} else {
			return null;
		}
	}



}
