package com.solrevex.extension.datastructure.dataquality.backend.interfaces;

import com.solrevex.example.AttributeRole;

/** A check whose issue with an attribute is keyed by the attribute's name and the check's key. */
public abstract class AbstractAttributeQualityCheck implements AttributeQualityCheck {

	@Override
	public String createKey(AttributeRole attributeRole) {
		return attributeRole.getAttribute().getName() + "_" + getKey().toString().toLowerCase();
	}
}
