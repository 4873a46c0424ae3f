// Stand-in for the SolreVex Studio core: makes meta data for a concrete object of one kind.
package com.solrevex.operator.ports.metadata;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.solrevex.operator.IOObject;

public interface MetaDataFactory {

	List<MetaDataFactory> FACTORIES = new CopyOnWriteArrayList<>();

	/** @return the meta data of the object, or null when the object is not of this factory's kind */
	MetaData create(IOObject ioobject);

	/**
	 * Makes objects of the class described by the given meta data class, through its constructor taking the object
	 * and a boolean (shortened).
	 */
	static void registerIOObjectMetaData(Class<? extends IOObject> ioObjectClass, Class<? extends MetaData> metaDataClass) {
		FACTORIES.add(0, ioobject -> {
			if (!ioObjectClass.isInstance(ioobject)) {
				return null;
			}
			for (java.lang.reflect.Constructor<?> constructor : metaDataClass.getConstructors()) {
				Class<?>[] parameters = constructor.getParameterTypes();
				if (parameters.length == 2 && parameters[0].isInstance(ioobject) && parameters[1] == boolean.class) {
					try {
						return (MetaData) constructor.newInstance(ioobject, false);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException("Cannot create meta data " + metaDataClass.getName(), e);
					}
				}
			}
			return null;
		});
	}
}
