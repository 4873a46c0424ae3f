// Stand-in for the SolreVex Studio core: the registered key, name and class of an operator kind.
package com.solrevex.operator;

import java.lang.reflect.InvocationTargetException;

public class OperatorDescription implements Comparable<OperatorDescription> {

	private final String groupName;
	private final String key;
	private final String name;
	private final Class<? extends Operator> operatorClass;
	private final String iconName;
	private final com.solrevex.tools.plugin.Plugin provider;
	private final com.solrevex.tools.documentation.OperatorDocBundle docBundle;

	public OperatorDescription(String key, Class<? extends Operator> operatorClass) {
		this("", key, operatorClass);
	}

	public OperatorDescription(String groupName, String key, Class<? extends Operator> operatorClass) {
		this(groupName, key, operatorClass, null, null, null, null);
	}

	/**
	 * An operator kind that an extension provides: its key is the extension's prefix, a colon and the given key; its
	 * name is the documentation's where the bundle has one.
	 */
	public OperatorDescription(String groupName, String key, Class<? extends Operator> operatorClass,
			ClassLoader classLoader, String iconName, com.solrevex.tools.plugin.Plugin provider,
			com.solrevex.tools.documentation.OperatorDocBundle docBundle) {
		this.groupName = groupName;
		this.key = provider == null ? key : provider.getPrefix() + ":" + key;
		this.operatorClass = operatorClass;
		this.iconName = iconName;
		this.provider = provider;
		this.docBundle = docBundle;
		com.solrevex.tools.documentation.OperatorDocumentation documentation = docBundle == null ? null
				: docBundle.getOperatorDocumentation(key);
		String local = key.substring(key.indexOf(':') + 1);
		this.name = documentation != null && documentation.getName() != null ? documentation.getName()
				: local.isEmpty() ? key : Character.toUpperCase(local.charAt(0)) + local.substring(1).replace('_', ' ');
	}

	/** The extension that provides the operator (null for the studio's own). */
	public com.solrevex.tools.plugin.Plugin getProvider() {
		return provider;
	}

	public String getProviderName() {
		return provider == null ? "Core" : provider.getName();
	}

	public String getIconName() {
		return iconName;
	}

	/** The operator's 16 pixel icon, or null where none is shipped. */
	public javax.swing.ImageIcon getSmallIcon() {
		return iconName == null ? null : com.solrevex.gui.tools.SwingTools.createIcon("16/" + iconName);
	}

	public com.solrevex.tools.documentation.OperatorDocBundle getOperatorDocBundle() {
		return docBundle;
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
			// a class whose static block refuses (a signature check) cannot be initialised; every later try tells the
			// first refusal's reason (the class itself only says it could not be initialised then)
			Throwable cause = REFUSALS.computeIfAbsent(operatorClass, c -> {
				Throwable root = e;
				while (root.getCause() != null) {
					root = root.getCause();
				}
				return root;
			});
			throw new OperatorCreationException("Cannot create operator " + key + ": " + cause, cause);
		}
	}

	private static final java.util.Map<Class<?>, Throwable> REFUSALS = new java.util.concurrent.ConcurrentHashMap<>();

	@Override
	public int compareTo(OperatorDescription o) {
		return key.compareTo(o.key);
	}

	@Override
	public String toString() {
		return key;
	}
}
