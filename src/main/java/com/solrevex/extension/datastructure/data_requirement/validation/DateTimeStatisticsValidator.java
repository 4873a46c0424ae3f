package com.solrevex.extension.datastructure.data_requirement.validation;

import com.solrevex.extension.datastructure.data_requirement.statistics.DateTimeStatistics;

import java.io.Serializable;
import java.time.Instant;

/**
 * Provides validation methods for datetime statistics.
 * <p>
 * Validates statistics based on acceptance policy (see {@link com.solrevex.extension.datastructure.data_requirement.SchemaOntology.StatisticsAcceptancePolicy}).
 * <p>
 * Allows relative differences between statistic values, based on a given relative deviation.
 */
public class DateTimeStatisticsValidator extends AbstractStatisticsValidator<DateTimeStatistics> {

    @Override
    protected String getAttTypeDescr() {
        return "datetime";
    }


    /**
     * Both bounds are inclusive, so a data min equal to the allowed min, or max equal to the
     * allowed max, passes. All four values must be Instants, and a null in any of them throws
     * NullPointerException.
     */
    @Override
    protected boolean checkMinMaxSubset(Serializable min, Serializable max, Serializable minProp, Serializable maxProp) {
        // the data range must lie within the allowed range
        return !((Instant) min).isBefore(((Instant) minProp)) && !((Instant) max).isAfter(((Instant) maxProp));
    }

}
