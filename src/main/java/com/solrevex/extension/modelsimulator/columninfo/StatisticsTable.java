/*
 * Builds the two-column name and value model for non-nominal columns. Numerical columns get rows
 * for minimum, maximum, average and standard deviation, read from the numerical statistics
 * handler. Date columns get from, until and duration strings from the date statistics handler. Any
 * other type yields an empty table. Row order comes from the names list, while each value is
 * looked up by its label in the map.
 */
package com.solrevex.extension.modelsimulator.columninfo;

import com.solrevex.extension.modelsimulator.preparation.statistics.DateStatisticsHandler;
import com.solrevex.extension.modelsimulator.preparation.statistics.NumericalStatisticsHandler;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

class StatisticsTable extends ValueTable {

  private static final long serialVersionUID = -4327660331911099967L;

  @Override
  TableModel createTableModel(PreparationStatistics statistics, String attributeName) {
    // The label text is the map key, so the labels must be distinct or a later row would overwrite
    // an earlier value.
    List<String> names = new ArrayList<>();
    Map<String, String> valueMap = new HashMap<>();

    int valueType = statistics.getKnownAttributes().get(attributeName);

    if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
      Map<NumericalStatisticsHandler.Type, Double> statValues = statistics.getNumericalStatisticsHandler()
          .getStatistics(attributeName);

      double minValue = statValues.get(NumericalStatisticsHandler.Type.MIN);
      String name = I18N.getGUILabel("model_explorer.columninfo.minimum.label");
      names.add(name);
      // Each number goes through Tools.formatIntegerIfPossible before it is stored, so the model
      // holds display strings rather than doubles.
      valueMap.put(name, Tools.formatIntegerIfPossible(minValue));

      double maxValue = statValues.get(NumericalStatisticsHandler.Type.MAX);
      name = I18N.getGUILabel("model_explorer.columninfo.maximum.label");
      names.add(name);
      valueMap.put(name, Tools.formatIntegerIfPossible(maxValue));

      double avgValue = statValues.get(NumericalStatisticsHandler.Type.AVG);
      name = I18N.getGUILabel("model_explorer.columninfo.average.label");
      names.add(name);
      valueMap.put(name, Tools.formatIntegerIfPossible(avgValue));

      double stdDev = statValues.get(NumericalStatisticsHandler.Type.STD_DEV);
      name = I18N.getGUILabel("model_explorer.columninfo.standard_deviation.label");
      names.add(name);
      valueMap.put(name, Tools.formatIntegerIfPossible(stdDev));
    } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
      Map<DateStatisticsHandler.Type, String> dateValues = statistics.getDateStatisticsHandler()
          .getStatistics(attributeName);

      // Date values already arrive as strings and are stored unchanged.
      String from = dateValues.get(DateStatisticsHandler.Type.FROM);
      String name = I18N.getGUILabel("model_explorer.columninfo.from.label");
      names.add(name);
      valueMap.put(name, from);

      String until = dateValues.get(DateStatisticsHandler.Type.UNTIL);
      name = I18N.getGUILabel("model_explorer.columninfo.until.label");
      names.add(name);
      valueMap.put(name, until);

      String duration = dateValues.get(DateStatisticsHandler.Type.DURATION);
      name = I18N.getGUILabel("model_explorer.columninfo.duration.label");
      names.add(name);
      valueMap.put(name, duration);
    }
    // Reached with both collections empty when the type is neither numerical nor date-time.
    return new StatisticsTableModel(names, valueMap, Double.class);
  }

}
