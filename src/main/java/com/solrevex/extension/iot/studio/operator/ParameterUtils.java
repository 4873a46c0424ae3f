package com.solrevex.extension.iot.studio.operator;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;

class ParameterUtils {

	private ParameterUtils() {
		throw new AssertionError("Initialization of static utility class.");
	}

	/**
	 * Returns a condition that is fulfilled if the use category parameter equals the given value.
	 */
	static ParameterCondition useCategoryCondition(Operator operator, boolean checkValue) {
		// Ties a parameter to the boolean use_category parameter. The condition is met when that
		// flag equals checkValue.
		return new BooleanParameterCondition(operator, PARAMETER_USE_CATEGORY, true, checkValue);
	}

	static ParameterType thingIds() {
		return new ParameterTypeEnumeration(PARAMETER_THING_IDS, "List of Thing UIDs",
				new ParameterTypeString(PARAMETER_THING_IDS, "List of Altair IoT Things UUIDs to be queried."), false);
	}

	static ParameterType useCategory() {
		ParameterType useCategory = new ParameterTypeBoolean(ParameterUtils.PARAMETER_USE_CATEGORY,
				"Use a category to filter things instead of their UIDs", false, false);
		useCategory.setExpert(false);
		return useCategory;
	}

	static ParameterType category() {
		ParameterType category = new ParameterTypeString(ParameterUtils.PARAMETER_CATEGORY,
				"The Altair IoT category to group things", true,false);
		category.setPrimary(true);
		return category;
	}

	static Set<String> getThingIds(Operator operator) throws UndefinedParameterError {
		String thingIds = operator.getParameterAsString(PARAMETER_THING_IDS);
		// Duplicate UIDs collapse into one entry, and the input order is not kept.
		return new HashSet<>(ParameterTypeEnumeration.transformString2List(thingIds));
	}

	/**
	 * Both date and time parts are required, so a value with only a date fails to parse.
	 */
	public static final String DATETIME_FORMATTER_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static final DateTimeFormatter DATETIME_FORMATTER =
			DateTimeFormatter.ofPattern(DATETIME_FORMATTER_PATTERN);

	static ParameterType startTime() {
		// Optional; an empty value means no start limit.
		return new ParameterTypeTimeString(PARAMETER_START_TIME,
				"Start time. Limits the start time for the data retrieval.", true,
				false, DATETIME_FORMATTER);
	}

	static ParameterType endTime() {
		return new ParameterTypeTimeString(PARAMETER_END_TIME, "End time. If Start time is set, and no end time is set,"
				+ " the end time defaults to the date when the operator is run", true, false,
				DATETIME_FORMATTER);
	}

	static ParameterType timeZone() {
		return new ParameterTypeCategory(PARAMETER_TIME_ZONE, "The time zone for the start_time and end_time parameters.",
				getZoneIds(), getDefaultZoneId(), false);
	}

	static final String PARAMETER_THING_IDS = "thing_ids";
	static final String PARAMETER_USE_CATEGORY = "use_category";
	static final String PARAMETER_CATEGORY = "category";

	static final String PARAMETER_START_TIME = "start_time";
	static final String PARAMETER_END_TIME = "end_time";
	static final String PARAMETER_TIME_ZONE = "time_zone";


	/**
	 * list of all time zone IDs read from {@link #TIME_ZONE_LIST}.
	 */
	private static volatile String[] zoneIds;

	/**
	 * The index of the default zone ID in {@link #zoneIds}
	 */
	private static int defaultZoneId = -1;

	private static final String TIME_ZONE_LIST = "com/solrevex/extension/iot/time_zones";

	/**
	 * @return a list of all available time zones, as listed in the time zone resource file (lines starting with
	 * "#" are skipped).
	 */
	public static String[] getZoneIds() {
		// Lazily loaded on first use. loadTimeZones re-checks under its lock, so concurrent first
		// calls read the resource only once.
		if (zoneIds == null) {
			loadTimeZones();
		}
		return zoneIds;
	}

	/**
	 * @return the index of the user system's default time zone in {@link #getZoneIds()}.
	 * <p>
	 * This is set to the system's default zone if it is in the list, and to UTC otherwise. If neither is in the
	 * list, this method returns -1.
	 */
	public static int getDefaultZoneId() {
		if (zoneIds == null) {
			loadTimeZones();
		}
		return defaultZoneId;
	}

	/**
	 * Initializes {@link #zoneIds}
	 */
	private static synchronized void loadTimeZones() {
		if (zoneIds != null) {
			return;
		}
		String systemZoneId = ZoneId.systemDefault().getId();
		List<String> idList = new ArrayList<>();
		int utcIndex = -1;
		int systemIndex = -1;
		ClassLoader loader = ParameterUtils.class.getClassLoader();
		// Fails with NullPointerException if the time zone resource is not on this class's class
		// path.
		try (Scanner scanner = new Scanner(Objects.requireNonNull(loader.getResourceAsStream(TIME_ZONE_LIST)))) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (line.startsWith("#")) {
					continue;
				}
				// When the system zone is itself UTC, only utcIndex is set. The fallback below
				// still picks the same index.
				if ("UTC".equals(line)) {
					utcIndex = idList.size();
				} else if (systemZoneId.equals(line)) {
					systemIndex = idList.size();
				}
				idList.add(line);
			}
		}
		// Prefer the system zone and fall back to UTC; the result is -1 if neither appears in the
		// resource.
		defaultZoneId = systemIndex < 0 ? utcIndex : systemIndex;
		zoneIds = idList.toArray(new String[0]);
	}
}
