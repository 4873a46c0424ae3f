/*
 * Modal dialog that turns the current process into a reusable custom operator template by
 * collecting a name, an icon, the parameters to expose, their order and flags, and the
 * documentation for ports and a tutorial. The user moves through three screens: a parameter
 * selection panel, a browser panel that edits the order of the selected parameters, and a
 * documentation panel, each replacing the content of one container panel. The field
 * selectedParameters holds the parameter choices and is filled by checkbox listeners and by
 * reloading a stored template. The field docuInfos holds the port and tutorial documentation,
 * which the text fields edit in place. After the dialog closes, a caller checks isOk and builds
 * the result with getTemplate, which merges the browser's order and flags into the selected
 * parameters.
 */
package com.solrevex.extension.processdefined;

import com.solrevex.Process;
import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.browser.BrowserPanel;
import com.solrevex.extension.processdefined.browser.CallbackAdapter;
import com.solrevex.extension.processdefined.util.CustomModuleUtils;
import com.solrevex.extension.processdefined.util.PortInfo;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.extension.processdefined.util.TutorialInfo;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.celleditors.value.RepositoryLocationValueCellEditor;
import com.solrevex.gui.tools.ExtendedJComboBox;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkRemoteButton;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Ports;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.RMUrlHandler;
import com.solrevex.tools.container.Pair;
import com.solrevex.tools.container.Triple;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang.StringUtils;

public class SaveCustomOperatorDialog extends ButtonDialog {

  private static final long serialVersionUID = -4892200177390173103L;

  /**
   * Target of the icon search link; the address comes from the GUI resource bundle and is opened
   * in the system browser by the shared action below.
   */
  private static final String ICON_LINK = I18N.getGUILabel("process_defined_operators.icon_search.url");
  private static final Action ICON_ACTION = new ResourceAction("process_defined_operators.icon_search") {

    private static final long serialVersionUID = 1L;

    @Override
    public void loggedActionPerformed(ActionEvent e) {
      RMUrlHandler.openInBrowser(ICON_LINK);
    }
  };

  /**
   * Bound to the reload button on the first screen, so a stored template can only be loaded while
   * that screen is shown.
   */
  private final transient Action openAction = new ResourceAction(true, "process_defined_operators.reload") {

    private static final long serialVersionUID = 1L;

    @Override
    public void loggedActionPerformed(ActionEvent e) {
      loadFromFile();
    }

  };

  private final ExtendedJScrollPane tablePane;
  /**
   * Set only by ok() after validation passes, and reset by cancel(); callers read it through isOk
   * to decide whether to call getTemplate.
   */
  private boolean ok = false;

  /**
   * Parameters the user has ticked, kept in insertion order. Checkbox listeners in addParameter
   * add and remove entries, and reloadFromTemplate clears and refills it. createOrderCallback,
   * findFirstDoubleAlias and getTemplate all iterate it, so its order is the default parameter
   * order.
   */
  private final transient Set<CustomParameterInfo> selectedParameters = new LinkedHashSet<>();


  /**
   * First list holds input port documentation, second holds output port documentation, third holds
   * tutorial entries. The documentation screen binds its fields to these objects, so edits land
   * here directly.
   */
  private final transient Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> docuInfos = new Triple<>(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
  private final JTextField nameField = new JTextField();
  private final JTextField iconField = new JTextField();
  private final JTextArea synopsisField = new JTextArea(1, 40);
  private final JTextArea descriptionField = new JTextArea(2, 40);

  /**
   * Offered with every constant of the operator type enum. It is only added to the layout when the
   * data structure extension is present, but getTemplate reads its selection in every case.
   */
  private final JComboBox<CustomModuleUtils.CustomOperatorType> customOperatorTypeField = new JComboBox<>(CustomModuleUtils.CustomOperatorType.values());
  private ExtendedJScrollPane inputPortsSchemaPane;

  /**
   * One repository location editor per connected inner source port, keyed by port name.
   * getTemplate reads their values, and reloadFromTemplate fills them from a template's schema
   * map.
   */
  private final transient Map<String, RepositoryLocationValueCellEditor> inputPortsSchemaEditors = new LinkedHashMap<>();

  private final transient Process process;
  private final JPanel containerPanel = new JPanel(new BorderLayout());
  /**
   * Created on the first Next press from the selected parameters. getTemplate later reads the
   * values the browser panel reordered or edited through it; while it is null, getTemplate falls
   * back to natural ordering.
   */
  private transient CallbackAdapter order = null;
  private BrowserPanel browserPanel = null;

  /**
   * True until the first Next press. It decides whether Next validates and opens the browser
   * screen or opens the documentation screen.
   */
  private boolean firstNext = true;

  /**
   * The documentation infos and the checkbox table come from the root operator's first subprocess
   * and its whole operator tree. With no template given, the checkbox table selects at most one
   * parameter on its own: the first one found with a non-default value.
   */
  public SaveCustomOperatorDialog(Process process) {
    super(ApplicationFrame.getApplicationFrame(), "save_as_template", Dialog.ModalityType.APPLICATION_MODAL);
    this.process = process;

    // Inner sources feed the subprocess and so act as the custom operator's inputs; inner sinks
    // act as its outputs.
    PortInfo.createPortInfos(process.getRootOperator().getSubprocess(0).getInnerSources(), docuInfos.getFirst());
    PortInfo.createPortInfos(process.getRootOperator().getSubprocess(0).getInnerSinks(), docuInfos.getSecond());

    tablePane = new ExtendedJScrollPane(makeCheckboxTable(process.getRootOperator(), null, false));

    JPanel panel = createFirstPanel();

    JButton nextButton = makeNextButton("save_as_template_dialog_next");
    JButton okButton = makeOkButton("save_as_template_dialog_save");

    containerPanel.add(panel, BorderLayout.CENTER);

    layoutDefault(containerPanel, 11, nextButton, okButton, makeCancelButton());
    // Enter triggers Save, which runs the same name and alias checks as the first Next press.
    getRootPane().setDefaultButton(okButton);
  }

  /**
   * Builds the first screen with GridBagLayout rows: a label in a RELATIVE cell, then its field in
   * a REMAINDER cell that ends the row. Each pair of rows resets fill, weights, width and insets
   * because one constraints object is shared by every add call.
   */
  private JPanel createFirstPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.FIRST_LINE_START;

    JLabel label = new ResourceLabel("save_as_template.name");
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.insets = new Insets(0, 0, 6, 6);
    label.setLabelFor(nameField);
    panel.add(label, c);
    c.weightx = 1.0;

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 6, 0);
    c.fill = GridBagConstraints.BOTH;

