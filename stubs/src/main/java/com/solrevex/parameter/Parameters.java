// Stand-in for the SolreVex Studio core: parameter values kept as strings, read through their types.
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class Parameters {

	private final Map<String, String> values = new LinkedHashMap<>();
	private final Map<String, ParameterType> types = new LinkedHashMap<>();
	private final List<Consumer<String>> observers = new ArrayList<>();

	public Parameters() {}

	public Parameters(List<ParameterType> parameterTypes) {
		for (ParameterType type : parameterTypes) {
			types.put(type.getKey(), type);
		}
	}

	public Collection<ParameterType> getParameterTypes() {
		return types.values();
	}

	public ParameterType getParameterType(String key) {
		return types.get(key);
	}

	/** The keys of the defined types; removing a key from this set removes its type (its value stays). */
	public Set<String> getKeys() {
		return new java.util.AbstractSet<String>() {

			@Override
			public java.util.Iterator<String> iterator() {
				java.util.Iterator<String> keys = new ArrayList<>(types.keySet()).iterator();
				return new java.util.Iterator<String>() {

					private String last;

					@Override
					public boolean hasNext() {
						return keys.hasNext();
					}

					@Override
					public String next() {
						return last = keys.next();
					}

					@Override
					public void remove() {
						types.remove(last);
					}
				};
			}

			@Override
			public int size() {
				return types.size();
			}
		};
	}

	public void addParameterType(ParameterType type) {
		types.put(type.getKey(), type);
	}

	/** Keys of the defined types and of any value set. */
	public Set<String> keySet() {
		Set<String> keys = new java.util.LinkedHashSet<>(types.keySet());
		keys.addAll(values.keySet());
		return keys;
	}

	public boolean isEmpty() {
		return types.isEmpty() && values.isEmpty();
	}

	public void setParameter(String key, String value) {
		ParameterType type = types.get(key);
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, type == null ? value : type.transformNewValue(value));
		}
		for (Consumer<String> observer : observers) {
			observer.accept(key);
		}
	}

	/** The value set, else the type's default, else null (for unknown keys too). */
	public String getParameterOrNull(String key) {
		String value = values.get(key);
		if (value == null) {
			ParameterType type = types.get(key);
			if (type != null) {
				value = type.getDefaultValueAsString();
			}
		}
		return value;
	}

	/** The value set, else the default; an unset parameter without default that is required throws. */
	public String getParameter(String key) throws UndefinedParameterError {
		String value = getParameterOrNull(key);
		if (value == null) {
			ParameterType type = types.get(key);
			if (type != null && type.isMandatory() && type.isDependencyConditionFulfilled()) {
				throw new UndefinedParameterError(key);
			}
		}
		return value;
	}

	public String getParameterAsSpecified(String key) {
		return values.get(key);
	}

	public boolean isSet(String key) {
		return values.containsKey(key);
	}

	public boolean isSpecified(String key) {
		return values.containsKey(key);
	}

	public void addObserver(Consumer<String> observer, boolean onEDT) {
		observers.add(observer);
	}

	/** An observer told of the key of each changed parameter, with these parameters as the observable. */
	public void addObserver(com.solrevex.tools.Observer<String> observer, boolean onEDT) {
		observers.add(key -> observer.update(null, key));
	}

	public void addObserverAsFirst(Consumer<String> observer, boolean onEDT) {
		observers.add(0, observer);
	}

	public Map<String, String> getValues() {
		return values;
	}
}
