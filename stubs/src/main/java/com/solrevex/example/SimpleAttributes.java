// Stand-in for the SolreVex Studio core: the list-backed Attributes of an example set.
package com.solrevex.example;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;

public class SimpleAttributes implements Attributes {

	private static final long serialVersionUID = 1L;

	private ArrayList<AttributeRole> roles = new ArrayList<>();

	public SimpleAttributes() {}

	@Override
	public Iterator<Attribute> iterator() {
		return iterate(r -> !r.isSpecial(), AttributeRole::getAttribute);
	}

	@Override
	public Iterator<Attribute> allAttributes() {
		return iterate(null, AttributeRole::getAttribute);
	}

	@Override
	public Iterator<AttributeRole> allAttributeRoles() {
		return iterate(null, r -> r);
	}

	@Override
	public Iterator<AttributeRole> regularAttributes() {
		return iterate(r -> !r.isSpecial(), r -> r);
	}

	@Override
	public Iterator<AttributeRole> specialAttributes() {
		return iterate(AttributeRole::isSpecial, r -> r);
	}

	/** Iterates a snapshot (regular roles first, then special); remove() removes from these attributes. */
	private <T> Iterator<T> iterate(Predicate<AttributeRole> filter, Function<AttributeRole, T> map) {
		List<AttributeRole> snapshot = new ArrayList<>();
		for (AttributeRole role : roles) {
			if (!role.isSpecial() && (filter == null || filter.test(role))) {
				snapshot.add(role);
			}
		}
		for (AttributeRole role : roles) {
			if (role.isSpecial() && (filter == null || filter.test(role))) {
				snapshot.add(role);
			}
		}
		return new Iterator<T>() {

			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < snapshot.size();
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return map.apply(snapshot.get(next++));
			}

			@Override
			public void remove() {
				if (next == 0) {
					throw new IllegalStateException();
				}
				roles.remove(snapshot.get(next - 1));
			}
		};
	}

	@Override
	public int size() {
		return (int) roles.stream().filter(r -> !r.isSpecial()).count();
	}

	@Override
	public int specialSize() {
		return roles.size() - size();
	}

	@Override
	public int allSize() {
		return roles.size();
	}

	@Override
	public void add(AttributeRole role) {
		String name = role.getAttribute().getName();
		if (findRoleByName(name) != null) {
			throw new IllegalArgumentException("Duplicate attribute name: " + name);
		}
		if (role.isSpecial()) {
			AttributeRole former = findRoleBySpecialName(role.getSpecialName());
			if (former != null) {
				roles.remove(former);
			}
		}
		roles.add(role);
	}

	@Override
	public void addRegular(Attribute attribute) {
		add(new AttributeRole(attribute));
	}

	@Override
	public boolean remove(Attribute attribute) {
		AttributeRole role = attribute == null ? null : findRoleByName(attribute.getName());
		return role != null && roles.remove(role);
	}

	@Override
	public boolean remove(AttributeRole role) {
		return role != null && remove(role.getAttribute());
	}

	@Override
	public void clearRegular() {
		roles.removeIf(r -> !r.isSpecial());
	}

	@Override
	public void clearSpecial() {
		roles.removeIf(AttributeRole::isSpecial);
	}

	@Override
	public boolean contains(Attribute attribute) {
		return attribute != null && findRoleByName(attribute.getName()) != null;
	}

	@Override
	public Attribute get(String name) {
		return get(name, true);
	}

	@Override
	public Attribute get(String name, boolean caseSensitive) {
		for (AttributeRole role : roles) {
			String own = role.getAttribute().getName();
			if (caseSensitive ? own.equals(name) : own.equalsIgnoreCase(name)) {
				return role.getAttribute();
			}
		}
		return null;
	}

	@Override
	public Attribute getRegular(String name) {
		AttributeRole role = findRoleByName(name);
		return role == null || role.isSpecial() ? null : role.getAttribute();
	}

	@Override
	public Attribute getSpecial(String specialName) {
		AttributeRole role = findRoleBySpecialName(specialName);
		return role == null ? null : role.getAttribute();
	}

	@Override
	public AttributeRole getRole(Attribute attribute) {
		return attribute == null ? null : findRoleByName(attribute.getName());
	}

	@Override
	public AttributeRole getRole(String name) {
		return findRoleByName(name);
	}

	@Override
	public AttributeRole findRoleByName(String name) {
		for (AttributeRole role : roles) {
			if (role.getAttribute().getName().equals(name)) {
				return role;
			}
		}
		return null;
	}

	@Override
	public AttributeRole findRoleBySpecialName(String specialName) {
		for (AttributeRole role : roles) {
			if (role.isSpecial() && role.getSpecialName().equals(specialName)) {
				return role;
			}
		}
		return null;
	}

	@Override
	public void setSpecialAttribute(Attribute attribute, String specialName) {
		AttributeRole former = findRoleBySpecialName(specialName);
		if (former != null) {
			roles.remove(former);
		}
		if (attribute == null) {
			return;
		}
		AttributeRole role = findRoleByName(attribute.getName());
		if (role == null) {
			role = new AttributeRole(attribute);
			roles.add(role);
		}
		role.setSpecial(specialName);
	}

	@Override
	public Attribute getLabel() {
		return getSpecial(LABEL_NAME);
	}

	@Override
	public void setLabel(Attribute label) {
		setSpecialAttribute(label, LABEL_NAME);
	}

	@Override
	public Attribute getPredictedLabel() {
		return getSpecial(PREDICTION_NAME);
	}

	@Override
	public void setPredictedLabel(Attribute predictedLabel) {
		setSpecialAttribute(predictedLabel, PREDICTION_NAME);
	}

	@Override
	public Attribute getId() {
		return getSpecial(ID_NAME);
	}

	@Override
	public void setId(Attribute id) {
		setSpecialAttribute(id, ID_NAME);
	}

	@Override
	public Attribute getWeight() {
		return getSpecial(WEIGHT_NAME);
	}

	@Override
	public void setWeight(Attribute weight) {
		setSpecialAttribute(weight, WEIGHT_NAME);
	}

	@Override
	public Attribute getCluster() {
		return getSpecial(CLUSTER_NAME);
	}

	@Override
	public Attribute getConfidence(String classValue) {
		return getSpecial(CONFIDENCE_NAME + "_" + classValue);
	}

	/** Cloned roles and attributes (attributes share their mappings). */
	@Override
	public SimpleAttributes clone() {
		SimpleAttributes copy = new SimpleAttributes();
		for (AttributeRole role : roles) {
			copy.roles.add(role.clone());
		}
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SimpleAttributes)) {
			return false;
		}
		SimpleAttributes other = (SimpleAttributes) o;
		if (allSize() != other.allSize()) {
			return false;
		}
		for (AttributeRole role : roles) {
			AttributeRole match = other.findRoleByName(role.getAttribute().getName());
			if (match == null || match.isSpecial() != role.isSpecial()
					|| role.isSpecial() && !role.getSpecialName().equals(match.getSpecialName())
					|| match.getAttribute().getValueType() != role.getAttribute().getValueType()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (AttributeRole role : roles) {
			hash += role.getAttribute().getName().hashCode();
		}
		return hash;
	}

	@Override
	public String toString() {
		return roles.toString();
	}
}
