package com.solrevex.extension.datastructure.data_requirement.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.statistics.AbstractStatistics;
import com.solrevex.extension.datastructure.data_requirement.statistics.Statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * This is the abstract builder of a data schema. The following steps are required to build the data schema for a data set:
 * <ul>
 * <li> Choose one of the concrete builders. </li>
 * <li> Initialize the builder with the data set. After this step, the builder contains for every attribute an instace of
 * {@link AttributePropertiesImpl} holding the name, role, data type and statistics of the attribute. </li>
 * <li> Add or remove attributes with their attribute property instances. </li>
 * <li> Modify the existing attribute property instances, for example by changing the data type of an attribute. </li>
 * <li> Optionally, change and add an attribute to the data set. For example, add an attribute that is the sum of two attributes. </li>
 * <li> Optionally, add to the single attribute properties instances the data type to be expected. </li>
 * <li> Build the data schema. </li>
 * </ul>
 *
 * @param <D> Subclass of data that refers to a data set.
 * @param <A> Subclass of data that refers to a single attribute in a data set.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.PROPERTY, property = "rm_object_type")
@JsonTypeIdResolver(JsonDataSchemaBuilderResolver.class)
public abstract class DataSchemaBuilder<D, A> implements Serializable {


    /**
     * Constant for a not found attribute properties instance in the attributes map.
     */
    public static final String CANNOT_FIND_ATT_DESCRIPTOR = "Cannot find attribute properties with name: ";

    /**
     * The Data Set name to be used if not specified in the method {@link #name(String)}.
     */
    public static final String DEFAULT_DATA_SET_NAME = "DataSchema %d attributes";

    /**
     * The Data Set description to be used if not specified in the method {@link #dataSetDescription(String)}.
     */
    public static final String DEFAULT_DESCRIPTION = "DataSchema for %d attributes";

    /**
     * The attribute descriptor to be used if not specified in the methods {@link #dataSetDescription(String, String)}.
     */
    public static final String DEFAULT_ATT_DESCRIPTION = "AttributeProperty for attribute %s";

    /**
     * Changing this value makes previously serialized builders unreadable through Java
     * serialization.
     */
    private static final long serialVersionUID = -5341594521805544283L;

    /**
     * The name of the data set.
     */
    protected String name;

    /**
     * The description of the data set.
     */
    protected String description;

    /**
     * The minimum number of examples of the data set.
     */
    protected Integer minimumNumberOfExamples;

    /**
     * Map whose keys are attributes names and whose values are the corresponding {@link AttributePropertiesImpl} instances.
     */
    protected LinkedHashMap<String, AttributePropertiesImpl> attributesMap;

    /**
     * Constructor without arguments.
     */
    protected DataSchemaBuilder() {
        this.name = null;
        this.description = null;
        this.minimumNumberOfExamples = null;
    }

    /**
     * Constructor used only for cloning.
     */
    protected DataSchemaBuilder(DataSchemaBuilder<?, ?> clone) {
        // Scalar fields are copied as they are, so a null name or description stays null and
        // build() fills in the defaults for the clone on its own.
        this.name = clone.name;
        this.description = clone.description;
        this.minimumNumberOfExamples = clone.minimumNumberOfExamples;
        // The map and its AttributePropertiesImpl values are new, so a setter called through the
        // clone, such as optional(name, true), leaves the original builder's entry unchanged.
        this.attributesMap = new LinkedHashMap<>();
        clone.attributesMap.forEach((key, value) -> this.attributesMap.put(key, new AttributePropertiesImpl(value)));
    }

    /**
     * Convenience constructor for the components that don't control the conversion to attributes properties instances.
     * Derived constructors of this builder will need to have access to the concrete Data Set before it can been
     * correctly and completely initialized. I.e., in this implementation, the Data Set is initialized as soon as it is
     * passed to the constructor.
     *
     * @param parent Subtype of data that refers to a single data set.
     */
    public DataSchemaBuilder(D parent) {
        name = null;
        description = null;
        minimumNumberOfExamples = null;
        // This runs inside the base constructor, before any subclass field is assigned.
        // Implementations of the abstract getters and of
        // prepareDataSetForRetrievingAttributeProperties must not depend on subclass fields.
        attributesMap = addAllAttributes(parent);
    }

