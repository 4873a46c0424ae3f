// Stand-in for the SolreVex Studio core: the registered key, name and class of an operator kind.
package com.solrevex.operator;

import java.lang.reflect.InvocationTargetException;

public class OperatorDescription implements Comparable<OperatorDescription> {

	private final String groupName;
	private final String key;
	private final String name;
	private final Class<? extends Operator> operatorClass;

	public OperatorDescription(String key, Class<? extends Operator> operatorClass) {
		this("", key, operatorClass);
	}

	public OperatorDescription(String groupName, String key, Class<? extends Operator> operatorClass) {
		this.groupName = groupName;
		this.key = key;
		this.operatorClass = operatorClass;
		String local = key.substring(key.indexOf(':') + 1);
		this.name = local.isEmpty() ? key : Character.toUpperCase(local.charAt(0)) + local.substring(1).replace('_', ' ');
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return groupName;
	}

	public Class<? extends Operator> getOperatorClass() {
		return operatorClass;
	}

	/** Makes a new operator of this kind through its (OperatorDescription) constructor. */
	public Operator createOperatorInstance() throws OperatorCreationException {
		try {
			return operatorClass.getConstructor(OperatorDescription.class).newInstance(this);
		} catch (InvocationTargetException e) {
			throw new OperatorCreationException("Cannot create operator " + key + ": " + e.getCause(), e.getCause());
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new OperatorCreationException("Cannot create operator " + key + ": " + e, e);
		} catch (LinkageError e) {
			// the class cannot be initialized (its static block fails, e.g. a refused check)
			throw new OperatorCreationException("Cannot create operator " + key + ": " + (e.getCause() != null ? e.getCause() : e), e);
		}
	}

	@Override
	public int compareTo(OperatorDescription o) {
		return key.compareTo(o.key);
	}

	@Override
	public String toString() {
		return key;
	}
}
