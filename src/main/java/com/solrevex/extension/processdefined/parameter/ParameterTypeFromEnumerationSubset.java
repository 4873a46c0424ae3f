/*
 * Provides an attribute subset parameter type whose candidate attributes are fixed, built from a
 * serialized enumeration string instead of being read from a port. The constructor turns that
 * string into table metadata through enumerationToMetadata and wraps it in a static provider,
 * keeping the raw string for getEnumerationParameterValue. The operator's dynamic provider uses
 * the same static helper.
 */
package com.solrevex.extension.processdefined.parameter;

import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.StaticMetaDataProvider;

import org.w3c.dom.Element;

public class ParameterTypeFromEnumerationSubset extends ParameterTypeResolverAttributeSubset {

    private final String enumerationParameterValue;

    public ParameterTypeFromEnumerationSubset(String key, String description, String enumerationValue) {
        super(key, description, new StaticMetaDataProvider(enumerationToMetadata(enumerationValue)), true);
        this.enumerationParameterValue = enumerationValue;
    }

    public String getEnumerationParameterValue() {
        return this.enumerationParameterValue;
    }

    @Override
    protected void writeDefinitionToXML(Element typeElement) {
        throw new UnsupportedOperationException();
    }

    public static TableMetaData enumerationToMetadata(String enumerationValue) {
        TableMetaDataBuilder builder = new TableMetaDataBuilder(MDInteger.newUnknown());
        // Each entry of the decoded list is added to the builder by name, in list order.
        for (String entry : ParameterTypeEnumeration.transformString2List(enumerationValue)) {
            builder.add(entry, null, MDInteger.newUnknown());
        }
        return builder.build();
    }
}
