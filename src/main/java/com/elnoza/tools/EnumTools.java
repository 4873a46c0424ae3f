package com.elnoza.tools;

/**
 * Helpers for offering enum constants as parameter categories.
 */
public final class EnumTools {

    private EnumTools() {
    }

    /**
     * @return the constants' names in lower case, in declaration order; {@code valueOf(name.toUpperCase())} maps
     *         them back
     */
    public static String[] transformEnumNamesToParameterList(Enum<?>[] values) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].name().toLowerCase();
        }
        return names;
    }
}
