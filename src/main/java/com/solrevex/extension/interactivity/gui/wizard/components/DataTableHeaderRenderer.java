/*
 * Builds one header component per renderer and refreshes it for each header cell: initGUI lays out
 * a bold name label with a sorting indicator beside it and a smaller italic type label below, all
 * inside a panel. Each call to getTableCellRendererComponent rewrites the background, right
 * border, labels, sorting direction and tooltip of that same panel from the current data table,
 * the selection state and the table sorter, then returns it. Because the component is shared
 * across columns, every call must set each visual property again, or values from the previously
 * painted column would remain.
 */
package com.solrevex.extension.interactivity.gui.wizard.components;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.ToolTipWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.text.WordUtils;

/**
 * Renderer controlling the appearance of table headers: color, labels, tooltip, etc.
 */
class DataTableHeaderRenderer extends DefaultTableCellRenderer {

  private static final String HTML_NEWLINE = "<br />";
  /**
   * Supplies the column count, selection check, highlight colors, current data table and sorter
   * that every render call reads.
   */
  private final SelectionDataTable dataTable;
  private final Color headerBackgroundColor;
  /**
   * Created once in initGUI and reused for every header cell; their contents are overwritten on
   * each render call.
   */
  private JPanel mainPanel;
  private JPanel headerPanel;
  private JLabel nameLabel;
  private JLabel typeLabel;
  private SortingIndicator sortingIndicator;

  /**
   * Creates the renderer.
   */
  DataTableHeaderRenderer(SelectionDataTable dataTable, Color headerBackgroundColor) {
    this.dataTable = dataTable;
    this.headerBackgroundColor = headerBackgroundColor;
    initGUI();
  }

