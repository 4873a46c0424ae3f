/*
 * Holds the repository subset configuration that is written to and read from JSON as a single
 * array of named entries. Each entry is either a fixed list of repository names with type "list",
 * or a stored expression with type "regexp". Each add call appends one entry and preserves
 * insertion order.
 */
package com.solrevex.extension.subset.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class StorageV2 {
    public static final String TYPE_LIST = "list";
    public static final String TYPE_DYNAMIC = "regexp";

    /**
     * Only one payload field is set per entry, chosen by type: reponames for list entries and
     * expression for regexp entries. The other field stays null.
     */
    public static class Configuration {
        String type;
        String name;
        String expression;
        List<String> reponames;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getExpression() {
            return expression;
        }

        public List<String> getReponames() {
            return reponames;
        }
    }

    /**
     * Stays null until the first add call, so getValues returns null for an empty storage object.
     */
    private Configuration[] values;

    public Configuration[] getValues() {
        return values;
    }

    public void addList(String name, ArrayList<String> value) {
        Configuration configuration = new Configuration();
        configuration.type = TYPE_LIST;
        configuration.name = name;
        // The list is copied, so later changes to the caller's list do not change the stored
        // entry.
        configuration.reponames = new ArrayList<>(value);
        // ArrayUtils.addAll copies the second array when values is null, so the first add works
        // without initialising values. Each add then allocates a new array one longer than before.
        values = (Configuration[]) ArrayUtils.addAll(values, new Configuration[] { configuration });
    }

    public void addDynamic(String name, String value) {
        Configuration configuration = new Configuration();
        configuration.type = TYPE_DYNAMIC;
        configuration.name = name;
        configuration.expression = value;
        values = (Configuration[]) ArrayUtils.addAll(values, new Configuration[] { configuration });
    }
}
