/*
 * Describes one adjustable model parameter that is either a boolean, an integer range or a
 * floating-point range, with the kind fixed by which constructor is called. Each constructor
 * stores the key, the display name and a type code, and fills only the fields for that kind.
 * Fields of the other kinds keep Java defaults, so callers should check getType before reading
 * values.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

public class ModelSetting {

    /**
     * Type codes returned by getType; each constructor sets exactly one of them.
     */
    public static final int SETTING_BOOLEAN = 0;
    public static final int SETTING_INTEGER = 1;
    public static final int SETTING_DOUBLE = 2;

    private String parameterKey;
    private String name;
    private int type;
    /**
     * Bounds and start values are stored as given; nothing checks that min, start and max are in
     * order.
     */
    private int minInt;
    private int maxInt;
    private int startValueInt;
    private boolean startValueBoolean;
    private double minDouble;
    private double maxDouble;
    private double startValueDouble;

    public ModelSetting(String parameterKey, String name, boolean startValueBoolean) {
        this.parameterKey = parameterKey;
        this.name = name;
        this.type = SETTING_BOOLEAN;
        this.startValueBoolean = startValueBoolean;
    }

    public ModelSetting(String parameterKey, String name, int minInt, int maxInt, int startValueInt) {
        this.parameterKey = parameterKey;
        this.name = name;
        this.type = SETTING_INTEGER;
        this.minInt = minInt;
        this.maxInt = maxInt;
        this.startValueInt = startValueInt;
    }

    /**
     * Argument types pick the constructor: 0, 10, 5 selects the integer one, while 0.0, 10.0, 5.0
     * selects this one.
     */
    public ModelSetting(String parameterKey, String name, double minDouble, double maxDouble, double startValueDouble) {
        this.parameterKey = parameterKey;
        this.name = name;
        this.type = SETTING_DOUBLE;
        this.minDouble = minDouble;
        this.maxDouble = maxDouble;
        this.startValueDouble = startValueDouble;
    }

    public String getParameterKey() {
        return parameterKey;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * Meaningful only when getType is SETTING_BOOLEAN; otherwise this returns false.
     */
    public boolean getStartValueBoolean() {
        return startValueBoolean;
    }

    public int getMinInt() {
        return minInt;
    }

    public int getMaxInt() {
        return maxInt;
    }

    public int getStartValueInt() {
        return startValueInt;
    }

    public double getMinDouble() {
        return minDouble;
    }

    public double getMaxDouble() {
        return maxDouble;
    }

    public double getStartValueDouble() {
        return startValueDouble;
    }
}
