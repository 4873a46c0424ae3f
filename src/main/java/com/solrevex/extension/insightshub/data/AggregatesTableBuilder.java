package com.solrevex.extension.insightshub.data;

import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.Belt;
import com.solrevex.extension.insightshub.client.model.AggregatesV4Response;
import com.solrevex.extension.insightshub.generated.api.assets.model.AspectVariable;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetTypeResourceAllOfAspects;
import com.solrevex.extension.insightshub.generated.api.tsaggregates.model.Aggregate;
import com.solrevex.extension.insightshub.generated.api.tsaggregates.model.Aggregates;
import com.solrevex.extension.insightshub.generated.api.tsaggregates4.model.Variable;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builder for constructing Belt tables from Cloud Insights aggregates responses. Handles both
 * legacy and v4 responses.
 *
 * <p>Supports two aggregates versions:
 *
 * <ul>
 *   <li>Legacy: Returns {@link Aggregates} - flat structure with individual aggregate fields
 *   <li>v4: Returns {@link AggregatesV4Response} - structure with properties containing {@link
 *       Variable} objects
 * </ul>
 */
public final class AggregatesTableBuilder {
  private static final Logger log = Logger.getLogger(AggregatesTableBuilder.class.getName());

  // Column name constants
  public static final String STARTTIME = "starttime";
  public static final String ENDTIME = "endtime";

  private AggregatesTableBuilder() {
    // Utility class - prevent instantiation
  }

  /**
   * Builds a Belt table from a v4 aggregates response.
   *
   * <p>Handles format where aggregates contain properties with {@link Variable} objects. Each
   * aggregate interval has a properties map keyed by metric internal name.
   *
   * @param aggregatesResponses The v4 aggregates response
   * @param assetTypeResourceAspect AssetTypeResourceAllOfAspects containing aspect variables for
   *     data type information
   * @return Belt table with all aggregates data
   */
  @SuppressWarnings("unchecked")
  public static Table buildAggregatesV4Table(
      AggregatesV4Response aggregatesResponses,
      AssetTypeResourceAllOfAspects assetTypeResourceAspect) {
    // A null response, an empty list, or a list holding only nulls all give a zero-row table with
    // just starttime and endtime.
    if (aggregatesResponses == null) {
      return createEmptyAggregateTable();
    }

    var intervalList = aggregatesResponses.getAggregates();
    if (intervalList == null || intervalList.isEmpty()) {
      return createEmptyAggregateTable();
    }

    // Null intervals are dropped before counting, so row i is the i-th non-null interval, not the
    // i-th list entry.
    var intervals =
        intervalList.stream()
            .filter(Objects::nonNull)
            .toArray(AggregatesV4Response.AggregateInterval[]::new);
    if (intervals.length == 0) {
      return createEmptyAggregateTable();
    }

    // Build data type map from AssetTypeResourceAllOfAspects
    Map<String, AspectVariable.DataTypeEnum> dataTypeMap =
        BeltTableUtils.getDataTypeMap(assetTypeResourceAspect);

    // Every column function below is indexed from 0 to rowCount - 1 over the filtered array.
    int rowCount = intervals.length;
    var builder = Builders.newTableBuilder(rowCount);

    // Pre-extract time columns
    var startTimes = new Instant[rowCount];
    var endTimes = new Instant[rowCount];
    // Times are read once into arrays so the column functions only index by row.
    for (int i = 0; i < rowCount; i++) {
      var interval = intervals[i];
      startTimes[i] = safeToInstant(interval.getStarttime(), STARTTIME);
      endTimes[i] = safeToInstant(interval.getEndtime(), ENDTIME);
    }
    builder.addDateTime(STARTTIME, i -> startTimes[i]);
    builder.addDateTime(ENDTIME, i -> endTimes[i]);

    // Extract property keys from the first interval
    var properties = intervals[0].getProperties();
    if (properties != null) {
      for (var propertyName : properties.keySet()) {
        // dataType is null when the aspect has no variable of this name, and null selects real
        // value columns.
        var dataType = dataTypeMap.get(propertyName);
        // Each property adds 14 columns: six value aggregates, three counts, four times and _sd.
        // For example, a property "temp" yields temp_average through temp_sd. Columns follow the
        // key order of the properties map.
        addV4AggregateColumns(builder, propertyName, dataType, intervals);
      }
    }

    return builder.build(Belt.defaultContext());
  }

  /**
   * Safely converts OffsetDateTime to Instant.
   *
   * @param time The OffsetDateTime to convert
   * @param fieldName The field name for error logging
   * @return The Instant or null if conversion fails
   */
  private static Instant safeToInstant(OffsetDateTime time, String fieldName) {
    // A null time becomes a missing value.
    if (time == null) {
      return null;
    }
    try {
      return time.toInstant();
    } catch (Exception e) {
      log.log(Level.WARNING, e, () -> "Failed to parse " + fieldName + ": " + time);
      return null;
    }
  }

