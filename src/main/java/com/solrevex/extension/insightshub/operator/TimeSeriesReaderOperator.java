package com.solrevex.extension.insightshub.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.extension.insightshub.client.AssetClient;
import com.solrevex.extension.insightshub.client.TimeSeriesClient;
import com.solrevex.extension.insightshub.client.exception.InsightsClientException;
import com.solrevex.extension.insightshub.client.exception.InsightsNotFoundException;
import com.solrevex.extension.insightshub.client.model.AggregatesV4Response;
import com.solrevex.extension.insightshub.data.AggregatesTableBuilder;
import com.solrevex.extension.insightshub.data.TimeSeriesTableBuilder;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetTypeResourceAllOfAspects;
import com.solrevex.extension.insightshub.generated.api.timeseries.model.TimeSeriesDataItem;
import com.solrevex.extension.insightshub.operator.parameter.EnumParameter;
import com.solrevex.extension.insightshub.operator.parameter.ParameterUtils;
import com.solrevex.extension.insightshub.operator.parameter.SortOrder;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDateTimeString;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;

import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Operator for reading time series data from Insights Hub assets.
 *
 * <p>Depending on its parameters, the operator retrieves data in one of three ways:</p>
 * <ul>
 *   <li><b>Retrieve Time Series Data</b> (default): standard retrieval with filters
 *       (limit, time range, variables, latest value, sort order)</li>
 *   <li><b>Bulk Read Time Series</b>: enabled by the bulk read parameter</li>
 *   <li><b>Aggregates</b>: enabled by the aggregate parameter, aggregating over a configurable
 *       interval (seconds, minutes, hours or days)</li>
 * </ul>
 *
 * <p>If the latest value option is selected, the filter parameters are ignored.</p>
 */
public class TimeSeriesReaderOperator extends InsightsOperator {

   private static final Logger log = Logger.getLogger(TimeSeriesReaderOperator.class.getName());

   private static final String PARAMETER_ASSET = "asset";

   private static final String PARAMETER_ASPECT = "aspect";

   private static final String PARAMETER_LIMIT = "limit";

   private static final String PARAMETER_VARIABLES = "variables";

   private static final String PARAMETER_SORT = "sort";

   private static final String PARAMETER_BULK_READ = "bulk_read";

   private static final String PARAMETER_LATEST_VALUE = "latest_value";

   private static final String PARAMETER_FROM = "from";

   private static final String PARAMETER_TO = "to";

   private static final String PARAMETER_INTERVAL_UNIT = "interval_unit";

   private static final String PARAMETER_INTERVAL_VALUE = "interval_value";

   private static final String PARAMETER_AGGREGATE = "aggregate";

   private static final ChronoUnit[] TIME_UNITS = new ChronoUnit[]{ChronoUnit.SECONDS, ChronoUnit.MINUTES, ChronoUnit.HOURS,
           ChronoUnit.DAYS};

   /**
    * The category values are the enum constant names ("SECONDS", "MINUTES", "HOURS", "DAYS"),
    * which is what lets doWork turn the selection back into a ChronoUnit with ChronoUnit.valueOf.
    */
   private static final String[] TIME_UNIT_VALUES = Arrays.stream(TIME_UNITS).map(Enum::name).toArray(String[]::new);

   private static final String[] SORT_VALUES = EnumParameter.getValues(SortOrder.class);

   /**
    * Arrays.binarySearch gives a meaningful index only if SORT_VALUES is in ascending order and
    * contains the ASC name; otherwise the result is undefined or negative.
    */
   private static final int DEFAULT_SORT_VALUE_INDEX = Arrays.binarySearch(SORT_VALUES, SortOrder.ASC.name());

   private final OutputPort outputPort = getOutputPorts().createPort("output");


   /**
    * Constructor for TimeSeriesReaderOperator.
    *
    * @param description the operator description containing metadata
    */
   public TimeSeriesReaderOperator(OperatorDescription description) {
      super(description);
      // getParameterTypes passes getConnectionSelector() to ConnectionInformationSelector, so the
      // selector is set up here in the constructor.
      initConnectionSelector();
   }

