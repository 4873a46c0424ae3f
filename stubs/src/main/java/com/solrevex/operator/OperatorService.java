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