    panel.add(nameField, c);

    // The name field is wrapped with the reload button so both share a row.
    final JButton openButton = new JButton(openAction);
    JPanel wrapper = new JPanel(new BorderLayout());
    wrapper.add(nameField, BorderLayout.CENTER);
    final JPanel wrapper2 = new JPanel(new BorderLayout());
    wrapper2.add(openButton, BorderLayout.EAST);
    wrapper2.add(Box.createHorizontalStrut(10), BorderLayout.CENTER);
    wrapper.add(wrapper2, BorderLayout.EAST);

    panel.add(wrapper, c);

    label = new ResourceLabel("save_as_template.icon");
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.insets = new Insets(0, 0, 6, 6);

    panel.add(label, c);
    c.weightx = 1.0;

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 6, 0);
    c.fill = GridBagConstraints.BOTH;

    final LinkRemoteButton iconLink = new LinkRemoteButton(SaveCustomOperatorDialog.ICON_ACTION);
    final JPanel container = new JPanel(new BorderLayout());
    container.add(iconField, BorderLayout.CENTER);
    container.add(iconLink, BorderLayout.EAST);
    panel.add(container, c);

    // Adds the operator type and input schema rows only when the data structure extension is
    // present; otherwise the pane stays null.
    inputPortsSchemaPane = createDataStructureFields(c, panel);

    tablePane.setBorder(createBorder());
    c.weightx = 1.0;
    // Most of the leftover vertical space goes to the parameter table.
    c.weighty = 0.85;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 0, 0);
    panel.add(tablePane, c);

    return panel;
  }

  /**
   * Built on the second Next press, after any template reload, so the port and tutorial rows show
   * the infos current at that moment.
   */
  private JPanel createDocuPanel() {
    descriptionField.setLineWrap(true);
    descriptionField.setWrapStyleWord(true);
    synopsisField.setLineWrap(true);
    synopsisField.setWrapStyleWord(true);

    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.FIRST_LINE_START;

    JLabel label = new ResourceLabel("save_as_template.synopsis");
    c.insets = new Insets(0, 0, 6, 6);
    c.weightx = 0.0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.fill = GridBagConstraints.NONE;
    label.setLabelFor(synopsisField);
    panel.add(label, c);

    c.weightx = 1.0;
    c.weighty = 0.05;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 6, 0);
    c.fill = GridBagConstraints.BOTH;

    JScrollPane descriptionPane = new ExtendedJScrollPane(synopsisField);
    descriptionPane.setBorder(createBorder());
    panel.add(descriptionPane, c);

    label = new ResourceLabel("save_as_template.description");
    c.insets = new Insets(0, 0, 6, 6);
    c.weightx = 0.0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.fill = GridBagConstraints.NONE;
    label.setLabelFor(descriptionField);
    panel.add(label, c);

    c.weightx = 1.0;
    c.weighty = 0.1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 6, 0);
    c.fill = GridBagConstraints.BOTH;

    descriptionPane = new ExtendedJScrollPane(descriptionField);
    descriptionPane.setBorder(createBorder());
    panel.add(descriptionPane, c);

    label = new ResourceLabel("save_as_template.input_ports");
    c.insets = new Insets(0, 0, 6, 6);
    c.weightx = 0.0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.fill = GridBagConstraints.NONE;

    panel.add(label, c);

    c.weightx = 1.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 6, 0);
    c.fill = GridBagConstraints.BOTH;

    JComponent inputDocumentationTable = makePortTable(true);

    JComponent outputDocumentationTable = makePortTable(false);
    int inputPorts = docuInfos.getFirst().size();
    int outputPorts = docuInfos.getSecond().size();
    // Weights the two port tables by their share of ports, with at least 1 as the divisor so an
    // empty process avoids division by zero. With 2 inputs and 3 outputs, the input table gets
    // 0.025 + 0.4/5*2 = 0.185 and the output table gets 0.025 + 0.4/5*3 = 0.265. With no ports,
    // both get 0.025.
    int totalPorts = Math.max(1, inputPorts + outputPorts);
    c.weighty = 0.025 + 0.4 / totalPorts * inputPorts;
    descriptionPane = new ExtendedJScrollPane(inputDocumentationTable);
    descriptionPane.setBorder(createBorder());
    panel.add(descriptionPane, c);
    label = new ResourceLabel("save_as_template.output_ports");
    c.insets = new Insets(0, 0, 6, 6);
    c.weightx = 0.0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.fill = GridBagConstraints.NONE;
    panel.add(label, c);
    c.weightx = 1.0;
    c.weighty = 0.025 + 0.4 / totalPorts * outputPorts;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 6, 0);
    c.fill = GridBagConstraints.BOTH;
    descriptionPane = new ExtendedJScrollPane(outputDocumentationTable);
    descriptionPane.setBorder(createBorder());
    panel.add(descriptionPane, c);
    label = new ResourceLabel("save_as_template.tutorial");
    c.insets = new Insets(0, 0, 6, 6);
    c.weightx = 0.0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.fill = GridBagConstraints.NONE;
    panel.add(label, c);
    c.weightx = 1.0;
    c.weighty = 0.4;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 6, 0);
    c.fill = GridBagConstraints.BOTH;

    JComponent tutorial = makeTutorialTable();
    descriptionPane = new ExtendedJScrollPane(tutorial);
    descriptionPane.setBorder(createBorder());
    panel.add(descriptionPane, c);

    // A zero-weight filler closes the grid after the last REMAINDER row.
    JPanel emptyPanel = new JPanel();
    c.weightx = 1.0;
    c.weighty = 0.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 0, 0);
    panel.add(emptyPanel, c);

    return panel;
  }


  /**
   * Edits only the first tutorial entry. If the list is empty, it adds a fresh entry first so the
   * listeners below always have a target that getTemplate will include.
   */
  private JComponent makeTutorialTable() {
    boolean newInfo = false;
    TutorialInfo info;
    if (!docuInfos.getThird().isEmpty()) {
      info = docuInfos.getThird().get(0);
    } else {
      info = new TutorialInfo();
      docuInfos.getThird().add(info);
      newInfo = true;
    }
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = 1.0;
    c.weighty = 0;
    c.insets = new Insets(0, 0, 0, 0);
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1.0;

    JLabel label = new ResourceLabel("save_as_template.tutorial.title");

    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.insets = new Insets(0, 0, 6, 6);

    panel.add(label, c);
    c.weightx = 1.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 6, 0);
    c.fill = GridBagConstraints.BOTH;
    JTextField titleField = new JTextField(info.getDescription());
    // Each change to the text is copied into the tutorial info right away, so nothing has to be
    // collected when the template is built.
    titleField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        info.setTitle(titleField.getText());
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        info.setTitle(titleField.getText());
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        info.setTitle(titleField.getText());
      }
    });
    // Only an entry that already existed has a stored title to show; setting the text here fires
    // the listener and writes the same title back.
    if (!newInfo) {
      titleField.setText(info.getTitle());
    }
    panel.add(titleField, c);

    label = new ResourceLabel("save_as_template.tutorial.description");

    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.insets = new Insets(0, 0, 6, 6);

    panel.add(label, c);
    c.weightx = 1.0;

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 6, 0);
    c.fill = GridBagConstraints.BOTH;

    JTextArea docuField = new JTextArea(2, 40);
    docuField.setLineWrap(true);
    docuField.setWrapStyleWord(true);
    docuField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        info.setDescription(docuField.getText());
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        info.setDescription(docuField.getText());
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        info.setDescription(docuField.getText());
      }
    });
    // Set after the listener is attached, so the info is rewritten with its own text. The same
    // holds for the process field below.
    docuField.setText(info.getDescription());
    JScrollPane descriptionPane = new ExtendedJScrollPane(docuField);
    descriptionPane.setBorder(createBorder());
    panel.add(descriptionPane, c);

    label = new ResourceLabel("save_as_template.tutorial.process");

    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.insets = new Insets(0, 0, 6, 6);

    panel.add(label, c);
    c.weightx = 1.0;

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 6, 0);
    c.fill = GridBagConstraints.BOTH;

    JTextArea processField = new JTextArea(4, 40);
    processField.setLineWrap(true);
    processField.setWrapStyleWord(true);
    processField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        info.setXml(processField.getText());
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        info.setXml(processField.getText());
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        info.setXml(processField.getText());
      }
    });
    processField.setText(info.getXml());
    JScrollPane processPane = new ExtendedJScrollPane(processField);
    processPane.setBorder(createBorder());
    panel.add(processPane, c);
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    return panel;
  }

  /**
   * Adds the operator type selector and the input port schema pane to the first screen's grid. It
   * returns null and adds nothing when the data structure extension is absent. The schema pane is
   * shown only while a type other than STANDARD is selected.
   */
  private ExtendedJScrollPane createDataStructureFields(GridBagConstraints c, JPanel panel) {
    if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
      return null;
    }
    JLabel label = new ResourceLabel("save_as_template.custom_operator_type");
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.insets = new Insets(0, 0, 6, 6);

    panel.add(label, c);
    c.weightx = 1.0;

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 6, 0);
    c.fill = GridBagConstraints.BOTH;

    customOperatorTypeField.setEditable(false);
    customOperatorTypeField.setToolTipText(label.getToolTipText());

    panel.add(customOperatorTypeField, c);

    JPanel emptyPanel = new JPanel();
    JComponent inputSchemaTable = makeInputPortSchemaTable(process.getRootOperator().getSubprocess(0).getInnerSources());
    ExtendedJScrollPane pane = new ExtendedJScrollPane(emptyPanel);
    pane.setBorder(createBorder());
    if (!Objects.equals(customOperatorTypeField.getSelectedItem(), CustomModuleUtils.CustomOperatorType.STANDARD)) {
      pane.setViewportView(inputSchemaTable);
    } else {
      pane.setVisible(false);
    }
    // Switching the type swaps the schema table in or out of the viewport and toggles visibility;
    // revalidate and repaint make the grid lay out again around the hidden pane.
    customOperatorTypeField.addActionListener(e -> {
      if (!Objects.equals(customOperatorTypeField.getSelectedItem(), CustomModuleUtils.CustomOperatorType.STANDARD)) {
        pane.setViewportView(inputSchemaTable);
        pane.setVisible(true);
      } else {
        pane.setViewportView(emptyPanel);
        pane.setVisible(false);
      }
      revalidate();
      repaint();
    });
    c.weightx = 1.0;
    c.weighty = 0.3;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(0, 0, 0, 0);
    panel.add(pane, c);
    return pane;
  }

  /**
   * Builds one row per documented port: a type combo over all known IO object names and a
   * description field, both writing into that port's info. With no ports, it shows a single notice
   * label instead.
   */
  private JComponent makePortTable(boolean input) {
    List<PortInfo> portInfos = input ? docuInfos.getFirst() : docuInfos.getSecond();
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = 1.0;
    c.weighty = 0;
    c.insets = new Insets(0, 0, 0, 0);
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1.0;
    boolean noPorts = true;

    String[] portOptions = OperatorService.getIOObjectsNames().toArray(new String[0]);
    for (final PortInfo portInfo : portInfos) {
      String name = input ? "input" : "result";
      JLabel portNameLabel = new JLabel(name);
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.gridwidth = GridBagConstraints.RELATIVE;
      c.insets = new Insets(0, 0, 6, 6);
      panel.add(portNameLabel, c);
      c.weightx = 1.0;

      c.gridwidth = GridBagConstraints.REMAINDER;
      c.insets = new Insets(0, 0, 6, 0);
      c.fill = GridBagConstraints.BOTH;
      JPanel portPanel = new JPanel(new BorderLayout());
      ExtendedJComboBox<String> typeBox = new ExtendedJComboBox<>(portOptions);
      typeBox.setSelectedItem(portInfo.getPortType());
      typeBox.setPrototypeDisplayValue("type description here");
      // Item events fire for both deselection and selection, and each sets the type from the
      // current selection, so the last event leaves the newly chosen name.
      typeBox.addItemListener(e -> portInfo.setPortType((String) typeBox.getSelectedItem()));

      JTextField docuField = new JTextField(portInfo.getDescription());
      docuField.getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
          portInfo.setDescription(docuField.getText());
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
          portInfo.setDescription(docuField.getText());
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
          portInfo.setDescription(docuField.getText());
        }
      });
      portPanel.add(typeBox, BorderLayout.WEST);
      portPanel.add(docuField, BorderLayout.CENTER);
      panel.add(portPanel, c);
      noPorts = false;
    }
    if (noPorts) {
      JLabel label = new ResourceLabel("save_as_template.no_ports_connected");

      c.fill = GridBagConstraints.NONE;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.insets = new Insets(0, 0, 6, 6);

      panel.add(label, c);
    }
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    return panel;
  }

  /**
   * The first press goes ahead only if checkIfNameOk passes and opens the browser screen. The
   * second press opens the documentation screen and disables the button, so a third step cannot be
   * reached.
   */
  protected JButton makeNextButton(String i18nKey) {
    JButton button = new JButton();
    Action nextAction = new ResourceAction(i18nKey) {

      private static final long serialVersionUID = 1L;

      @Override
      public void loggedActionPerformed(ActionEvent e) {
        if (firstNext && checkIfNameOk()) {
          goToNext();
        } else if (!firstNext) {
          goToNext();
          button.setEnabled(false);
        }
      }
    };
    button.setAction(nextAction);
    return button;
  }

  /**
   * Clears the shared container and installs the next screen. On the second step the browser panel
   * is disposed and its reference cleared, so dispose() does not release it a second time.
   */
  private void goToNext() {
    containerPanel.removeAll();
    if (firstNext) {
      // The callback is built from selectedParameters at this moment, so later checkbox changes
      // are invisible to it; the first screen is removed here anyway.
      browserPanel = new BrowserPanel(createOrderCallback(), "com/solrevex/extension/resources/generated/js/parameters.html");
      containerPanel.add(browserPanel);
      firstNext = false;
    } else {
      if (browserPanel != null) {
        browserPanel.dispose();
        browserPanel = null;
      }
      containerPanel.add(createDocuPanel());
    }
    revalidate();
    repaint();
  }

  /**
   * Packs each selected parameter as a four-element array: alias, optional flag, dependency first,
   * dependency second. A missing dependency becomes two nulls. getTemplate reads the arrays back
   * by these positions, so both methods must keep the same layout.
   */
  private CallbackAdapter createOrderCallback() {
    List<Object[]> params = new ArrayList<>(selectedParameters.size());
    for (CustomParameterInfo customParameterInfo : selectedParameters) {
      Pair<String, String> dependency = customParameterInfo.getDependency();
      params.add(new Object[]{customParameterInfo.getAlias(), customParameterInfo.isOptional(),
              dependency != null ? dependency.getFirst() : null,
              dependency != null ? dependency.getSecond() : null});
    }
    order = new CallbackAdapter(params);
    return order;
  }

  /**
   * Adds a repository location row only for connected ports, each labelled with the port name.
   * With no connected port, it shows a notice instead.
   */
  private JComponent makeInputPortSchemaTable(OutputPorts innerSources) {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = 1.0;
    c.weighty = 0;
    c.insets = new Insets(0, 0, 0, 0);
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1.0;
    boolean noPorts = true;

    for (final OutputPort outputPort : innerSources.getAllPorts()) {
      if (outputPort.isConnected()) {
        JLabel portNameLabel = new JLabel(outputPort.getName());
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.insets = new Insets(0, 0, 6, 6);
        panel.add(portNameLabel, c);
        c.weightx = 1.0;

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(0, 0, 6, 0);
        c.fill = GridBagConstraints.BOTH;

        RepositoryLocationValueCellEditor repositoryLocationSelector = new RepositoryLocationValueCellEditor(new ParameterTypeRepositoryLocation("", "", true, false, true, false, false));
        // The editor is registered under the port name before its component is added, so
        // reloadFromTemplate and getTemplate can reach it by name.
        inputPortsSchemaEditors.put(outputPort.getName(), repositoryLocationSelector);
        panel.add(repositoryLocationSelector.getTableCellEditorComponent(null, null, false, 0, 0), c);
        noPorts = false;
      }
    }
    if (noPorts) {
      JLabel label = new ResourceLabel("save_as_template.no_inner_sources");
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.insets = new Insets(0, 0, 6, 6);
      panel.add(label, c);
    }
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    return panel;
  }

  /**
   * Makes table containing check-boxes, names and documentations of all operators and there parameter types from the given {@link Operator} and its subtree.
   * The parameters have TextFields for documentation/aliases and are selectable.
   *
   * @param operator         the operator to inspect. all parameters are recursively gathered.
   * @param templateParameters a {@link Map} of operator-names and parameter-names with corresponding {@link CustomParameterInfo objects} already stored. Can be {@code null} to derive the values from the operator itself
   * @param definesOptionals define if the loaded template defines their optionals. If {@code false} parameters are assumed to be mandatory
   * @return a Component with all operators and parameters as row.
   */
  private JComponent makeCheckboxTable(Operator operator, Map<String, Map<String, CustomParameterInfo>> templateParameters, boolean definesOptionals) {
    // The root operator comes first, followed by all inner operators of a chain; that order
    // decides which parameter counts as the first non-default one.
    List<Operator> ops = new ArrayList<>();
    ops.add(operator);
    if (operator instanceof OperatorChain) {
      ops.addAll(((OperatorChain) operator).getAllInnerOperators());
    }
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = 1.0;
    c.weighty = 0;
    c.insets = new Insets(0, 0, 0, 0);
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;

    // Threaded through every addParameter call across all operators, so without a template at most
    // one parameter in the whole tree is selected automatically.
    boolean first = true;
    for (Operator op : ops) {
      // Disabled operators and operators without parameter types get no row; hidden parameter
      // types are skipped further down.
      if (op.isEnabled()) {
        JPanel operatorPanel = new JPanel(new BorderLayout());
        Collection<ParameterType> parameterTypes = op.getParameters().getParameterTypes();
        if (parameterTypes.isEmpty()) {
          continue;
        }
        JLabel label = new JLabel("<html>" + op.getName() + "<br/><small>" + op.getOperatorDescription().getName() + "</small></html>");
        label.setIcon(op.getOperatorDescription().getSmallIcon());
        label.setPreferredSize(new Dimension(190, 50));
        label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        label.setVerticalAlignment(SwingConstants.TOP);
        operatorPanel.add(label, BorderLayout.WEST);

        // Four columns, matching the four components addParameter adds per parameter: checkbox,
        // current value, alias field and documentation field.
        GridLayout layout = new GridLayout(0, 4);
        layout.setHgap(6);
        layout.setVgap(6);
        JPanel parameterPanel = new JPanel(layout);

        int added = 0;

        Map<String, CustomParameterInfo> parameterMap = templateParameters != null ? templateParameters.get(op.getName()) : null;
        for (ParameterType type : parameterTypes) {
          if (!type.isHidden()) {
            first = addParameter(type, op, parameterPanel, first, parameterMap, templateParameters != null, definesOptionals);
            added++;
          }
        }
        if (added == 1) {
          parameterPanel.add(new JLabel(""));
        }
        operatorPanel.add(parameterPanel, BorderLayout.CENTER);

        operatorPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0,
            0, 1, 0, Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
        panel.add(operatorPanel, c);
      }
    }
    // A filler with full vertical weight pushes the operator rows to the top of the scroll pane.
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1.0;
    panel.add(new JPanel(new BorderLayout()), c);
    return panel;
  }

  /**
   * Adds a {@link ParameterType} to the given panel for the {@link Operator} definition
   *
   * @param type             the parameter type to add
   * @param op               the operator owning the parameter type
   * @param parameterPanel   panel to add the parameter to
   * @param first            {@code true} if no parameter has been selected automatically yet
   * @param infoMap          the map of {@link CustomParameterInfo}s to supply
   * @param hasMap           {@code true} if only parameters found in the map are selected; otherwise the first parameter with a non-default value is selected
   * @param definesOptionals define if the loaded template defines their optionals. If {@code false} parameters are assumed to be mandatory
   * @return {@code true} if still no parameter has been selected automatically
   */
  private boolean addParameter(ParameterType type, Operator op, JPanel parameterPanel, boolean first, Map<String, CustomParameterInfo> infoMap, boolean hasMap,
                               boolean definesOptionals) {
    // The checkbox starts unticked, and the alias and documentation fields start hidden; both are
    // turned on only by the user or by the automatic selection at the end.
    JCheckBox box = new JCheckBox(type.getKey());
    box.setSelected(false);
    parameterPanel.add(box);
    // Each call creates a new info object for this operator and parameter key. Ticking the box
    // adds that object to selectedParameters, and the listeners below keep its alias and
    // documentation in sync with the fields.
    final CustomParameterInfo opp = new CustomParameterInfo(op.getName(), type.getKey());
    opp.setDocumentation(type.getDescription());
    opp.setOptional(type.isOptional());
    String current;
    String full = "";
    try {
      current = op.getParameterAsString(type.getKey());
      if (current == null) {
        current = "";
      }
      full = current;
      // Long values are shortened for display; the default check at the end compares the full
      // value. For example, a 35-character value becomes its first 28 characters plus "[...]", 33
      // characters in all.
      if (current.length() > 30) {
        current = current.substring(0, 28) + "[...]";
      }
    } catch (UndefinedParameterError e1) {
      current = "";
    }

    final JLabel currentLabel = new JLabel(current);
    parameterPanel.add(currentLabel);
    JTextField aliasField = new JTextField(type.getKey());
    aliasField.setPreferredSize(new Dimension(box.getWidth(), aliasField.getPreferredSize().height));
    aliasField.setVisible(false);
    aliasField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        opp.setAlias(aliasField.getText());
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        opp.setAlias(aliasField.getText());
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        opp.setAlias(aliasField.getText());
      }
    });
    parameterPanel.add(aliasField);
    JTextField docuField = new JTextField(type.getDescription());
    docuField.setPreferredSize(new Dimension(box.getWidth(), docuField.getPreferredSize().height));
    docuField.setCaretPosition(0);
    docuField.setVisible(false);
    docuField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        opp.setDocumentation(docuField.getText());
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        opp.setDocumentation(docuField.getText());
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        opp.setDocumentation(docuField.getText());
      }
    });
    parameterPanel.add(docuField);
    // Unticking removes this exact info object, so alias or documentation edits are dropped from
    // the template but kept in the hidden fields if the box is ticked again.
    box.addActionListener(e -> {
      if (box.isSelected()) {
        selectedParameters.add(opp);
        aliasField.setVisible(true);
        docuField.setVisible(true);
      } else {
        selectedParameters.remove(opp);
        docuField.setVisible(false);
        aliasField.setVisible(false);
      }
    });
    // Values from a loaded template overwrite the field defaults; setting the text fires the
    // listeners, so the info object picks them up. Empty stored strings keep the parameter key and
    // type description.
    CustomParameterInfo parameterInfo = infoMap == null ? null : infoMap.get(type.getKey());
    if (parameterInfo != null) {
      String storedAlias = parameterInfo.getAlias();
      if (storedAlias != null && !storedAlias.isEmpty()) {
        aliasField.setText(storedAlias);
      }
      String storedDescription = parameterInfo.getDocumentation();
      if (storedDescription != null && !storedDescription.isEmpty()) {
        docuField.setText(storedDescription);
      }
      // When the template does not record optional flags, the flag from the parameter type stays
      // in place.
      if (definesOptionals) {
        opp.setOptional(parameterInfo.isOptional());
      }
      opp.setDependency(parameterInfo.getDependency());
    }

    // With a template, exactly the parameters listed in it are ticked. Without one, only the first
    // parameter whose full value differs from its default string is ticked. For example, a default
    // of 10 and a current value of 25 selects it if nothing was selected earlier, and every later
    // parameter stays unticked because first turns false.
    if (parameterInfo != null || (!hasMap && first && !full.equals(type.toString(type.getDefaultValue())))) {
      box.setSelected(true);
      selectedParameters.add(opp);
      aliasField.setVisible(true);
      docuField.setVisible(true);
      first = false;
    }
    return first;
  }

  /**
   * ask the user which custom operator file to reload and reload the data.
   */
  private void loadFromFile() {
    String selectLocation = RepositoryLocationChooser.selectLocation(null, null, SolreVexGUI.getMainFrame(), true, false, true, true, false, RepositoryUtils.CUSTOM_OPERATORS_FILTER,
        "process_defined_operators.reload_from_file");
    if (StringUtils.trimToNull(selectLocation) == null) {
      return;
    }

    Path path = RepositoryUtils.locationToCusopPath(selectLocation);
    final File selectedFile = path != null ? path.toFile() : null;

    if (selectedFile != null && selectedFile.exists()) {
      // Parses the file off the calling thread and applies the template in done(). An execution
      // failure is reported with its underlying cause; an interruption restores the thread's
      // interrupt flag before reporting.
      new MultiSwingWorker<CustomOperatorTemplate, Void>() {

        @Override
        protected CustomOperatorTemplate doInBackground() throws Exception {
          try (FileInputStream in = new FileInputStream(selectedFile)) {
            return new CustomOperatorTemplate(in);
          }
        }

        @Override
        protected void done() {
          try {
            CustomOperatorTemplate template = get();
            reloadFromTemplate(template);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            SwingTools.showSimpleErrorMessage("process_defined_operators.file_open_failed", e);
          } catch (ExecutionException e) {
            SwingTools.showSimpleErrorMessage("process_defined_operators.file_open_failed", e.getCause());
          }
        }
      }.start();
    } else {
      SwingTools.showVerySimpleErrorMessage("process_defined_operators.no_file");
    }
  }

  /**
   * Reloads the GUI from the given template
   *
   * @param template the template to show
   */
  public void reloadFromTemplate(CustomOperatorTemplate template) {
    nameField.setText(template.getName());
    // The icon field holds the name without its extension; getTemplate adds it back. For example,
    // "gear.png" is shown as "gear".
    iconField.setText(template.getIcon().replace(".png", ""));
    synopsisField.setText(template.getSynopsis());
    descriptionField.setText(template.getDescription());
    CustomModuleUtils.CustomOperatorType customOperatorType = template.getCustomOperatorType();
    // A non-standard template falls back to STANDARD when the data structure extension is missing.
    // Otherwise, each stored schema location is written into the editor for the port of the same
    // name, and names without an editor are ignored.
    if (!customOperatorType.equals(CustomModuleUtils.CustomOperatorType.STANDARD)) {
      if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
        LogService.getRoot().warning("Reloading custom operator definition of type: " + customOperatorType +
            ", but data structure extension is not available. Only a standard custom operator will be created");
        customOperatorType = CustomModuleUtils.CustomOperatorType.STANDARD;
      } else {
        for (Map.Entry<String, String> entry : template.getInputPortSchemaMap().entrySet()) {
          RepositoryLocationValueCellEditor cellEditor = inputPortsSchemaEditors.get(entry.getKey());
          if (cellEditor != null) {
            cellEditor.getTableCellEditorComponent(null, entry.getValue(), false, 0, 0);
          }
        }
      }
    }

    customOperatorTypeField.setSelectedItem(customOperatorType);
    Collection<CustomParameterInfo> parameters = template.getParameters();
    // Groups stored parameters by operator name, then by parameter key, for lookup in
    // addParameter. It also records each parameter's position in the template. For example, stored
    // entries (Read, file) and (Filter, cond) get positions 0 and 1.
    Map<String, Map<String, CustomParameterInfo>> templateParameters = new HashMap<>();
    Map<Pair<String, String>, Integer> sortingMap = new HashMap<>();
    int index = 0;
    for (CustomParameterInfo customParameterInfo : parameters) {
      Map<String, CustomParameterInfo> stringInfoMap = templateParameters.computeIfAbsent(customParameterInfo.getOperator(), k -> new HashMap<>());
      stringInfoMap.put(customParameterInfo.getParameter(), customParameterInfo);
      sortingMap.put(new Pair<>(customParameterInfo.getOperator(), customParameterInfo.getParameter()), index++);
    }
    // Cleared before the table is rebuilt, because addParameter adds every matched parameter to
    // this set as it creates the rows.
    selectedParameters.clear();
    JComponent checkboxTable = makeCheckboxTable(process.getRootOperator(), templateParameters, template.definesOptionals());

    List<CustomParameterInfo> asList = new ArrayList<>(selectedParameters);
    // Parameters found in the template keep the template's order. A parameter without a stored
    // position sorts before those with one, and two such parameters fall back to their natural
    // ordering.
    asList.sort((o11, o2) -> {
      Integer forO1 = sortingMap.get(new Pair<>(o11.getOperator(), o11.getParameter()));
      Integer forO2 = sortingMap.get(new Pair<>(o2.getOperator(), o2.getParameter()));
      if (forO1 != null) {
        if (forO2 != null) {
          return forO1 - forO2;
        }
        return 1;
      }
      if (forO2 != null) {
        return -1;
      }
      // neither has order
      return o11.compareTo(o2);
    });
    // Refilled in sorted order so that the browser step and getTemplate see the template's order.
    selectedParameters.clear();
    selectedParameters.addAll(asList);

    Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> storedDocuInfos = template.getDocuInfos();
    // Stored port infos replace the current ones by position; the tutorial list is replaced as a
    // whole.
    loadStoredPorts(storedDocuInfos, true);
    loadStoredPorts(storedDocuInfos, false);
    docuInfos.getThird().clear();
    docuInfos.getThird().addAll(storedDocuInfos.getThird());

    tablePane.setViewportView(checkboxTable);

  }

  /**
   * Copies stored port infos over the current ones index by index, up to the shorter list. With 3
   * stored and 2 current ports, both current entries are replaced and the third stored one is
   * dropped; with 1 stored and 2 current, the second keeps its derived info.
   */
  private void loadStoredPorts(Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> storedDocuInfos, boolean input) {
    List<PortInfo> storedPorts = input ? storedDocuInfos.getFirst() : storedDocuInfos.getSecond();
    List<PortInfo> actualPorts = input ? docuInfos.getFirst() : docuInfos.getSecond();
    for (int i = 0; i < Math.min(storedPorts.size(), actualPorts.size()); i++) {
      actualPorts.set(i, storedPorts.get(i));
    }
  }


  public boolean isOk() {
    return ok;
  }

  /**
   * Creates the new template from the current state of the GUI.
   *
   * @return the new custom operator template.
   */
  public CustomOperatorTemplate getTemplate() {
    String name = nameField.getText();
    String icon = "painters_palette.png";
    String definedIcon = iconField.getText();
    if (definedIcon != null && !definedIcon.isEmpty()) {
      icon = definedIcon.trim() + ".png";
    }
    boolean[] finalOptionals = null;
    List<Pair<String, String>> finalDependencies = null;
    Set<CustomParameterInfo> selectedOptional;
    // Once the browser step has run, its values decide both the order and the optional and
    // dependency flags. Each alias is mapped to its row index, and the selected parameters are
    // sorted by that index. For example, rows [b, true, null, null] and [a, false, op, p] sort b
    // before a; b becomes optional without a dependency, and a becomes mandatory and depends on
    // (op, p).
    if (order != null) {
      Map<String, Integer> orderMap = new HashMap<>();
      List<Object[]> orderValues = order.getValues();
      finalOptionals = new boolean[orderValues.size()];
      finalDependencies = new ArrayList<>(orderValues.size());
      for (int i = 0; i < orderValues.size(); i++) {
        orderMap.put(Objects.toString(orderValues.get(i)[0]), i);
        finalOptionals[i] = (boolean) orderValues.get(i)[1];
        if (orderValues.get(i)[2] != null && orderValues.get(i)[3] != null) {
          finalDependencies.add(new Pair<>(Objects.toString(orderValues.get(i)[2]), Objects.toString(orderValues.get(i)[3])));
        } else {
          finalDependencies.add(null);
        }
      }
      // Sorting by alias index relies on aliases being distinct, which checkIfNameOk checks before
      // the browser step; two entries with the same index would merge in the tree set.
      selectedOptional = new TreeSet<>(Comparator.comparingInt(info -> orderMap.get(info.getAlias())));
    } else {
      selectedOptional = new TreeSet<>(CustomParameterInfo::compareTo);
    }
    selectedOptional.addAll(selectedParameters);

    // The flags are applied by iteration position, so the sorted set must match the order of the
    // value rows.
    if (finalOptionals != null) {
      int index = 0;
      for (CustomParameterInfo customParameterInfo : selectedOptional) {
        customParameterInfo.setOptional(finalOptionals[index]);
        customParameterInfo.setDependency(finalDependencies.get(index));
        index++;
      }
    }
    // Non-standard types also store each input port's chosen repository location, keyed by port
    // name in registration order.
    if (!customOperatorTypeField.getSelectedItem().equals(CustomModuleUtils.CustomOperatorType.STANDARD)) {
      Map<String, String> inputPortMap = new LinkedHashMap<>();
      for (Map.Entry<String, RepositoryLocationValueCellEditor> entry : inputPortsSchemaEditors.entrySet()) {
        String portName = entry.getKey();
        RepositoryLocationValueCellEditor cellEditor = entry.getValue();
        inputPortMap.put(portName, (String) cellEditor.getCellEditorValue());
      }
      return new CustomOperatorTemplate(name, icon, synopsisField.getText(), descriptionField.getText(),
          (CustomModuleUtils.CustomOperatorType) customOperatorTypeField.getSelectedItem(), inputPortMap, selectedOptional, docuInfos);
    }
    return new CustomOperatorTemplate(name, icon, synopsisField.getText(), descriptionField.getText(), selectedOptional, docuInfos);
  }

  /**
   * Rejects an empty name, a name containing a slash, and duplicate aliases among the selected
   * parameters; each failure shows its own message and returns false.
   */
  private boolean checkIfNameOk() {
    String name = nameField.getText();
    if (name == null || name.length() == 0) {
      SwingTools.showVerySimpleErrorMessage("no_template_name");
      return false;
    }
    if (name.contains("/")) {
      SwingTools.showVerySimpleErrorMessage("no_separator_in_name");
      return false;
    }
    String first = findFirstDoubleAlias();
    if (first != null) {
      SwingTools.showVerySimpleErrorMessage("template.double_alias", first);
      return false;
    }
    return true;
  }

  /**
   * returns {@code null} if there are no aliases that are qual to each other
   *
   * @return the first alias that is equal to a already checked one. Or {@code null} if there are no duplicates
   */
  private String findFirstDoubleAlias() {
    Set<String> aliases = new HashSet<>();
    for (CustomParameterInfo selectedParameter : selectedParameters) {
      String alias = selectedParameter.getAlias();
      if (aliases.contains(alias)) {
        return alias;
      }
      aliases.add(alias);
    }
    return null;
  }

  @Override
  protected void ok() {
    // The dialog stays open when validation fails, so the user can correct the name or the
    // aliases.
    if (checkIfNameOk()) {
      ok = true;
      dispose();
    }
  }

  @Override
  protected void cancel() {
    ok = false;
    dispose();
  }

  /**
   * Also releases the browser panel if the dialog closes while the browser screen is still
   * showing.
   */
  @Override
  public void dispose() {
    super.dispose();
    if (browserPanel != null) {
      browserPanel.dispose();
    }
  }
}
