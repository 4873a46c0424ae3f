// Stand-in for the SolreVex Studio core: stores one kind of JSON-storable IOObject as entries with its file suffix.
package com.solrevex.repository.versioned;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.RepositoryException;

/** T and E (the object class and its entry class) are for the handlers that name them; the store works on getIOOClass and getEntryType. */
public abstract class JsonStorableIOObjectHandler<T, E> {

	private static final Map<String, JsonStorableIOObjectHandler> HANDLERS = new ConcurrentHashMap<>();

	/** Objects are written field by field (getters are not used), as the studio stores them. */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).registerModule(new JavaTimeModule());

	public abstract String getSuffix();

	@SuppressWarnings("rawtypes")
	public abstract Class getIOOClass();

	@SuppressWarnings("rawtypes")
	public abstract Class getEntryType();

	public void register() {
		HANDLERS.put(getSuffix(), this);
	}

	/** Registers this handler for the storage that the studio's server editions share; here the one store. */
	public void registerForSaaS() {
		register();
	}

	public static JsonStorableIOObjectHandler getHandler(String suffix) {
		return HANDLERS.get(suffix);
	}

	/** The registered handler of the class or of its nearest super class, or null. */
	public static JsonStorableIOObjectHandler getHandler(Class<?> ioObjectClass) {
		for (Class<?> c = ioObjectClass; c != null; c = c.getSuperclass()) {
			for (JsonStorableIOObjectHandler handler : HANDLERS.values()) {
				if (handler.getIOOClass() == c) {
					return handler;
				}
			}
		}
		return null;
	}

	/** Makes this handler's entry of that name in the folder. */
	@SuppressWarnings("unchecked")
	public JsonIOObjectEntry<?> createEntry(String name, BasicFolder parent) throws RepositoryException {
		try {
			return (JsonIOObjectEntry<?>) getEntryType().getConstructor(String.class, BasicFolder.class, Class.class)
					.newInstance(name, parent, getIOOClass());
		} catch (ReflectiveOperationException e) {
			throw new RepositoryException("Cannot create entry " + name + ": " + e, e);
		}
	}

	public void write(IOObject object, OutputStream out) throws IOException {
		MAPPER.writeValue(out, object);
	}

	/** Reads an object of this handler's class; the class must be registered with the resolver. */
	public IOObject read(InputStream in) throws IOException, RepositoryException {
		Class<? extends JsonStorableIOObject> resolved = JsonStorableIOObjectResolver.INSTANCE.resolve(getIOOClass().getName());
		if (resolved == null) {
			throw new RepositoryException("No resolver registered for " + getIOOClass().getName());
		}
		return MAPPER.readValue(in, resolved);
	}
}
