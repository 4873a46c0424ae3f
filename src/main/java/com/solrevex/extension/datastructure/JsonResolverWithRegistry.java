package com.solrevex.extension.datastructure;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;

import java.io.IOException;
import java.util.Map;

/**
 * Resolves the {@code rm_object_type} property of a JSON object to one of the registered subclasses of {@code T}
 * and back. A registered class is named by its simple class name.
 */
public abstract class JsonResolverWithRegistry<T> extends TypeIdResolverBase {

	private final Map<String, Class<? extends T>> nameToClass;
	private final Map<Class<? extends T>, String> classToName;

	protected JsonResolverWithRegistry(Map<String, Class<? extends T>> nameToClass,
									   Map<Class<? extends T>, String> classToName) {
		this.nameToClass = nameToClass;
		this.classToName = classToName;
	}

	/** Registers a class under its simple name, so that it is written and read back. */
	public void register(Class<? extends T> clazz) {
		nameToClass.put(clazz.getSimpleName(), clazz);
		classToName.put(clazz, clazz.getSimpleName());
	}

	@Override
	public String idFromValue(Object value) {
		return idFromValueAndType(value, value.getClass());
	}

	@Override
	public String idFromValueAndType(Object value, Class<?> suggestedType) {
		String name = classToName.get(suggestedType);
		if (name == null) {
			throw new IllegalArgumentException("Class " + suggestedType.getName() + " is not registered");
		}
		return name;
	}

	@Override
	public JavaType typeFromId(DatabindContext context, String id) throws IOException {
		Class<? extends T> clazz = nameToClass.get(id);
		if (clazz == null) {
			throw new IOException("No class registered for type id " + id);
		}
		return context.constructType(clazz);
	}

	@Override
	public JsonTypeInfo.Id getMechanism() {
		return JsonTypeInfo.Id.CUSTOM;
	}
}
