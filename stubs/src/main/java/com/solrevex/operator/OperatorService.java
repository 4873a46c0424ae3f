// Stand-in for the SolreVex Studio core: the registry of operator kinds, and the factory of operators.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OperatorService {

	private static final Map<String, OperatorDescription> DESCRIPTIONS = Collections.synchronizedMap(new LinkedHashMap<>());

	private OperatorService() {}

	public static void registerOperator(OperatorDescription description) {
		DESCRIPTIONS.put(description.getKey(), description);
	}

	/** Registers the operator kind; its documentation comes with its description here. */
	public static void registerOperator(OperatorDescription description,
			com.solrevex.tools.documentation.OperatorDocBundle bundle) {
		registerOperator(description);
	}

	private static final List<Class<? extends IOObject>> IO_OBJECT_CLASSES = List.of(IOObject.class,
			com.solrevex.example.ExampleSet.class, com.solrevex.adaption.belt.IOTable.class, Model.class,
			com.solrevex.operator.nio.file.FileObject.class, com.solrevex.connection.ConnectionInformationContainerIOObject.class);

	/** The object class of the name (its simple name, or its class name), or null. */
	public static Class<? extends IOObject> getIOObjectClass(String name) {
		for (Class<? extends IOObject> c : IO_OBJECT_CLASSES) {
			if (c.getSimpleName().equals(name) || c.getName().equals(name)) {
				return c;
			}
		}
		try {
			Class<?> c = Class.forName(name, false, OperatorService.class.getClassLoader());
			return IOObject.class.isAssignableFrom(c) ? c.asSubclass(IOObject.class) : null;
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/** The names of the object classes known by name. */
	public static Set<String> getIOObjectsNames() {
		Set<String> names = new java.util.TreeSet<>();
		IO_OBJECT_CLASSES.forEach(c -> names.add(c.getSimpleName()));
		return names;
	}

	public static void unregisterOperator(OperatorDescription description) {
		DESCRIPTIONS.remove(description.getKey());
	}

	public static OperatorDescription getOperatorDescription(String key) {
		return DESCRIPTIONS.get(key);
	}

	/** All descriptions registered for an operator class. */
	public static OperatorDescription[] getOperatorDescriptions(Class<?> clazz) {
		List<OperatorDescription> result = new ArrayList<>();
		synchronized (DESCRIPTIONS) {
			for (OperatorDescription d : DESCRIPTIONS.values()) {
				if (d.getOperatorClass() == clazz) {
					result.add(d);
				}
			}
		}
		return result.toArray(new OperatorDescription[0]);
	}

	public static Set<String> getOperatorKeys() {
		synchronized (DESCRIPTIONS) {
			return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(DESCRIPTIONS.keySet()));
		}
	}

	public static Collection<OperatorDescription> getOperatorDescriptions() {
		synchronized (DESCRIPTIONS) {
			return new ArrayList<>(DESCRIPTIONS.values());
		}
	}

	public static Operator createOperator(String key) throws OperatorCreationException {
		OperatorDescription description = DESCRIPTIONS.get(key);
		if (description == null) {
			throw new OperatorCreationException("No operator registered for key " + key);
		}
		return description.createOperatorInstance();
	}

	public static Operator createOperator(OperatorDescription description) throws OperatorCreationException {
		return description.createOperatorInstance();
	}

	/** Creates an operator of a class: through its registered description, else a description made for it. */
	public static <T extends Operator> T createOperator(Class<T> clazz) throws OperatorCreationException {
		OperatorDescription[] descriptions = getOperatorDescriptions(clazz);
		OperatorDescription description = descriptions.length > 0 ? descriptions[0]
				: new OperatorDescription(clazz.getSimpleName().toLowerCase(), clazz);
		return clazz.cast(description.createOperatorInstance());
	}
}
