// Stand-in for the SolreVex Studio core: the factory of operators under the name most parts use; it is com.solrevex.operator.OperatorService.
package com.solrevex.tools;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;

public final class OperatorService {

	private OperatorService() {
	}

	/** Rebuilds the operators' descriptions; the stand-in's descriptions do not change while it runs, so there is nothing to do. */
	public static void refreshOperatorDescriptions() {
		// nothing to rebuild
	}

	public static com.solrevex.operator.OperatorDescription[] getOperatorDescriptions(Class<?> clazz) {
		return com.solrevex.operator.OperatorService.getOperatorDescriptions(clazz);
	}

	/** The description of a key; a key without an extension prefix names a core operator (registered as core:key). */
	public static com.solrevex.operator.OperatorDescription getOperatorDescription(String key) {
		com.solrevex.operator.OperatorDescription description = com.solrevex.operator.OperatorService.getOperatorDescription(key);
		return description != null || key.contains(":") ? description
				: com.solrevex.operator.OperatorService.getOperatorDescription("core:" + key);
	}

	public static <T extends Operator> T createOperator(Class<T> clazz) throws OperatorCreationException {
		return com.solrevex.operator.OperatorService.createOperator(clazz);
	}

	public static Operator createOperator(com.solrevex.operator.OperatorDescription description)
			throws OperatorCreationException {
		return com.solrevex.operator.OperatorService.createOperator(description);
	}

	public static java.util.Set<String> getOperatorKeys() {
		return com.solrevex.operator.OperatorService.getOperatorKeys();
	}

	public static void unregisterOperator(com.solrevex.operator.OperatorDescription description) {
		com.solrevex.operator.OperatorService.unregisterOperator(description);
	}

	/** Registers the operator kind; its documentation comes with its description here. */
	public static void registerOperator(com.solrevex.operator.OperatorDescription description,
			com.solrevex.tools.documentation.OperatorDocBundle bundle) {
		com.solrevex.operator.OperatorService.registerOperator(description);
	}

	private static final java.util.List<Class<? extends IOObject>> IO_OBJECT_CLASSES = new java.util.concurrent.CopyOnWriteArrayList<>(java.util.List.of(IOObject.class,
			com.solrevex.example.ExampleSet.class, com.solrevex.adaption.belt.IOTable.class, com.solrevex.operator.Model.class,
			com.solrevex.operator.nio.file.FileObject.class, com.solrevex.connection.ConnectionInformationContainerIOObject.class));

	/** Makes the extension's object classes known by name. */
	public static void registerIOObjects(java.util.Collection<? extends Class<? extends IOObject>> ioObjectClasses) {
		IO_OBJECT_CLASSES.addAll(ioObjectClasses);
	}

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
	public static java.util.Set<String> getIOObjectsNames() {
		java.util.Set<String> names = new java.util.TreeSet<>();
		IO_OBJECT_CLASSES.forEach(c -> names.add(c.getSimpleName()));
		return names;
	}
}
