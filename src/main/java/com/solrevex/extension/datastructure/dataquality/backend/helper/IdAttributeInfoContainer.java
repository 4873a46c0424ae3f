/*
 * Immutable summary of how an example set identifies its rows: whether some attribute holds the ID
 * role and what it is called, whether an attribute is literally named id, and a helper attribute
 * name obtained from DataQualityHelper. One constructor derives all of this from an example set,
 * and the other takes the values directly.
 */
package com.solrevex.extension.datastructure.dataquality.backend.helper;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.dataquality.DataQualityHelper;

public class IdAttributeInfoContainer {

    private final boolean attWithIDRole;
    private final String attNameWithIDRole;
    private final boolean attWithIDName;
    private final String helperAttName;

    public IdAttributeInfoContainer(ExampleSet input) {
        Attributes attributes = input.getAttributes();
        // When no attribute has the ID role, the stored name is null as well, so check the flag
        // before using the name.
        Attribute idRoleAttribute = attributes.getId();
        if (idRoleAttribute != null) {
            attWithIDRole = true;
            attNameWithIDRole = idRoleAttribute.getName();
        } else {
            attWithIDRole = false;
            attNameWithIDRole = null;
        }
        attWithIDName = attributes.get("id") != null;
        // Only a name is worked out here; no attribute is added to the example set.
        helperAttName = DataQualityHelper.getHelperAttName(attributes, "helperExampleIndex");
    }

    public IdAttributeInfoContainer(boolean attWithIDRole, String attNameWithIDRole, boolean attWithIDName, String helperAttName) {
        this.attWithIDRole = attWithIDRole;
        this.attNameWithIDRole = attNameWithIDRole;
        this.attWithIDName = attWithIDName;
        this.helperAttName = helperAttName;
    }

    public boolean isAttWithIDRole() {
        return attWithIDRole;
    }

    public String getAttNameWithIDRole() {
        return attNameWithIDRole;
    }

    public boolean isAttWithIDName() {
        return attWithIDName;
    }

    public String getHelperAttName() {
        return helperAttName;
    }
}
