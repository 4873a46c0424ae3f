// Stand-in for the SolreVex Studio core: the attributes of an example set with their roles; iterates the regular ones.
package com.solrevex.example;

import java.io.Serializable;
import java.util.Iterator;

public interface Attributes extends Iterable<Attribute>, Cloneable, Serializable {

	String LABEL_NAME = "label";
	String ID_NAME = "id";
	String PREDICTION_NAME = "prediction";
	String CLUSTER_NAME = "cluster";
	String WEIGHT_NAME = "weight";
	String CONFIDENCE_NAME = "confidence";
	String BATCH_NAME = "batch";
	String OUTLIER_NAME = "outlier";
	String COST_NAME = "cost";

	String[] KNOWN_ATTRIBUTE_TYPES = { "attribute", LABEL_NAME, ID_NAME, WEIGHT_NAME, CLUSTER_NAME, PREDICTION_NAME,
			OUTLIER_NAME, CONFIDENCE_NAME, BATCH_NAME, COST_NAME };

	/** Regular attributes. */
	@Override
	Iterator<Attribute> iterator();

	/** Regular and special attributes, regular first. */
	Iterator<Attribute> allAttributes();

	Iterator<AttributeRole> allAttributeRoles();

	Iterator<AttributeRole> regularAttributes();

	Iterator<AttributeRole> specialAttributes();

	int size();

	int specialSize();

	int allSize();

	/** Adds a role; the attribute's name must not be taken yet. */
	void add(AttributeRole role);

	void addRegular(Attribute attribute);

	/** Removes the attribute with this one's name. */
	boolean remove(Attribute attribute);

	boolean remove(AttributeRole role);

	void clearRegular();

	void clearSpecial();

	boolean contains(Attribute attribute);

	/** The attribute (regular or special) with this name, or null. */
	Attribute get(String name);

	Attribute get(String name, boolean caseSensitive);

	Attribute getRegular(String name);

	/** The attribute with this special role, or null. */
	Attribute getSpecial(String specialName);

	AttributeRole getRole(Attribute attribute);

	AttributeRole getRole(String name);

	AttributeRole findRoleByName(String name);

	AttributeRole findRoleBySpecialName(String specialName);

	/** Gives the attribute the special role (adding it if absent); a former holder of the role is removed. */
	void setSpecialAttribute(Attribute attribute, String specialName);

	Attribute getLabel();

	void setLabel(Attribute label);

	Attribute getPredictedLabel();

	void setPredictedLabel(Attribute predictedLabel);

	Attribute getId();

	void setId(Attribute id);

	Attribute getWeight();

	void setWeight(Attribute weight);

	Attribute getCluster();

	/** The attribute of role confidence_&lt;classValue&gt;, or null. */
	Attribute getConfidence(String classValue);

	Attributes clone();
}
