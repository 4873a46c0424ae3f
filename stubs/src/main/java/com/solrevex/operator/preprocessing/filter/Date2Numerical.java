// Stand-in for the SolreVex Studio core: turns the dates of an attribute into a number of a time unit (index of TIME_UNITS, by default milliseconds) counted from 1970 or from the start of a larger unit (index of the unit's RELATIVE_TO_MODES).
package com.solrevex.operator.preprocessing.filter;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

public class Date2Numerical extends AbstractDateDataProcessing {

	private String unit = TIME_UNITS[0];
	private String relativeTo = "epoch";

	public Date2Numerical(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		int unitIndex = isParameterSet("time_unit") ? getParameterAsInt("time_unit") : 0;
		unit = TIME_UNITS[unitIndex];
		String parameter = PARAMETERS_RELATIVE_TO[unitIndex];
		int relativeIndex = isParameterSet(parameter) && unitIndex > 0 ? getParameterAsInt(parameter) : 0;
		relativeTo = RELATIVE_TO_MODES[unitIndex][Math.min(relativeIndex, RELATIVE_TO_MODES[unitIndex].length - 1)];
		return super.apply(exampleSet);
	}

	@Override
	protected int getTargetType() {
		return Ontology.REAL;
	}

	@Override
	protected Object convert(double value, String text, SimpleDateFormat format) {
		long millis = (long) value;
		ZonedDateTime date = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault());
		if ("epoch".equals(relativeTo)) {
			switch (unit) {
				case "millisecond":
					return value;
				case "second":
					return (double) (millis / 1000);
				case "minute":
					return (double) (millis / 60_000);
				case "hour":
					return (double) (millis / 3_600_000);
				case "day":
					return (double) ChronoUnit.DAYS.between(Instant.EPOCH.atZone(ZoneId.systemDefault()), date);
				case "week":
					return (double) ChronoUnit.WEEKS.between(Instant.EPOCH.atZone(ZoneId.systemDefault()), date);
				case "month":
					return (double) ChronoUnit.MONTHS.between(Instant.EPOCH.atZone(ZoneId.systemDefault()), date);
				case "quarter":
					return (double) (ChronoUnit.MONTHS.between(Instant.EPOCH.atZone(ZoneId.systemDefault()), date) / 3);
				default:
					return (double) date.getYear();
			}
		}
		switch (unit + "/" + relativeTo) {
			case "millisecond/second":
				return (double) date.get(ChronoField.MILLI_OF_SECOND);
			case "second/minute":
				return (double) date.getSecond();
			case "minute/hour":
				return (double) date.getMinute();
			case "hour/day":
				return (double) date.getHour();
			case "day/week":
				return (double) date.getDayOfWeek().getValue();
			case "day/month":
				return (double) date.getDayOfMonth();
			case "day/year":
				return (double) date.getDayOfYear();
			case "week/month":
				return (double) date.get(ChronoField.ALIGNED_WEEK_OF_MONTH);
			case "week/year":
				return (double) date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
			case "month/quarter":
				return (double) ((date.getMonthValue() - 1) % 3 + 1);
			case "month/year":
				return (double) date.getMonthValue();
			default:
				return (double) date.get(IsoFields.QUARTER_OF_YEAR);
		}
	}
}
