/*
 * Builds operator parameter types for picking a time unit, either alone or paired with an integer
 * value. It also turns the stored value-unit strings back into ChronoUnit or Duration values. The
 * unit choices come from a static name array that getUnitSecondsIndex fills on first use. Every
 * builder calls that method, so the array is filled before any category type receives it.
 */
package com.elnoza.tools;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

public class TimeTools {
    static ChronoUnit[] timeUnits = ChronoUnit.values();
    /**
     * Eight of the sixteen ChronoUnit constants are skipped below, leaving MILLIS, SECONDS,
     * MINUTES, HOURS, DAYS, WEEKS, MONTHS and YEARS.
     */
    static String[] timeUnitNames = new String[timeUnits.length - 8];
    static int unitSecondsIndex = -1;

    /**
     * Fills the selectable unit names on first use and returns the index of SECONDS among them.
     */
    private static int getUnitSecondsIndex() {
        if (unitSecondsIndex < 0) {
            int writeCount = 0;
            for (int i = 0; i < timeUnits.length; i++) {
                if (timeUnits[i] != ChronoUnit.NANOS && timeUnits[i] != ChronoUnit.MICROS && timeUnits[i] != ChronoUnit.HALF_DAYS
                        && timeUnits[i] != ChronoUnit.DECADES && timeUnits[i] != ChronoUnit.CENTURIES && timeUnits[i] != ChronoUnit.ERAS
                        && timeUnits[i] != ChronoUnit.FOREVER && timeUnits[i] != ChronoUnit.MILLENNIA) {
                    timeUnitNames[writeCount++] = timeUnits[i].name();
                    if (timeUnits[i] == ChronoUnit.SECONDS) {
                        // Names keep ChronoUnit order, so SECONDS lands at index 1 right after
                        // MILLIS, and that index becomes the default selection.
                        unitSecondsIndex = writeCount - 1;
                    }
                }
            }
        }
        return unitSecondsIndex;
    }

    /**
     * Null, and any unit without a case here such as NANOS, give the empty string. Minutes map to
     * lower-case m and months to upper-case M.
     */
    public static String getShortForm(ChronoUnit chrono) {
        if (chrono == null) {
            return "";
        }

        switch (chrono) {
            case DAYS:
                return "d";
            case HOURS:
                return "h";
            case MILLIS:
                return "ms";
            case MINUTES:
                return "m";
            case MONTHS:
                return "M";
            case SECONDS:
                return "s";
            case WEEKS:
                return "w";
            case YEARS:
                return "y";
            default:
                return "";
        }
    }

    public static ParameterType getOnlyUnitParameterType(String key, String description, boolean isExpert) {
        return new ParameterTypeCategory(key, description, timeUnitNames, getUnitSecondsIndex(), isExpert);
    }


    /**
     * The isOptional flag is passed both to the integer part and to the tupel itself, and the unit
     * part defaults to SECONDS.
     */
    public static ParameterType getDurationParameterTypeTupel(String key, String description, boolean isOptional, boolean isExpert, int minValue,
            int maxValue) {

        ParameterType type = new ParameterTypeTupel(key, description, new ParameterType[] {
                new ParameterTypeInt("time_value", "Set time value.", minValue, maxValue, isOptional),
                new ParameterTypeCategory("Select_time_unit", "Select time unit.", timeUnitNames, getUnitSecondsIndex(), false) });
        type.setOptional(isOptional);
        type.setExpert(isExpert);
        return type;

    }

    /**
     * Unlike the overload above, this one takes an int default for the value, and the tupel is
     * never optional.
     */
    public static ParameterType getDurationParameterTypeTupel(String key, String description, int defaultValue, boolean isExpert, int minValue,
            int maxValue) {

        ParameterType type = new ParameterTypeTupel(key, description, new ParameterType[] {
                new ParameterTypeInt("time_value", "Set time value.", minValue, maxValue, defaultValue, isExpert),
                new ParameterTypeCategory("Select_time_unit", "Select time unit.", timeUnitNames, getUnitSecondsIndex(), false) });
        type.setOptional(false);
        type.setExpert(isExpert);
        return type;

    }



    public static ChronoUnit evaluateTimeUnitFromParameter(String key, Operator operator) throws UserError {
        String unit = operator.getParameterAsString(key);
        // The parameter string must be an exact constant name such as SECONDS; otherwise valueOf
        // throws IllegalArgumentException.
        return ChronoUnit.valueOf(unit);

    }

    public static Duration transformParameterToDuration(String value) throws NumberFormatException, ArrayIndexOutOfBoundsException {

        String[] tupel = ParameterTypeTupel.transformString2Tupel(value);
        // Part 0 is the count and part 1 the unit name. For example, 5 with MINUTES gives 5 times
        // 60 seconds, which is 300 seconds. MONTHS and YEARS use ChronoUnit's estimated durations.
        return ChronoUnit.valueOf(tupel[1]).getDuration().multipliedBy(Integer.parseInt(tupel[0]));
    }

    public static Duration getParameterAsDuration(String key, Operator operator) throws UserError {
        String[] tupel = ParameterTypeTupel.transformString2Tupel(operator.getParameterAsString(key));
        // An empty value part is reported as an undefined parameter rather than as a number format
        // error.
        if (tupel[0] == null || tupel[0].isEmpty()) {
            throw new UndefinedParameterError(key, operator);
        }
        try {
            return ChronoUnit.valueOf(tupel[1]).getDuration().multipliedBy(Integer.parseInt(tupel[0]));
        } catch (NumberFormatException e) {
            // Only a non-numeric count is turned into a UserError here, carrying the key and the
            // raw text.
            throw new UserError(operator, e, "toolkit.illegal_numeric_parameter_value", new Object[] { key, tupel[0] });
        }
    }



}
