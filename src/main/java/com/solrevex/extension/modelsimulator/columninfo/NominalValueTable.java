/*
 * Fills the value-and-count table for a nominal column: one row per distinct value, giving its
 * count and its share of the non-missing entries, plus a renderer that formats those two numeric
 * columns. Non-nominal columns get an empty model.
 */
package com.solrevex.extension.modelsimulator.columninfo;

import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.FormatTools;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.gui.tools.ColoredTableCellRenderer;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.Ontology;

import java.awt.Component;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

class NominalValueTable extends ValueTable {

  private static final long serialVersionUID = -7115483101637860364L;

  @Override
  TableModel createTableModel(PreparationStatistics statistics, String attributeName) {
    int valueType = statistics.getKnownAttributes().get(attributeName);
    if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
      // An empty model means a non-nominal column shows no rows instead of reaching the
      // value-count lookup.
      return new StatisticsTableModel(new LinkedList<>(), new HashMap<>(), String.class);
    }

    List<KeyAndValue> allValues = new LinkedList<>();

    Map<String, Integer> counts = statistics.getNominalValueCountHandler().getValueCounts(attributeName);
    for (Map.Entry<String, Integer> entry : counts.entrySet()) {
      allValues.add(new KeyAndValue(entry.getKey(), entry.getValue(), false, false));
    }
    // Rows follow the natural ordering of KeyAndValue.
    Collections.sort(allValues);

    NominalValueTableModel model = new NominalValueTableModel(allValues.size());
    for (KeyAndValue keyAndValue : allValues) {
      String name = keyAndValue.getKey();
      int count = (int) keyAndValue.getValue();
      int nonMissingCount = statistics.getNominalValueCountHandler().getNonMissingSize(attributeName);
      // Share of non-missing entries as a fraction: a count of 30 out of 120 non-missing entries
      // gives 0.25, which the renderer later shows as a percent.
      double percentage = (double) count / nonMissingCount;
      model.addCountEntry(name, count, percentage);
    }
    return model;
  }

  @Override
  protected ColoredTableCellRenderer getCustomRenderer() {
    class NominalValueRenderer extends ColoredTableCellRenderer {

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
          int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Column 1 holds the count and column 2 the fraction. Each is reformatted only when the
        // cell holds the expected type; other cells keep the default text.
        if (column == 1 && value instanceof Integer) {
          label.setText(FormatTools.formatInt((Integer) value));
        } else if (column == 2 && value instanceof Double) {
          label.setText(NumberTools.formatPercent((Double) value));
        }
        return label;
      }

    };
    return new NominalValueRenderer();
  }

}