  /** Creates an empty aggregate table with only time columns. */
  private static Table createEmptyAggregateTable() {
    // With zero rows the value functions are never called.
    var builder = Builders.newTableBuilder(0);
    builder.addDateTime(STARTTIME, i -> null);
    builder.addDateTime(ENDTIME, i -> null);
    return builder.build(Belt.defaultContext());
  }

  /**
   * Adds aggregate columns for a v4 property (Variable object).
   *
   * <p>Pre-extracts all Variable values into arrays to eliminate repeated map lookups.
   *
   * @param builder The table builder
   * @param propertyName The internal name of the property
   * @param dataType The data type {@link AspectVariable.DataTypeEnum}
   * @param intervals The array of aggregate intervals
   */
  private static void addV4AggregateColumns(
      TableBuilder builder,
      String propertyName,
      AspectVariable.DataTypeEnum dataType,
      AggregatesV4Response.AggregateInterval[] intervals) {
    int rowCount = intervals.length;

    // Pre-extract Variable objects once
    var variables = new Variable[rowCount];
    // Reading each Variable once here avoids one map lookup per column per row.
    for (int i = 0; i < rowCount; i++) {
      variables[i] = getV4PropertyVariable(intervals[i], propertyName);
    }

    IntFunction<Variable> varProvider = i -> variables[i];

    // For INT, LONG and BOOLEAN, the value aggregates other than average go into integer
    // columns. Counts are always integer columns, and _average and _sd are always real.
    boolean useIntegerColumns =
        dataType == AspectVariable.DataTypeEnum.INT
            || dataType == AspectVariable.DataTypeEnum.LONG
            || dataType == AspectVariable.DataTypeEnum.BOOLEAN;

    // All value aggregates using Variable fields
    if (useIntegerColumns) {
      builder.addReal(
          propertyName + "_average",
          BeltTableUtils.doubleValueFunction(varProvider, Variable::getAverage));
      builder.addInt53Bit(
          propertyName + "_sum", BeltTableUtils.doubleValueFunction(varProvider, Variable::getSum));
      builder.addInt53Bit(
          propertyName + "_minvalue",
          BeltTableUtils.doubleValueFunction(varProvider, Variable::getMinvalue));
      builder.addInt53Bit(
          propertyName + "_maxvalue",
          BeltTableUtils.doubleValueFunction(varProvider, Variable::getMaxvalue));
      builder.addInt53Bit(
          propertyName + "_firstvalue",
          BeltTableUtils.doubleValueFunction(varProvider, Variable::getFirstvalue));
      builder.addInt53Bit(
          propertyName + "_lastvalue",
          BeltTableUtils.doubleValueFunction(varProvider, Variable::getLastvalue));
    } else {
      builder.addReal(
          propertyName + "_average",
          BeltTableUtils.doubleValueFunction(varProvider, Variable::getAverage));
      builder.addReal(
          propertyName + "_sum", BeltTableUtils.doubleValueFunction(varProvider, Variable::getSum));
      builder.addReal(
          propertyName + "_minvalue",
          BeltTableUtils.doubleValueFunction(varProvider, Variable::getMinvalue));
      builder.addReal(
          propertyName + "_maxvalue",
          BeltTableUtils.doubleValueFunction(varProvider, Variable::getMaxvalue));
      builder.addReal(
          propertyName + "_firstvalue",
          BeltTableUtils.doubleValueFunction(varProvider, Variable::getFirstvalue));
      builder.addReal(
          propertyName + "_lastvalue",
          BeltTableUtils.doubleValueFunction(varProvider, Variable::getLastvalue));
    }

    // Count aggregates
    builder.addInt53Bit(
        propertyName + "_countgood",
        BeltTableUtils.numberValueFunction(varProvider, Variable::getCountgood));
    builder.addInt53Bit(
        propertyName + "_countuncertain",
        BeltTableUtils.numberValueFunction(varProvider, Variable::getCountuncertain));
    builder.addInt53Bit(
        propertyName + "_countbad",
        BeltTableUtils.numberValueFunction(varProvider, Variable::getCountbad));

    // Time aggregates
    builder.addDateTime(
        propertyName + "_mintime",
        BeltTableUtils.instantValueFunction(varProvider, Variable::getMintime));
    builder.addDateTime(
        propertyName + "_maxtime",
        BeltTableUtils.instantValueFunction(varProvider, Variable::getMaxtime));
    builder.addDateTime(
        propertyName + "_firsttime",
        BeltTableUtils.instantValueFunction(varProvider, Variable::getFirsttime));
    builder.addDateTime(
        propertyName + "_lasttime",
        BeltTableUtils.instantValueFunction(varProvider, Variable::getLasttime));

    // Standard deviation
    builder.addReal(
        propertyName + "_sd", BeltTableUtils.doubleValueFunction(varProvider, Variable::getSd));
  }