   /**
    * Defines the parameter types for this operator.
    * Includes the connection parameters and the parameters for all retrieval modes.
    *
    * @return list of parameter types for this operator
    */
   @Override
   public List<ParameterType> getParameterTypes() {
      ParameterType assetParam = new ParameterTypeString(PARAMETER_ASSET,
            "Asset name or ID containing the time series data",
            false);
      ParameterType aspectParam = new ParameterTypeString(PARAMETER_ASPECT,
            "Aspect name (property set) defining the data structure",
            false);
      ParameterType variablesParam = new ParameterTypeString(PARAMETER_VARIABLES,
            "Comma-separated list of variables to be returned",
            true, false);

      ParameterType bulkReadParam = new ParameterTypeBoolean(PARAMETER_BULK_READ,
              "Use bulk read API for improved performance with large datasets (requires from and to dates)",
              false);

      ParameterType latestValueParam = new ParameterTypeBoolean(PARAMETER_LATEST_VALUE,
              "Return the latest value only",
              false);

      // The last argument is the value that shows the dependents, so parameters carrying this
      // condition are visible only while latest value is unchecked.
      ParameterCondition latestValueCondition = new BooleanParameterCondition(this, PARAMETER_LATEST_VALUE, false, false);

      ParameterType aggregateParam = new ParameterTypeBoolean(PARAMETER_AGGREGATE,
              "Enable aggregation of time series data",
              false);

      ParameterTypeInt intervalValueParam = new ParameterTypeInt(PARAMETER_INTERVAL_VALUE,
              "Time length for 'last period' mode",
              1, Integer.MAX_VALUE, 1, false);

      // Default index 2 selects HOURS in TIME_UNIT_VALUES.
      ParameterType intervalUnitParam = new ParameterTypeCategory(PARAMETER_INTERVAL_UNIT,
              "Time unit for 'last period' mode",
              TIME_UNIT_VALUES, 2, false);

      ParameterCondition aggregateTrueCondition = new BooleanParameterCondition(this, PARAMETER_AGGREGATE, false, true);

      ParameterType fromParam = new ParameterTypeDateTimeString(PARAMETER_FROM,
              "Beginning of the time range to be retrieved (inclusive)",
              true, false, ParameterUtils.DATETIME_FORMATTER);

      ParameterType toParam = new ParameterTypeDateTimeString(PARAMETER_TO,
              "End of the time range to be retrieved (inclusive)",
              true, false, ParameterUtils.DATETIME_FORMATTER);

      ParameterType sortParam = new ParameterTypeCategory(PARAMETER_SORT,
              "Sorting order of returned data",
              SORT_VALUES, DEFAULT_SORT_VALUE_INDEX, true);

      ParameterType limitParam = new ParameterTypeLong(PARAMETER_LIMIT,
              "Maximum number of time series data items to be retrieved",
              0, Long.MAX_VALUE, true);

      // These parameters are hidden while latest value is checked, which matches doWork leaving
      // every filter null in that mode.
      List.of(intervalValueParam, intervalUnitParam, fromParam, toParam, aggregateParam,
                      bulkReadParam, sortParam, limitParam)
              .forEach(param -> param.registerDependencyCondition(latestValueCondition));

      // The interval parameters also carry the latest value condition, so they show only when
      // latest value is unchecked and aggregate is checked.
      List.of(intervalValueParam, intervalUnitParam)
              .forEach(param -> param.registerDependencyCondition(aggregateTrueCondition));

      // The list order is the display order: inherited parameters, then connection parameters,
      // then this operator's own.
      List<ParameterType> types = super.getParameterTypes();
      types.addAll(ConnectionInformationSelector.createParameterTypes(getConnectionSelector()));

      types.addAll(List.of(assetParam, aspectParam, variablesParam,
                      latestValueParam, bulkReadParam, aggregateParam, fromParam, toParam,
                      intervalValueParam, intervalUnitParam, sortParam, limitParam));

      return types;
   }