    /**
     * Sets the name of the data set.
     *
     * @param name String to set as name of the data set. Cannot be null.
     * @return The object {@link DataSchemaBuilder} (can be used for chained calls).
     */
    public DataSchemaBuilder<D, A> name(String name) {
        // No null check is made here. A null name is replaced by the default in build().
        this.name = name;
        return this;
    }

    /**
     * Sets the description of the data set.
     *
     * @param description String to be set as description. Can be null.
     * @return The object {@link DataSchemaBuilder} (can be used for chained calls).
     */
    public DataSchemaBuilder<D, A> dataSetDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Sets the minimum number of examples of the data set.
     *
     * @param minimumNumberOfExamples Integer representing the minimum number of examples of the data set. Can be null.
     * @return The object {@link DataSchemaBuilder} (can be used for chained calls).
     */
    public DataSchemaBuilder<D, A> minimumNumberOfExamples(Integer minimumNumberOfExamples) {
        this.minimumNumberOfExamples = minimumNumberOfExamples;
        return this;
    }

    /**
     * Method to add an attribute to the Data Set.
     *
     * @param attribute The {@link AttributeProperties} describing the attribute to add
     * @return The object {@link DataSchemaBuilder} (can be used for chained calls).
     * @throws IllegalArgumentException when other attributes (generated or not) can have the same name.
     */
    public DataSchemaBuilder<D, A> addAttribute(AttributePropertiesImpl attribute) {
        String name = attribute.getName();
        // A group is stored under its prefix, so this also rejects an attribute whose name equals
        // an existing group's prefix.
        if (attributesMap.containsKey(name)) {
            throw new IllegalArgumentException("Cannot add attribute properties with name: " + name + ". An " +
                    "attribute properties with this name is already in the map.");
        }
        attributesMap.put(name, attribute);
        return this;
    }

    /**
     * Method to remove an attribute to the Data Set.
     *
     * @param name Name of the attribute to remove from the Data Set.
     * @return The object {@link DataSchemaBuilder} (can be used for chained calls).
     * @throws IllegalArgumentException when the name of the attribute is not in the attributes map.
     */
    public DataSchemaBuilder<D, A> removeAttribute(String name) {
        if (!attributesMap.containsKey(name)) {
            throw new IllegalArgumentException(CANNOT_FIND_ATT_DESCRIPTOR + name);
        }
        attributesMap.remove(name);
        return this;
    }

    /**
     * Method to generate a new attribute with the values provided as input. This is different from adding or removing
     * attributes because those are methods designed to work on existing features of the input data set.
     * Creating attribute groups, on the other hand, corresponds to at least one of the following opoerations:
     * <ul>
     *     <li> Creating an aggregation feature that aggregates already existing features. </li>
     *     <li> Splitting an already existing feature into multiple parts. </li>
     *     <li> Specifing a "one of" condition among a group of features. </li>
     * </ul>
     *
     * @param attributes <code>Set</code> of the input attributes. Each attribute is of literal <code>A</code> type.
     * @param parent The Data Set that contains the <code>attributes</code> to be grouped.
     * @param prefix Prefix to use for the name of the attribute group generated.
     * @param description Description of the attribute group being generated.
     * @param removeFromCurrentMap Parameter signaling whether the features in the attribute group should be removed
     *            from the current attribute set. In the use cases mentioned above, this parameter should be always
     *            set to <code>true</code>.
     * @return The object {@link DataSchemaBuilder} (can be used for chained calls).
     */
    public DataSchemaBuilder<D, A> addAttributeGroup(Set<A> attributes, D parent, String prefix, String description,
                                                     boolean removeFromCurrentMap) {
        // Properties are built from the parent data set, not taken from the map. Changes already
        // made through this builder's setters do not carry into the group.
        String role = null;
        SchemaOntology.DataType type = null;
        List<Statistics> statisticsList = new ArrayList<>();
        List<String> attNames = new ArrayList<>();
        for (A attribute : attributes) {
            AttributePropertiesImpl prop = createAttributeProperties(attribute, parent);
            // The role and type come from the first attribute. If both are null there, the next
            // attribute supplies them. Only the role is checked for agreement, so members with
            // different data types still produce a group with the reference type.
            if (role == null && type == null) {
                role = prop.getRole();
                type = prop.getType();
            }
            // Objects.equals lets a null role match only another null role.
            if (!Objects.equals(role, prop.getRole())) {
                throw new IllegalArgumentException("The roles of all attributes in an attribute group needs to " +
                        "be the same. Reference role: " + (role != null ? role : "") + ". Conflicting role: " + prop.getRole() + " (for attribute: " + prop.getName() + ")");
            }
            statisticsList.add(prop.getStatistics());
            attNames.add(prop.getName());
        }
        // With an empty set, role and type stay null, the name list is empty and mergeStatistics
        // receives an empty list.
        AttributePropertiesImpl result = new AttributePropertiesImpl(prefix, description, role, type,
                AbstractStatistics.mergeStatistics(statisticsList));
        result.setExampleNamesInAttributeGroup(attNames);
        result.setIsAttributeGroup(true);

        // Members are removed before the group is put. A prefix equal to one of the member names
        // therefore leaves the group in the map rather than deleting it.
        if (removeFromCurrentMap) {
            // remove the attributes from the attributes map of the builder.
            for (String name : attNames) {
                // Names that are not in the map are skipped without error.
                attributesMap.remove(name);
            }
        }
        // Unlike addAttribute, this replaces an existing entry under the same key without error.
        // An existing key keeps its position in the map; a new key is appended at the end.
        attributesMap.put(prefix, result);
        return this;
    }