  /** Gets a Variable from the properties map. */
  private static Variable getV4PropertyVariable(
      AggregatesV4Response.AggregateInterval interval, String propertyName) {
    var properties = interval.getProperties();
    return properties != null ? properties.get(propertyName) : null;
  }

  /**
   * Adds time columns from aggregates list.
   *
   * <p>Pre-extracts OffsetDateTime values into Instants before building the columns.
   */
  private static void addTimeColumns(TableBuilder builder, List<Aggregates> aggregates) {
    // This is the same time extraction as the v4 path, applied to a list of legacy Aggregates.
    int rowCount = aggregates.size();
    var startTimes = new Instant[rowCount];
    var endTimes = new Instant[rowCount];
    for (int i = 0; i < rowCount; i++) {
      var agg = aggregates.get(i);
      startTimes[i] = safeToInstant(agg.getStarttime(), STARTTIME);
      endTimes[i] = safeToInstant(agg.getEndtime(), ENDTIME);
    }
    builder.addDateTime(STARTTIME, i -> startTimes[i]);
    builder.addDateTime(ENDTIME, i -> endTimes[i]);
  }

  /**
   * Adds legacy aggregate columns for a specific additional property field.
   *
   * <p>Pre-extracts all Aggregate objects once, then uses simple array indexing for each column.
   *
   * @param builder The table builder
   * @param fieldName The name of the additional property field
   * @param aggregatesList The list of Aggregates objects
   */
  @SuppressWarnings("unchecked")
  private static void addLegacyAggregateColumns(
      TableBuilder builder, String fieldName, List<Aggregates> aggregatesList) {
    int rowCount = aggregatesList.size();

    // Pre-extract Aggregate objects once
    var aggregates = new Aggregate[rowCount];
    for (int i = 0; i < rowCount; i++) {
      var additionalProps = aggregatesList.get(i).getAdditionalProperties();
      var fieldValue = additionalProps != null ? additionalProps.get(fieldName) : null;
      // A value under this field that is not an Aggregate gives null for that row.
      aggregates[i] = fieldValue instanceof Aggregate ? (Aggregate) fieldValue : null;
    }

    IntFunction<Aggregate> aggProvider = i -> aggregates[i];

    // Value aggregates
    builder.addReal(
        fieldName + "_average",
        BeltTableUtils.doubleValueFunction(aggProvider, Aggregate::getAverage));
    builder.addReal(
        fieldName + "_sum", BeltTableUtils.doubleValueFunction(aggProvider, Aggregate::getSum));
    builder.addReal(
        fieldName + "_minvalue",
        BeltTableUtils.doubleValueFunction(aggProvider, Aggregate::getMinvalue));
    builder.addReal(
        fieldName + "_maxvalue",
        BeltTableUtils.doubleValueFunction(aggProvider, Aggregate::getMaxvalue));
    builder.addReal(
        fieldName + "_firstvalue",
        BeltTableUtils.doubleValueFunction(aggProvider, Aggregate::getFirstvalue));
    builder.addReal(
        fieldName + "_lastvalue",
        BeltTableUtils.doubleValueFunction(aggProvider, Aggregate::getLastvalue));

    // Count aggregates
    builder.addInt53Bit(
        fieldName + "_countgood",
        BeltTableUtils.numberValueFunction(aggProvider, Aggregate::getCountgood));
    builder.addInt53Bit(
        fieldName + "_countuncertain",
        BeltTableUtils.numberValueFunction(aggProvider, Aggregate::getCountuncertain));
    builder.addInt53Bit(
        fieldName + "_countbad",
        BeltTableUtils.numberValueFunction(aggProvider, Aggregate::getCountbad));

    // Time aggregates
    builder.addDateTime(
        fieldName + "_mintime",
        instantValueFunction(aggProvider, Aggregate::getMintime, "mintime"));
    builder.addDateTime(
        fieldName + "_maxtime",
        instantValueFunction(aggProvider, Aggregate::getMaxtime, "maxtime"));
    builder.addDateTime(
        fieldName + "_firsttime",
        instantValueFunction(aggProvider, Aggregate::getFirsttime, "firsttime"));
    builder.addDateTime(
        fieldName + "_lasttime",
        instantValueFunction(aggProvider, Aggregate::getLasttime, "lasttime"));
  }

  /** Creates an IntFunction that extracts and parses an Instant field from an Aggregate. */
  private static IntFunction<Instant> instantValueFunction(
      IntFunction<Aggregate> dataProvider,
      Function<Aggregate, Object> timeExtractor,
      String fieldName) {
    // Legacy time fields are untyped, so their text is parsed with Instant.parse. Text it rejects
    // is logged and becomes a missing value.
    return i -> {
      var data = dataProvider.apply(i);
      if (data != null) {
        Object time = timeExtractor.apply(data);
        if (time != null) {
          try {
            return Instant.parse(time.toString());
          } catch (Exception e) {
            log.log(Level.WARNING, e, () -> "Failed to parse " + fieldName + ": " + time);
          }
        }
      }
      return null;
    };
  }
}
