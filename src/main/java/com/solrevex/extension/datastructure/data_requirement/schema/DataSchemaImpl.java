package com.solrevex.extension.datastructure.data_requirement.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * An implementation of the {@link DataSchema} interface is required in order to serialize and deserialize
 * data schemas in the SolreVex process in a time efficient way. Moreover, to comply with the principles of the
 * builder pattern, there is no way for a {@link DataSchema} to modify its state once built. This means that the
 * fields <code>name</code>, <code>dataSetDescription</code>, and <code>minimumNumberOfExamples</code> are
 * set at time of construction and cannot be modify after the <code>DataSchema</code> object has been built.
 * <p></p>
 * If needed, the user will have to create a "clone" of the <code>DataSchemaBuilder</code> that was used to build the
 * starting <code>DataSchema</code> and build a new one from the builder clone.
 */
public class DataSchemaImpl implements DataSchema {

    private final String name;
    private final String description;
    private final Integer minimumNumberOfExamples;
    private List<AttributeProperties> attributes;

    /**
     * Constructor only for deserialization.
     */
    private DataSchemaImpl() {
        // Every field, including attributes, is left null on this path.
        this.name = null;
        this.description = null;
        this.minimumNumberOfExamples = null;
    }

    /**
     * Constructor.
     *
     * @param name String cannot be null.
     * @param description String cannot be null.
     * @param minimumNumberOfExamples Integer, 0 is used if null.
     */
    public DataSchemaImpl(String name, String description, Integer minimumNumberOfExamples) {
        this.name = name;
        this.description = description;
        // A null minimum becomes 0, so getMinimumNumberOfExamples returns a value for any schema
        // created through this constructor.
        if (minimumNumberOfExamples == null) {
            this.minimumNumberOfExamples = 0;
        } else {
            this.minimumNumberOfExamples = minimumNumberOfExamples;
        }
        this.attributes = new ArrayList<>();
    }

    /**
     * The given list is stored without copying, so the caller keeps a live reference to it.
     */
    protected void setAttributes(List<AttributeProperties> attributes) {
        this.attributes = attributes;
    }

    @Override
    @Nonnull
    public String getName() {
        return name;
    }

    @Override
    @Nonnull
    public String getDescription() {
        return description;
    }

    @Override
    @Nonnull
    public Integer getMinimumNumberOfExamples() {
        return minimumNumberOfExamples;
    }

    @Override
    @Nonnull
    public List<AttributeProperties> getAttributes() {
        return attributes;
    }

    @Override
    public AttributeProperties getAttribute(String name) {
        // This is a linear scan that returns the first attribute with an exactly equal name. It
        // returns null if none matches, or if name is null.
        AttributeProperties result = null;
        for (AttributeProperties current : getAttributes()) {
            if (current.getName().equals(name)) {
                result = current;
                break;
            }
        }
        return result;
    }

    @Override
    @JsonIgnore
    public DataSchema getClone() {
        DataSchemaImpl clone = new DataSchemaImpl(name, description, minimumNumberOfExamples);
        // The list is new, but the AttributeProperties elements are shared with this schema.
        clone.attributes = new ArrayList<>(attributes);
        return clone;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The attributes are left out of this text.
        builder.append("DataSchema{\n")
                .append("\t dataSetName = '").append(getName()).append("',\n")
                .append(" \t dataSetDescription = '").append(getDescription()).append("',\n")
                .append(" \t minimumNumberOfExamples = ").append(getMinimumNumberOfExamples())
                .append("\n}");
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataSchemaImpl other = (DataSchemaImpl) o;
        // Attributes are compared as lists, so the same attributes in a different order are not
        // equal.
        return Objects.equals(name, other.name) && Objects.equals(description, other.description) &&
                Objects.equals(minimumNumberOfExamples, other.minimumNumberOfExamples) && Objects.equals(attributes, other.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, minimumNumberOfExamples, attributes);
    }
}