    /**
     * Sets the description of the attribute with name <code>name</code>.
     *
     * @param name String name of the target attributes properties instance in the attribute properties map.
     * @param description String to set as description of the targe attribute properties.
     * @return The object {@link DataSchemaBuilder} (can be used for chained calls).
     * @throws IllegalArgumentException when the name of the attribute is not in the attributes map.
     */
    public DataSchemaBuilder<D, A> dataSetDescription(String name, String description) {
        if (!attributesMap.containsKey(name)) {
            throw new IllegalArgumentException(CANNOT_FIND_ATT_DESCRIPTOR + name);
        }
        // This modifies the stored instance, which is shared with schemas already built.
        attributesMap.get(name).setDescription(description);
        return this;
    }

    /**
     * Sets the representation type of the values of the attribute with name <code>name</code>.
     *
     * @param name String name of the target attributes properties instance in the attribute properties map.
     * @param representationType the {@link SchemaOntology.RepresentationType}.
     * @return The object {@link DataSchemaBuilder} (can be used for chained calls).
     * @throws IllegalArgumentException when the name of the attribute is not in the attributes map.
     */
    public DataSchemaBuilder<D, A> representationType(String name, SchemaOntology.RepresentationType representationType) {
        if (!attributesMap.containsKey(name)) {
            throw new IllegalArgumentException(CANNOT_FIND_ATT_DESCRIPTOR + name);
        }
        attributesMap.get(name).setRepresentationType(representationType);
        return this;
    }

    /**
     * Sets the optionality of the attribute with name <code>name</code>.
     * @param optional boolean setting the optionality of the attribute.
     * @return The object {@link DataSchemaBuilder} (can be used for chained calls).
     * @throws IllegalArgumentException when the name of the attribute is not in the attributes map.
     */
    public DataSchemaBuilder<D, A> optional(String name, boolean optional) {
        if (!attributesMap.containsKey(name)) {
            throw new IllegalArgumentException(CANNOT_FIND_ATT_DESCRIPTOR + name);
        }
        attributesMap.get(name).setOptional(optional);
        return this;
    }

    /**
     * Sets the missings policy for the attribute with name <code>name</code>.
     *
     * @param name String name of the target attributes properties instance in the attribute properties map.
     * @param missingsPolicy the {@link SchemaOntology.MissingsPolicy} to be set.
     * @return The object {@link DataSchemaBuilder} (can be used for chained calls).
     * @throws IllegalArgumentException when the name of the attribute is not in the attributes map.
     */
    public DataSchemaBuilder<D, A> missingsPolicy(String name, SchemaOntology.MissingsPolicy missingsPolicy) {
        if (!attributesMap.containsKey(name)) {
            throw new IllegalArgumentException(CANNOT_FIND_ATT_DESCRIPTOR + name);
        }
        attributesMap.get(name).setMissingsPolicy(missingsPolicy);
        return this;
    }

