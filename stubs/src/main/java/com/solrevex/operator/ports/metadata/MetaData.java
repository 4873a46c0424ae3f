// Stand-in for the SolreVex Studio core: design-time description of the object a port will carry.
package com.solrevex.operator.ports.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.OutputPort;

public class MetaData implements Cloneable {

	private Class<? extends IOObject> dataClass;

	private Map<String, Object> keyValueMap = new LinkedHashMap<>();

	private String generatedBy;

	public MetaData() {
		this(IOObject.class);
	}

	public MetaData(Class<? extends IOObject> dataClass) {
		this.dataClass = dataClass;
	}

	public Class<? extends IOObject> getObjectClass() {
		return dataClass;
	}

	public void putMetaData(String key, Object value) {
		keyValueMap.put(key, value);
	}

	public Object getMetaData(String key) {
		return keyValueMap.get(key);
	}

	public void addToHistory(OutputPort generator) {
		generatedBy = generator.getSpec();
	}

	/** Whether an object described by this meta data can be used where {@code expected} is required. */
	public boolean isCompatible(MetaData expected) {
		return expected.getObjectClass().isAssignableFrom(getObjectClass());
	}

	@Override
	public MetaData clone() {
		try {
			MetaData clone = (MetaData) super.clone();
			clone.keyValueMap = new LinkedHashMap<>(keyValueMap);
			clone.annotations = new com.solrevex.operator.Annotations();
			clone.annotations.putAll(annotations);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getDescription() {
		return dataClass.getSimpleName();
	}

	@Override
	public String toString() {
		return getDescription();
	}

	/** Meta data describing a concrete object; registered factories make richer meta data (example sets, tables). */
	public static MetaData forIOObject(IOObject ioobject) {
		if (ioobject == null) {
			return null;
		}
		if (ioobject instanceof ExampleSet) {
			return new ExampleSetMetaData((ExampleSet) ioobject);
		}
		for (MetaDataFactory factory : MetaDataFactory.FACTORIES) {
			MetaData md = factory.create(ioobject);
			if (md != null) {
				return md;
			}
		}
		MetaData md = new MetaData(ioobject.getClass());
		if (ioobject.getAnnotations() != null) {
			md.annotations.putAll(ioobject.getAnnotations());
		}
		if (ioobject.getSource() != null) {
			md.annotations.putIfAbsent(com.solrevex.operator.Annotations.KEY_SOURCE, ioobject.getSource());
		}
		return md;
	}

	public boolean isCompatible(MetaData expected, CompatibilityLevel level) {
		return isCompatible(expected);
	}

	private com.solrevex.operator.Annotations annotations = new com.solrevex.operator.Annotations();

	/** The annotations the described object will carry (a concrete object's are copied, with its source). */
	public com.solrevex.operator.Annotations getAnnotations() {
		return annotations;
	}

	public void setAnnotations(com.solrevex.operator.Annotations annotations) {
		this.annotations = annotations;
	}
}
