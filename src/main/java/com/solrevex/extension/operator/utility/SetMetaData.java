/*
 * Operator that passes its example set through unchanged at run time while rewriting the metadata
 * of the attributes listed in the attributes parameter. A transformer rule registered in the
 * constructor clones the incoming ExampleSetMetaData. For each list entry it calls addMetaData to
 * replace the attribute of that name with one of the configured value type and role, then delivers
 * the result on the output port. The remove_duplicate_roles flag decides whether another attribute
 * already holding a requested special role is dropped or set back to regular.
 */
package com.solrevex.extension.operator.utility;

import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Passes an example set through and overrides the meta data of the configured attributes.
 *
 */
public class SetMetaData extends Operator {

    /**
     * Each list entry maps an attribute name, the key, to a tuple string that encodes its value
     * type and role.
     */
    public static final String PARAMETER_CHANGE_ATTRIBUTES = "attributes";

    public final static String PARAMETER_ATTRIBUTE_NAME = "attribute_name";
    public final static String PARAMETER_ATTRIBUTE_TYPE = "attribute_type";
    public final static String PARAMETER_ATTRIBUTE_ROLE = "attribute_role";
    public final static String PARAMETER_TYPE_ROLE_TUPLE = "type_and_role";

    public final static String PARAMETER_REMOVE_DUPLICATE_ROLES = "remove_duplicate_roles";


    /**
     * Single input port. Its metadata drives the transformer rule, and its data is what doWork
     * forwards.
     */
    InputPort exaInput = getInputPorts().createPort("exa");

    OutputPort exaOutput = getOutputPorts().createPassThroughPort("exa");


    /**
     * Constructor for this operator
     *
     * @param description
     */
    public SetMetaData(OperatorDescription description) {
        super(description);

        getTransformer().addRule(() -> {
            ExampleSetMetaData emd = null;
            try {
                // The metadata is cloned so that edits for the output do not change the metadata
                // held by the input port.
                emd = exaInput.getMetaData(ExampleSetMetaData.class).clone();
                List<String[]> attributeConfiguration = getParameterList(PARAMETER_CHANGE_ATTRIBUTES);
                for (String[] pair : attributeConfiguration) {
                    String attributeName = pair[0];
                    // The tuple is split in the order its ParameterTypeTupel declares, value type
                    // first and role second. For example, type integer with role label gives
                    // settings {integer, label}.
                    String[] settings =  ParameterTypeTupel.transformString2Tupel(pair[1]);
                    String attributeType = settings[0];
                    String attributeRole = settings[1];
                    // Entries are applied in list order, so a later entry for the same name or
                    // role sees the changes made by earlier ones.
                    emd = addMetaData(emd,attributeName,attributeType,attributeRole);
                }

            } catch (IncompatibleMDClassException | UndefinedParameterError  e) {
                e.printStackTrace();
            }

            exaOutput.deliverMD(emd);
        });
    }

    /**
     * Changes emd in place and returns that same object. An existing attribute with the given name
     * is removed first, so the new one replaces it instead of being added alongside it.
     */
    private ExampleSetMetaData addMetaData(ExampleSetMetaData emd , String attributeName, String attributeType, String attributeRole)
    {
        if (emd.containsAttributeName(attributeName).equals(MetaDataInfo.YES))
        {
            emd.removeAttribute(emd.getAttributeByName(attributeName));
        }

        // Only special roles can clash, because many attributes may be regular. An attribute that
        // already holds the requested role is removed or made regular, so the role ends up on the
        // new attribute alone.
        if (!attributeRole.equals("regular") && (emd.containsSpecialAttribute(attributeRole).equals(MetaDataInfo.YES)))
        {
            if (getParameterAsBoolean(PARAMETER_REMOVE_DUPLICATE_ROLES)) {
                emd.removeAttribute(emd.getAttributeByRole(attributeRole));
            } else {
                emd.getAttributeByRole(attributeRole).setRegular();
            }
        }
        // mapName turns the chosen type name back into the Ontology value type constant.
        AttributeMetaData amd = new AttributeMetaData(attributeName, Ontology.ATTRIBUTE_VALUE_TYPE.mapName(attributeType));

        if (!attributeRole.equals("regular"))
        {
            amd.setRole(attributeRole);
        } else {
            amd.setRegular();
        }
        emd.addAttribute(amd);

        return emd;
    }


    /**
     * Delivers the input example set unchanged.
     */
    @Override
    public void doWork() throws UserError {
        // Only the metadata path applies the configured types and roles; the data object is
        // forwarded as it arrives.
        exaOutput.deliver(exaInput.getData(ExampleSet.class));
    }



    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Value types are offered from Ontology's names, with index 1 as the default. Roles are
        // regular followed by Attributes.KNOWN_ATTRIBUTE_TYPES, so index 0 defaults to regular.
        final ParameterType typeRolePair = new ParameterTypeTupel(
                PARAMETER_TYPE_ROLE_TUPLE,
                "type and role of your attribute",
                new ParameterType[]{
                        // the parameter types to add
                        new ParameterTypeCategory(
                                PARAMETER_ATTRIBUTE_TYPE,
                                "type of your attribute",
                                Ontology.ATTRIBUTE_VALUE_TYPE.getNames(),
                                1
                        ),
                        new ParameterTypeCategory(
                                PARAMETER_ATTRIBUTE_ROLE,
                                "role of your attribute",
                                (String[]) ArrayUtils.addAll(new String[]{"regular"}, Attributes.KNOWN_ATTRIBUTE_TYPES),
                                0
                        )
                });

        // The list key is the attribute name and its value is the type-and-role tuple, read back
        // as pair[0] and pair[1] in the transformer rule.
        types.add(new ParameterTypeList(
                PARAMETER_CHANGE_ATTRIBUTES,
                "This parameter defines additional attribute role combinations.",
                new ParameterTypeString(
                        PARAMETER_ATTRIBUTE_NAME,
                        "name of the attribute you want to add",
                        false
                ),// the key parameter type
                typeRolePair
        ));
        // Defaults to false, so a clashing attribute is set to regular rather than deleted.
        types.add(new ParameterTypeBoolean(
                PARAMETER_REMOVE_DUPLICATE_ROLES, "If set to true attributes with duplicate roles are deleted. The old ones are set to regular if set to false.", false));

        return types;
    }


}