    /**
     * Sets the replace method (to deal with missing values) for the attribute with name <code>name</code>.
     *
     * @param name String name of the target attributes properties instance in the attribute properties map.
     * @param replaceMethod the {@link SchemaOntology.ReplaceMethod} to set for the attribute.
     * @return The object {@link DataSchemaBuilder} (can be used for chained calls).
     * @throws IllegalArgumentException when the name of the attribute is not in the attributes map.
     */
    public DataSchemaBuilder<D, A> replaceMethod(String name, SchemaOntology.ReplaceMethod replaceMethod) {
        if (!attributesMap.containsKey(name)) {
            throw new IllegalArgumentException(CANNOT_FIND_ATT_DESCRIPTOR + name);
        }
        attributesMap.get(name).setReplaceMethod(replaceMethod);
        return this;
    }

    /**
     * Sets the policy for acceptance of data that should not have statistics for the attribute with name <code>name</code>.
     *
     * @param name String name of the target attributes properties instance in the attribute properties map.
     * @param statisticsAcceptancePolicy the {@link SchemaOntology.StatisticsAcceptancePolicy} to set for the attribute.
     * @return The object {@link DataSchemaBuilder} (can be used for chained calls).
     * @throws IllegalArgumentException when the name of the attribute is not in the attributes map.
     */
    public DataSchemaBuilder<D, A> statisticsAcceptancePolicy(String name, SchemaOntology.StatisticsAcceptancePolicy statisticsAcceptancePolicy) {
        if (!attributesMap.containsKey(name)) {
            throw new IllegalArgumentException(CANNOT_FIND_ATT_DESCRIPTOR + name);
        }
        attributesMap.get(name).setStatisticsAcceptancePolicy(statisticsAcceptancePolicy);
        return this;
    }

    /**
     * This method should provide from the multiple attributes of the Data Set only the list of single attributes. This
     * method must be implemented in the derived classes as it is known only there which is the proper way to deal
     * with the type <code>D</code> and <code>A</code>.
     *
     * @param parent Subclass <code>D</code> of data that refers to the target data set.
     * @return The list of attributes, each of which is of type <code>A</code>.
     */
    protected abstract List<A> getListOfAttributes(D parent);

    /**
     * This method should provide the name (<code>String</code>) of a single attribute. This method must be
     * implemented in the derived classes as it is known only there which is the proper way to deal
     * with the type <code>D</code> and <code>A</code>.
     *
     * @param attribute Subclass <code>A</code> of data that refers to the target attribute which name
     *                  should be returned.
     * @return The name of the specied attribute.
     */
    protected abstract String getNameFromAtt(A attribute);

    /**
     * This method should provide the role (<code>String</code>) of a single attribute. This method must be
     * implemented in the derived classes as it is known only there which is the proper way to deal
     * with the type <code>D</code> and <code>A</code>.
     *
     * @param attribute Subclass <code>A</code> of data that refers to the target attribute which role
     *                  should be returned.
     * @return The role of the specied attribute.
     */
    protected abstract String getRoleFromAtt(A attribute);

    /**
     * This method should provide the data type (from the standard <code>DataType</code>) of a single attribute.
     * This method must be implemented in the derived classes as it is known only there which is the proper way to deal
     * with the type <code>D</code> and <code>A</code>.
     *
     * @param attribute Subclass <code>A</code> of data that refers to the target attribute which data type
     *                  should be returned.
     * @return The data type of the specified attribute.
     */
    protected abstract SchemaOntology.DataType getDataTypeFormAtt(A attribute);

    /**
     * This method should provide <code>{@link Statistics}</code> about a single attribute. This method must be
     * implemented in the derived classes as it is known only there which is the proper way to deal
     * with the type <code>D</code> and <code>A</code>.
     *
     * @param attribute Subclass <code>A</code> of data that refers to the target attribute whose statistics
     *                  object should be created.
     * @param parent Subclass <code>D</code> of data that refers to the corresponding data set.
     * @return The {@link Statistics} about the specified attribute.
     */
    protected abstract Statistics getStatisticsFromAttribute(A attribute, D parent);

