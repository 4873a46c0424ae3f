/*
 * Converts column descriptions into the flat name, role and type form read by the Cloud web
 * components. The source can be table metadata, a concrete table, or an enumeration string of
 * names. Each factory walks the labels in order and maps the platform role and type onto the local
 * RoleTypes and AttributeTypes enums through the two convert methods. Those methods match by
 * constant name and fall back to NONE or UNKNOWN. Nominal columns with a boolean dictionary are
 * reported as BINARY.
 */
package com.solrevex.extension.processdefined.cloud;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.operator.ports.metadata.table.ColumnInfo;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.parameter.ParameterTypeEnumeration;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for Cloud Web Components parameter communication.
 */
public class CloudAttribute {

    private String name;
    private RoleTypes role;
    private AttributeTypes type;

    /**
     * Create Cloud compatible attribute
     */
    public CloudAttribute(String name, RoleTypes role, AttributeTypes type) {
        this.name = name;
        this.role = role;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RoleTypes getRole() {
        return role;
    }

    public void setRole(RoleTypes role) {
        this.role = role;
    }

    public AttributeTypes getType() {
        return type;
    }

    public void setType(AttributeTypes type) {
        this.type = type;
    }

    /**
     * Creates a list of {@link CloudAttribute} from the given {@link TableMetaData}
     */
    public static List<CloudAttribute> fromTableMD(TableMetaData tableMetaData) {
        List<CloudAttribute> attributes = new ArrayList<>();
        for (String label : tableMetaData.labels()) {
            Column.TypeId type = null;
            ColumnInfo column = tableMetaData.column(label);
            // Metadata may not know a column's type; the type then stays null and becomes UNKNOWN,
            // and a missing column or dictionary counts as not boolean.
            if (column != null && column.getType().isPresent()) {
                type = column.getType().get().id();
            }
		    boolean isBoolean = column != null && column.getDictionary() != null
				    && column.getDictionary().isBoolean();
            ColumnRole role = tableMetaData.getFirstColumnMetaData(label, ColumnRole.class);
		    attributes.add(new CloudAttribute(label, convert(role),
				    convert(type, isBoolean)));
        }
        return attributes;
    }

    /**
     * Creates a list of {@link CloudAttribute} from the given {@link Table}
     */
    public static List<CloudAttribute> fromTable(Table table) {
        List<CloudAttribute> attributes = new ArrayList<>();
        for (String label : table.labels()) {
            Column.TypeId type = table.column(label).type().id();
            ColumnRole role = table.getFirstMetaData(label, ColumnRole.class);
		    // The dictionary is only consulted for nominal columns, so other column types are
		    // never marked boolean.
		    boolean isBoolean = table.column(label).type() == ColumnType.NOMINAL &&
				    table.column(label).getDictionary().isBoolean();
            attributes.add(new CloudAttribute(label, convert(role), convert(type, isBoolean)));
        }
        return attributes;
    }

    /**
     * Creates a list of {@link CloudAttribute} with the given names
     */
	public static List<CloudAttribute> fromEnumeration(String enumerationParameterValue) {
        List<CloudAttribute> attributes = new ArrayList<>();
		for (String entry : ParameterTypeEnumeration
				.transformString2List(enumerationParameterValue)) {
            // Entries carry only a name, so an enumeration of three values yields three
            // attributes, in the order transformString2List returns them, each with role NONE and
            // type UNKNOWN.
            attributes.add(new CloudAttribute(entry, RoleTypes.NONE, AttributeTypes.UNKNOWN));
        }
        return attributes;
    }

    // Co-op with Cloud
    private static AttributeTypes convert(Column.TypeId typeId, boolean isBoolean) {
        if (typeId == null) {
            return AttributeTypes.UNKNOWN;
        }
	    // This test must run before the name lookup: NOMINAL is itself an AttributeTypes constant,
	    // so a boolean nominal column would otherwise map to NOMINAL instead of BINARY.
	    if (typeId == Column.TypeId.NOMINAL && isBoolean) {
		    return AttributeTypes.BINARY;
        }
        try {
            // Mapping depends on identical constant names; a type id whose name has no counterpart
            // here lands in the catch and becomes UNKNOWN.
            return AttributeTypes.valueOf(typeId.name());
	    } catch (IllegalArgumentException e) {
            return AttributeTypes.UNKNOWN;
        }
    }

    // Co-op with Cloud
    private static RoleTypes convert(ColumnRole role) {
        // A column without a role becomes NONE, while a role whose name has no RoleTypes
        // counterpart becomes UNKNOWN, so the two cases stay distinct.
        if (role == null) {
            return RoleTypes.NONE;
        }
        try {
            return RoleTypes.valueOf(role.name());
	    } catch (IllegalArgumentException e) {
            return RoleTypes.UNKNOWN;
        }
    }

    /**
     * Possible column roles from Web API.
     */
    public enum RoleTypes {
        /**
         * Constant names must equal ColumnRole names to be reached through valueOf; renaming one
         * turns that role into UNKNOWN without any error.
         */
        ID,
        LABEL,
        NONE,
        CONFIDENCE,
        PREDICTION,
        CLUSTER,
        WEIGHT,
        BATCH,
        OUTLIER,
        COST,
        BASE_VALUE,
        ENCODING,
        INTERPRETATION,
        METADATA,
        SCORE,
        SOURCE,
        UNKNOWN
    }

    /**
     * Possible column types from Web API.
     */
    public enum AttributeTypes {
        /**
         * Constant names must equal Column.TypeId names to be reached through valueOf; type ids
         * with no match fall back to UNKNOWN.
         */
        NUMERIC,
        NOMINAL,
        DATE,
        CATEGORICAL,
        OBJECT,
        INTEGER_53_BIT,
        REAL,
        TIME,
        DATE_TIME,
        TEXT,
        TEXT_SET,
        TEXT_LIST,
        BINARY,
        UNKNOWN
    }
}
