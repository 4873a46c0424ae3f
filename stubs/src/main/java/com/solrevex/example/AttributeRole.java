// Stand-in for the SolreVex Studio core: an attribute in an example set, regular or with a special role name.
package com.solrevex.example;

import java.io.Serializable;
import java.util.Objects;

public class AttributeRole implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Attribute attribute;

	private String specialName;

	public AttributeRole(Attribute attribute) {
		this.attribute = attribute;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
	}

	public boolean isSpecial() {
		return specialName != null;
	}

	public String getSpecialName() {
		return specialName;
	}

	public void setSpecial(String specialName) {
		this.specialName = specialName;
	}

	public void changeToRegular() {
		this.specialName = null;
	}

	/** A role with a cloned attribute (sharing its mapping). */
	@Override
	public AttributeRole clone() {
		AttributeRole copy = new AttributeRole(attribute.clone());
		copy.specialName = specialName;
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AttributeRole)) {
			return false;
		}
		AttributeRole other = (AttributeRole) o;
		return Objects.equals(specialName, other.specialName) && Objects.equals(attribute, other.attribute);
	}

	@Override
	public int hashCode() {
		return Objects.hash(specialName, attribute);
	}

	@Override
	public String toString() {
		return (isSpecial() ? "<" + specialName + ">" : "") + attribute.getName();
	}
}