    /**
     * Method that populates the attributes properties map with all the attributes of the provided
     * Data Set.
     *
     * @param parent The Data Set whose attributes are to be added to the map of attribute properties.
     * @return An instance of the <code>LinkedHashMap<String, AttributePropertiesImpl></code> that contains
     * all the attributes of the Data Set passes as input.
     */
    private LinkedHashMap<String, AttributePropertiesImpl> addAllAttributes(D parent) {
        // The hook runs before any attribute is read, so subclasses can prepare the data set here.
        prepareDataSetForRetrievingAttributeProperties(parent);
        LinkedHashMap<String, AttributePropertiesImpl> result = new LinkedHashMap<>();
        List<A> attributes = getListOfAttributes(parent);
        for (A attribute : attributes) {
            // createAttributeProperties already fills the statistics; the next line assigns them
            // again.
            AttributePropertiesImpl prop = createAttributeProperties(attribute, parent);
            // pass attribute to extract the statistics.
            prop.setStatistics(getStatisticsFromAttribute(attribute, parent));
            // If two attributes share a name, the later one replaces the earlier, and the entry
            // keeps the first one's position.
            result.put(prop.getName(), prop);
        }
        return result;
    }

    /**
     * This method is called before processing the attributes of the Data Set in the constructor. It can be useful
     * for any Data schema that also takes care of interpreting the data while building the data schema's attributes.
     *
     * @param parent The Data Set whose attributes will be added to the attributes properties map.
     */
    protected void prepareDataSetForRetrievingAttributeProperties(D parent) { }

    /**
     * Method to initialize the attribute properties.
     *
     * @param attribute Subclass of data pointing to the single attribute.
     * @param parent The data set to which the attribute belongs.
     * @return The attribute properties created for the attribute.
     */
    private AttributePropertiesImpl createAttributeProperties(A attribute, D parent) {
        String attName = getNameFromAtt(attribute);
        // For an attribute named "age" the description is "AttributeProperty for attribute age".
        String description = getDefaultAttDescription(attName);
        String role = getRoleFromAtt(attribute);
        SchemaOntology.DataType dataType = getDataTypeFormAtt(attribute);
        Statistics statistics = getStatisticsFromAttribute(attribute, parent);
        return new AttributePropertiesImpl(attName, description, role, dataType, statistics);
    }

    /**
     * Default name for a Data Set given the number of attributes of the Data Set.
     *
     * @param attributesSize Number of attributes of the target data set.
     * @return The name to use as default one.
     */
    private String getDefaultDataSetName(int attributesSize) {
        return String.format(DEFAULT_DATA_SET_NAME, attributesSize);
    }

    /**
     * Default description for a Data Set given the number of attributes of the Data Set.
     *
     * @param attributesSize Number of attributes of the target data set.
     * @return The description to use as default one.
     */
    private String getDefaultDataSetDescription(int attributesSize) {
        return String.format(DEFAULT_DESCRIPTION, attributesSize);
    }

    /**
     * Default description for an attribute given the name of the attribute.
     *
     * @param attName Name of the target attribute.
     * @return The description to use as default one.
     */
    private String getDefaultAttDescription(String attName) {
        return String.format(DEFAULT_ATT_DESCRIPTION, attName);
    }

    /**
     * Method to get a clone of the data schema builder. This method is required if someone needs to build two data
     * schemas from the same starting point with some differences.
     *
     * @return The cloned <code>DataSchemaBuilder</code>.
     */
    @JsonIgnore
    public abstract DataSchemaBuilder<D, A> getClone();

    /**
     * Builds the {@link DataSchema} whose name is <code>name</code>.
     *
     * @return The created {@link DataSchema}.
     */
    public DataSchema build() {
        // The default is computed on each build and not stored in the field, so it always
        // reflects the current number of attributes.
        String schemaName = name != null ? name : getDefaultDataSetName(attributesMap.size());
        String schemaDescription = description != null ? description : getDefaultDataSetDescription(attributesMap.size());
        DataSchemaImpl dataSchema = new DataSchemaImpl(schemaName, schemaDescription, minimumNumberOfExamples);
        // The list is new, but its elements are the builder's own instances. Later setter calls on
        // this builder change the attribute properties of schemas already built.
        dataSchema.setAttributes(new ArrayList<>(attributesMap.values()));
        return dataSchema;
    }
}