  private void initGUI() {
    mainPanel = new JPanel(new GridBagLayout());
    mainPanel.setBackground(headerBackgroundColor);

    GridBagConstraints mainC = new GridBagConstraints();
    mainC.fill = GridBagConstraints.BOTH;
    mainC.anchor = GridBagConstraints.NORTHWEST;
    mainC.weightx = 1.0;
    mainC.weighty = 0;
    mainC.gridwidth = GridBagConstraints.REMAINDER;
    mainC.insets = new Insets(0, 6, 0, 6);

    headerPanel = new JPanel(new GridBagLayout());

    GridBagConstraints headerC = new GridBagConstraints();
    headerC.fill = GridBagConstraints.BOTH;
    headerC.weightx = 1.0;
    headerC.weighty = 0;
    headerC.anchor = GridBagConstraints.NORTHWEST;
    headerC.gridwidth = GridBagConstraints.REMAINDER;
    headerC.insets = new Insets(0, 3, 0, 3);
    // A 1 px strut on a row of its own adds a small gap above the name row.
    headerPanel.add(Box.createVerticalStrut(1), headerC);

    nameLabel = new JLabel();
    nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, nameLabel.getFont().getSize() + 1.0f));
    nameLabel.setForeground(Color.WHITE);
    nameLabel.setOpaque(false);
    headerC.weightx = 1.0;
    // RELATIVE makes the name label the next-to-last cell of its row, so the indicator added with
    // REMAINDER closes that row; weightx 1 lets the name take the extra width while the indicator
    // keeps its preferred size.
    headerC.gridwidth = GridBagConstraints.RELATIVE;
    headerPanel.add(nameLabel, headerC);

    sortingIndicator = new SortingIndicator();
    headerC.weightx = 0;
    headerC.gridwidth = GridBagConstraints.REMAINDER;
    headerPanel.add(sortingIndicator, headerC);

    typeLabel = new JLabel();
    typeLabel.setFont(typeLabel.getFont().deriveFont(Font.ITALIC, typeLabel.getFont().getSize() - 2.0f));
    typeLabel.setForeground(Color.WHITE);
    typeLabel.setOpaque(false);
    headerC.weightx = 1.0;
    headerC.gridwidth = GridBagConstraints.REMAINDER;
    // The type label gets its own row under name and indicator, followed by a 4 px strut as bottom
    // padding.
    headerPanel.add(typeLabel, headerC);
    headerPanel.add(Box.createVerticalStrut(4), headerC);

    // The header panel is added without padding so its background and border reach the cell edges.
    mainC.insets = new Insets(0, 0, 0, 0);
    mainPanel.add(headerPanel, mainC);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                 int row, int column) {
    // Every column except the last gets a 1 px white line on its right edge as a divider between
    // neighbouring headers.
    if (column == dataTable.getColumnCount() - 1) {
      headerPanel.setBorder(null);
    } else {
      headerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.WHITE));
    }

    // Name label
    String attributeName = value.toString();
    // The header value is used as the column name; a non-null role marks a special column and
    // changes both the color and the type text.
    ColumnRole role = dataTable.getDataTableSupplier().get().getFirstMetaData(attributeName, ColumnRole.class);
    boolean selected = dataTable.checkIfSelected(attributeName);
    // Selected columns take the highlight color; otherwise role columns get dark teal and plain
    // columns the normal header color, each passed through getHighlightedColor with the column
    // index.
    if (selected) {
      headerPanel.setBackground(dataTable.getHighlightedColor(column, WizardTools.TABLE_HIGHLIGHT_COLOR));
    } else {
      headerPanel.setBackground(dataTable.getHighlightedColor(column, role != null ? Colors.SOLREVEX_X_TEAL_DARK :
          WizardTools.TABLE_HEADER_COLOR));
    }
    nameLabel.setText(attributeName);
    // The icon is cleared because the label is reused for every column.
    nameLabel.setIcon(null);

    StringBuilder toolTipText = new StringBuilder("<html><b>");
    toolTipText.append(attributeName).append("</b>");

    // type label
    Column col = dataTable.getDataTableSupplier().get().column(attributeName);
    // The type id is lower-cased with the English locale, then each word is capitalized, so an id
    // printed as REAL becomes "Real".
    String valueTypeText = WordUtils.capitalizeFully(col.type().id().toString().toLowerCase(Locale.ENGLISH));
    toolTipText.append(HTML_NEWLINE).append(WizardTools.createGUILabel("data_table_header.type.label")).append(": ").append(valueTypeText);
    if (role != null) {
      String specialRoleText = role.name().toLowerCase(Locale.ENGLISH);
      // Role columns show the lower-cased role name in parentheses after the type; the tooltip's
      // role line repeats this combined text.
      valueTypeText = String.format("%s (%s)", valueTypeText, specialRoleText);
      toolTipText.append(HTML_NEWLINE).append(WizardTools.createGUILabel("data_table_header.role.label")).append(": ").append(valueTypeText);
    }
    typeLabel.setText(valueTypeText);

    // sorting indicator
    if (dataTable.getTableSorter() != null) {
      // A status of -1 means descending and 1 ascending; any other value shows no arrow and adds
      // no sort line to the tooltip.
      int sortingStatus = dataTable.getTableSorter().getSortingStatus(column);
      switch (sortingStatus) {
        // descending
        case -1:
          sortingIndicator.setSortingDirection(SortingIndicator.Direction.DESCENDING);
          toolTipText.append(HTML_NEWLINE).append(WizardTools.createGUILabel("data_table_header.sort_desc.label"));
          break;
        // ascending
        case 1:
          sortingIndicator.setSortingDirection(SortingIndicator.Direction.ASCENDING);
          toolTipText.append(HTML_NEWLINE).append(WizardTools.createGUILabel("data_table_header.sort_asc.label"));
          break;
        default:
          sortingIndicator.setSortingDirection(SortingIndicator.Direction.NONE);
      }
    } else {
      // With no sorter the indicator is still reset to NONE, since it may hold the previous
      // column's direction.
      sortingIndicator.setSortingDirection(SortingIndicator.Direction.NONE);
    }

    // tool tip
    toolTipText.append("</html>");
    // A new provider is created per render; it returns this column's tooltip and always reports
    // nameLabel as the item under the pointer, so one tip covers the whole label.
    ToolTipWindow.TipProvider tipProvider = new ToolTipWindow.TipProvider() {
      @Override
      public String getTip(Object id) {
        return toolTipText.toString();
      }

      @Override
      public Object getIdUnder(Point point) {
        return nameLabel;
      }

      @Override
      public java.awt.Component getCustomComponent(Object id) {
        return null;
      }
    };
    SwingTools.setupTooltip(tipProvider, null, nameLabel);
    // The same HTML text is set as the plain Swing tooltip on the other parts, so hovering
    // anywhere in the header shows it.
    typeLabel.setToolTipText(toolTipText.toString());
    sortingIndicator.setToolTipText(toolTipText.toString());
    headerPanel.setToolTipText(toolTipText.toString());
    mainPanel.setToolTipText(toolTipText.toString());


    return mainPanel;
  }
}
