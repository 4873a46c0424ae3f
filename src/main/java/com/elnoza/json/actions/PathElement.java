/*
 * Represents one step of a location in the JSON tree: either one of three shared markers for
 * array, object and value, or a named field. Markers are told apart from names by reference
 * identity, so readResolve swaps deserialized copies back to the shared constants, while equality
 * and hashing go by the stored string. The static toString renders a whole path for the actions'
 * descriptions, and compareTo sorts markers before names.
 */
package com.elnoza.json.actions;

import java.io.Serializable;

/**
 * This class is used to identify an attribute in the JSON tree. It is a {@link Comparable} so that
 * structure elements are ordered before named elements.
 */
public class PathElement implements Serializable, Comparable {

    private static final long serialVersionUID = 9052030372853645363L;

    public static final PathElement ARRAY_ELEMENT = new PathElement("[");

    public static final PathElement OBJECT_ELEMENT = new PathElement("{");

    public static final PathElement VALUE_ELEMENT = new PathElement("#");

    private String element;

    public PathElement(String element) {
        this.element = element;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((element == null) ? 0 : element.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PathElement other = (PathElement) obj;
        if (element == null) {
            if (other.element != null)
                return false;
        } else if (!element.equals(other.element))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return element;
    }

    /**
     * Without this, a deserialized marker would be a separate object and isStructure would treat
     * it as a name.
     */
    private Object readResolve() {
        if (ARRAY_ELEMENT != null && ARRAY_ELEMENT.equals(this)) {
            return ARRAY_ELEMENT;
        }
        if (OBJECT_ELEMENT != null && OBJECT_ELEMENT.equals(this)) {
            return OBJECT_ELEMENT;
        }
        if (VALUE_ELEMENT != null && VALUE_ELEMENT.equals(this)) {
            return VALUE_ELEMENT;
        }
        return this;
    }

    /**
     * Markers are followed by a space and names by a colon. For example, the path object marker,
     * "name", value marker renders as "{ name:# ".
     */
    public static String toString(PathElement[] path) {
        StringBuilder builder = new StringBuilder();
        for (PathElement element : path) {
            if (element.isStructure()) {
                builder.append(element.toString());
                builder.append(" ");
            } else {
                builder.append(element.toString());
                builder.append(":");
            }
        }

        return builder.toString();
    }

    /**
     * Compares references, so a new PathElement("[") built through the constructor is not a
     * structure.
     */
    public boolean isStructure() {
        return (this == ARRAY_ELEMENT || this == OBJECT_ELEMENT || this == VALUE_ELEMENT);
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof PathElement) {
            PathElement other = (PathElement) o;
            if (isStructure()) {
                if (!other.isStructure()) {
                    return -1;
                }
                // Markers are ordered by their strings, so "#" sorts before "[", which sorts
                // before "{".
                return element.compareTo(other.element);
            } else {
                if (other.isStructure()) {
                    return 1;
                }
                return element.compareTo(other.element);
            }
        } else {
            return -1;
        }
    }

}