   /**
    * Main execution method of the operator.
    * Routes to the appropriate API based on the aggregate and bulk read parameters.
    *
    * @throws OperatorException if any error occurs during execution
    */
   @Override
   public void doWork() throws OperatorException {
      super.doWork();
      log.info(() -> "Starting data retrieval");

      try {
         TimeSeriesClient timeSeriesClient = createTimeSeriesClient();
         AssetClient assetsClient = createAssetsClient();
         // The asset is resolved first because looking up an aspect by ID needs the resolved asset
         // ID.
         String assetId = resolveAssetId(assetsClient, getParameterAsString(PARAMETER_ASSET));
         String aspectName = resolveAspectName(assetsClient, assetId, getParameterAsString(PARAMETER_ASPECT));

         String fromIso = null;
         String toIso = null;
         Integer limit = null;
         String variables = null;
         String sort = null;
         // With latest value checked, from, to, limit, variables and sort all reach the clients as
         // null.
         boolean isLatestValue = getParameterAsBoolean(PARAMETER_LATEST_VALUE);

         // not use any filter parameters if latest value is used
         if (!getParameterAsBoolean(PARAMETER_LATEST_VALUE)) {
            fromIso = getIsoDateTimeParameter(PARAMETER_FROM);
            toIso = getIsoDateTimeParameter(PARAMETER_TO);
            if (isParameterSet(PARAMETER_LIMIT)) {
               limit = getParameterAsInt(PARAMETER_LIMIT);
            }
            if (isParameterSet(PARAMETER_VARIABLES)) {
               variables = getParameterAsString(PARAMETER_VARIABLES);
            }
            sort = getParameterAsString(PARAMETER_SORT);
         }

         // This is fetched before branching because both table builders take the aspect
         // definition.
         AssetTypeResourceAllOfAspects assetTypeResourceAspect = assetsClient.getAssetTypeResourceAspect(assetId, aspectName);
         // Aggregation is checked first, so it takes precedence over bulk read when both are
         // enabled.
         if (getParameterAsBoolean(PARAMETER_AGGREGATE)) {
            String intervalUnit = null;
            int intervalValue = getParameterAsInt(PARAMETER_INTERVAL_VALUE);
            String unitStr = getParameterAsString(PARAMETER_INTERVAL_UNIT);
            if (unitStr != null) {
               // This relies on the category values being enum names. The unit is then mapped to
               // the lowercase singular form, for example HOURS becomes "hour".
               ChronoUnit unit = ChronoUnit.valueOf(unitStr);
               intervalUnit = CHRONO_UNIT_TO_STRING.get(unit);
            }

            AggregatesV4Response aggregates = timeSeriesClient.retrieveAggregatesV4(assetId, aspectName,
                    fromIso, toIso, intervalValue, intervalUnit, variables, limit);
            Table table = AggregatesTableBuilder.buildAggregatesV4Table(aggregates, assetTypeResourceAspect);
            outputPort.deliver(new IOTable(table));
         } else {
            boolean useBulkRead = getParameterAsBoolean(PARAMETER_BULK_READ);

            List<TimeSeriesDataItem> data;
            if (useBulkRead) {
               // Bulk read receives neither the sort order nor the latest value flag.
               data = timeSeriesClient.retrieveBulkTimeSeriesData(assetId, aspectName, fromIso, toIso, limit, variables);
            } else {
               data = timeSeriesClient.retrieveTimeSeriesData(assetId, aspectName, fromIso, toIso, limit, variables, sort, isLatestValue);
            }
            Table table = TimeSeriesTableBuilder.buildTimeseriesTable(data, assetTypeResourceAspect);
            outputPort.deliver(new IOTable(table));
         }
         log.info(() -> "Successfully retrieved data");
      } catch (InsightsClientException e) {
         // The client exception is mapped to an operator error. OperatorException, including the
         // UserErrors thrown by the resolve methods, is rethrown unchanged so the Throwable branch
         // does not wrap it again.
         log.log(Level.SEVERE, e, () -> "Insights client error: " + e.getMessage());
         throw mapException(e);
      } catch (OperatorException e) {
         throw e;
      } catch (Throwable t) {
         // safety net: surface unknown failures as operator errors
         log.log(Level.SEVERE, t, () -> "Unexpected error: " + t.getMessage());
         // Anything else, Errors included, becomes an OperatorException whose message is the key
         // prefix followed by the cause message.
         throw new OperatorException("process.insights.unexpected_error: " + t.getMessage(), t);
      }
   }

   /**
    * Resolves the asset ID from the input parameter.
    * If the input is already an Insights ID, returns it directly.
    * Otherwise, looks up the asset by name and returns its Insights ID.
    *
    * @param assetsClient the assets client for lookups
    * @param assetInput   the input asset name or ID
    * @return the resolved Insights asset ID
    * @throws OperatorException if the asset cannot be found or an error occurs
    */
   private String resolveAssetId(AssetClient assetsClient, String assetInput) throws OperatorException {

      // Input already in ID form is returned without any lookup.
      if (AssetClient.isInsightsId(assetInput)) {
         return assetInput;
      }

      try {
         String assetId = assetsClient.getAssetId(assetInput);
         // A null result is reported the same way as a not-found exception.
         if (assetId == null) {
            throw new UserError(this, "insights.not_found", new Object[]{"Asset with name '" + assetInput + "' not found."});
         }
         return assetId;
      } catch (InsightsNotFoundException e) {
         throw new UserError(this, e, "insights.not_found", new Object[]{"Asset with name '" + assetInput + "' not found."});
      } catch (InsightsClientException e) {
         throw mapException(e);
      }
   }

   /**
    * Resolves the aspect name from the input parameter.
    * If the input is already an Insights ID, looks up the aspect by ID and returns its name.
    * Otherwise, returns the input as is.
    *
    * @param assetsClient the asset client for lookups
    * @param assetId      the Insights ID of the asset owning the aspect
    * @param aspectInput  the input aspect name or ID
    * @return the resolved Insights aspect name
    * @throws OperatorException if the aspect cannot be found or an error occurs
    */
   private String resolveAspectName(AssetClient assetsClient, String assetId, String aspectInput) throws OperatorException {

      // Names are returned as given and are not checked against the asset here.
      if (!AssetClient.isInsightsId(aspectInput)) {
         return aspectInput;
      }

      try {
         String aspectName = assetsClient.getAspectName(assetId, aspectInput);
         if (aspectName == null) {
            throw new UserError(this, "insights.not_found", new Object[]{"Aspect with ID '" + aspectInput + "' in Asset '" + assetId + "'."});
         }
         return aspectName;
      } catch (InsightsNotFoundException e) {
         throw new UserError(this, e, "insights.not_found", new Object[]{"Asset with ID '" + assetId + "'", e.getMessage()});
      } catch (InsightsClientException e) {
         throw mapException(e);
      }
   }

   // ==== MAPPINGS ====
   private static final Map<ChronoUnit, String> CHRONO_UNIT_TO_STRING = Map.of(
           ChronoUnit.SECONDS, "second",
           ChronoUnit.MINUTES, "minute",
           ChronoUnit.HOURS, "hour",
           ChronoUnit.DAYS, "day"
   );

}
