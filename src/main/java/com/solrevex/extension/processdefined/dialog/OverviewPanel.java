/*
 * Builds the Swing form for defining a custom operator from a process: name, icon, an optional
 * color, an optional operator type with per-port repository location editors, and a scrollable
 * checkbox table of operator parameters. Every form row is laid out in one GridBagLayout by
 * reusing a single GridBagConstraints, with a RELATIVE-width label followed by a REMAINDER-width
 * field. The parameter table walks the root operator's tree, and each checkbox adds or removes a
 * CustomParameterInfo in the shared selectedParameters set, which callers read through
 * getSelectedParameters. loadSelectedParameters rebuilds that table from a template map and then
 * reorders the set with a sorting map.
 */
package com.solrevex.extension.processdefined.dialog;

import com.solrevex.SolreVex;
import com.solrevex.extension.PluginInitCustomOperatorCreator;
import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.operator.CustomSubprocess;
import com.solrevex.extension.processdefined.util.CustomModuleUtils.CustomOperatorType;
import com.solrevex.extension.processdefined.util.CustomParameterInfo;
import com.solrevex.gui.properties.celleditors.value.ColorValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.RepositoryLocationValueCellEditor;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.components.LinkRemoteButton;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeColor;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.RMUrlHandler;
import com.solrevex.tools.container.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel to define a custom operator from a process.
 */
public class OverviewPanel extends JPanel {

	private static final long serialVersionUID = -4897200177390173103L;

	/**
	 * Resolved once at class load from the GUI label resources and opened by ICON_ACTION.
	 */
	private static final String ICON_LINK = I18N.getGUILabel("process_defined_operators.icon_search.url");

	/**
	 * A single static action shared by every panel instance; it backs the link button placed to
	 * the right of the icon field.
	 */
	private static final Action ICON_ACTION = new ResourceAction("process_defined_operators.icon_search") {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(ActionEvent e) {
			RMUrlHandler.openInBrowser(ICON_LINK);
		}
	};

	/**
	 * Supplies the operator tree for the parameter table and the inner ports of the first
	 * subprocess; hasCustomSubprocess also queries it.
	 */
	private final transient com.solrevex.Process process;
	/**
	 * Filled and emptied by the checkbox listeners created in addParameter. Insertion order is
	 * kept, and loadSelectedParameters relies on that to store its sorted order. Callers receive
	 * this exact instance.
	 */
	private final transient Set<CustomParameterInfo> selectedParameters = new LinkedHashSet<>();

	private final JTextField nameField = new JTextField();
	private final JTextField iconField = new JTextField();
	/**
	 * Built from a color parameter type with empty key and description and a white default; only
	 * its editor component is shown, inside getColorPanel.
	 */
	private final ColorValueCellEditor color =
			new ColorValueCellEditor(new ParameterTypeColor("", "", Color.WHITE));
	/**
	 * Index 0 means no custom color, and getColor then returns null. Index 1 reveals the color
	 * editor, and its value is used.
	 */
	private final JComboBox<String> colorCombobox =
			new JComboBox<>(new String[]{I18N.getGUILabel("save_as_template.color.extension.label"), I18N.getGUILabel("save_as_template.color.operator.label")});

	private final JComboBox<CustomOperatorType> customOperatorTypeField =
			new JComboBox<CustomOperatorType>(CustomOperatorType.values());

	/**
	 * Keyed by inner source port name and filled only for connected ports. It stays empty when
	 * createDataStructureFields returns early.
	 */
	private final transient Map<String, RepositoryLocationValueCellEditor> inputPortsSchemaEditors = new LinkedHashMap<>();

	/**
	 * Keyed by inner sink port name, with the same filling rules as inputPortsSchemaEditors.
	 */
	private final transient Map<String, RepositoryLocationValueCellEditor> outputPortsVisConfigEditors = new LinkedHashMap<>();

	/**
	 * Its viewport content is replaced by loadSelectedParameters when a template is loaded.
	 */
	private final ExtendedJScrollPane tablePane;

	/**
	 * Create a new panel for a process definition.
	 *
	 * @param process
	 * 		the process
	 * @param openAction
	 * 		the action for the button next to the name field
	 */
	OverviewPanel(com.solrevex.Process process, Action openAction) {
		super(new GridBagLayout());
		this.process = process;

		// Built without a template map, so addParameter preselects the first parameter whose value
		// differs from its default. This already fills selectedParameters.
		tablePane = new ExtendedJScrollPane(makeCheckboxTable(process.getRootOperator(), null, false));

		GridBagConstraints c = new GridBagConstraints();
		// Aligns labels with the text baseline of the fields beside them.
		c.anchor = GridBagConstraints.BASELINE_LEADING;

		// name
		JLabel label = new ResourceLabel("save_as_template.name");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		// RELATIVE puts the label in the next-to-last cell, and the following REMAINDER component
		// closes the row.
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(nameField);
		this.add(label, c);

		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		this.add(nameField, c);

		// The name field fills the center of a BorderLayout wrapper, with the open button on the
		// east, separated by a 10-pixel strut.
		JButton openButton = new JButton(openAction);
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.add(nameField, BorderLayout.CENTER);
		JPanel wrapper2 = new JPanel(new BorderLayout());
		wrapper2.add(openButton, BorderLayout.EAST);
		wrapper2.add(Box.createHorizontalStrut(10), BorderLayout.CENTER);
		wrapper.add(wrapper2, BorderLayout.EAST);
		this.add(wrapper, c);

		// icon
		label = new ResourceLabel("save_as_template.icon");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		this.add(label, c);

		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		// The link button sits east of the icon field and triggers ICON_ACTION.
		LinkRemoteButton iconLink = new LinkRemoteButton(ICON_ACTION);
		JPanel container = new JPanel(new BorderLayout());
		container.add(iconField, BorderLayout.CENTER);
		container.add(iconLink, BorderLayout.EAST);
		this.add(container, c);

		// The color row is added only when the running version is above the constant from
		// PluginInitCustomOperatorCreator; otherwise colorCombobox stays at index 0 and getColor
		// returns null.
		if (SolreVex.getVersion().isAbove(PluginInitCustomOperatorCreator.COLOR_SUPPORT_STUDIO_VERSION)) {
			// color
			label = new ResourceLabel("save_as_template.color");
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.gridwidth = GridBagConstraints.RELATIVE;
			c.insets = new Insets(0, 0, 6, 6);
			this.add(label, c);

			c.weightx = 1.0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(0, 0, 6, 0);
			c.fill = GridBagConstraints.BOTH;
			this.add(getColorPanel(), c);
		}

		// data structure fields, only added if the data structure extension is present
		createDataStructureFields(c, this);

		// fill is still BOTH from the last field row, and weighty 0.85 gives the table most of the
		// spare vertical space.
		tablePane.setBorder(ButtonDialog.createBorder());

		c.weightx = 1.0;
		c.weighty = 0.85;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 0, 0);
		this.add(tablePane, c);
	}

	/**
	 * The editor component is requested with a null table and starts hidden, which matches the
	 * combobox's initial index 0. The listener shows it for any index other than 0, so setColor's
	 * index changes also toggle it.
	 */
	private JPanel getColorPanel() {

		Component colorComponent = color.getTableCellEditorComponent(null, null, false, 0, 0);
		colorComponent.setVisible(false);
		JPanel container = new JPanel(new BorderLayout());
		container.add(colorCombobox, BorderLayout.WEST);
		JPanel colorComponentPanel = new JPanel(new BorderLayout());
		colorComponentPanel.add(Box.createHorizontalStrut(7), BorderLayout.WEST);
		colorComponentPanel.add(colorComponent, BorderLayout.CENTER);
		container.add(colorComponentPanel, BorderLayout.CENTER);

		colorCombobox.addActionListener(e -> colorComponent.setVisible(!(colorCombobox.getSelectedIndex() == 0)));
		return container;
	}

	/**
	 * Adds the operator type row and two port editor panes, and does nothing when the data
	 * structure extension is absent. Both port tables are built eagerly from subprocess 0 of the
	 * root operator, so their editor maps are filled even while the panes are hidden.
	 */
	private void createDataStructureFields(GridBagConstraints c, JPanel panel) {
		if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
			return;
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
		// Keeps the combobox a pick list of the enum constants.
		customOperatorTypeField.setEditable(false);
		customOperatorTypeField.setToolTipText(label.getToolTipText());
		panel.add(customOperatorTypeField, c);

		JPanel emptyPanel = new JPanel();
		JComponent inputSchemaTable = makeInputPortSchemaTable(process.getRootOperator().getSubprocess(0).getInnerSources());
		JComponent outputVisConfigTable = makeOutputPortVisConfigTable(process.getRootOperator().getSubprocess(0).getInnerSinks());

		ExtendedJScrollPane paneInputPorts = new ExtendedJScrollPane(emptyPanel);
		paneInputPorts.setBorder(ButtonDialog.createBorder());
		ExtendedJScrollPane paneOutputPorts = new ExtendedJScrollPane(emptyPanel);
		paneOutputPorts.setBorder(ButtonDialog.createBorder());
		// The initial selection decides whether the port panes start visible; only a non-STANDARD
		// type shows them.
		if (!Objects.equals(customOperatorTypeField.getSelectedItem(), CustomOperatorType.STANDARD)) {
			paneInputPorts.setViewportView(inputSchemaTable);
			paneOutputPorts.setViewportView(outputVisConfigTable);
		} else {
			paneInputPorts.setVisible(false);
			paneOutputPorts.setVisible(false);
		}

		// Also fires when setCustomOperatorType changes the selection. revalidate and repaint are
		// needed because showing or hiding the panes changes the GridBag layout of this panel.
		customOperatorTypeField.addActionListener(e -> {
			if (!Objects.equals(customOperatorTypeField.getSelectedItem(), CustomOperatorType.STANDARD)) {
				paneInputPorts.setViewportView(inputSchemaTable);
				paneInputPorts.setVisible(true);
				paneOutputPorts.setViewportView(outputVisConfigTable);
				paneOutputPorts.setVisible(true);
			} else {
				paneInputPorts.setViewportView(emptyPanel);
				paneInputPorts.setVisible(false);
				paneOutputPorts.setViewportView(emptyPanel);
				paneOutputPorts.setVisible(false);
			}
			revalidate();
			repaint();
		});

		// Each port pane gets weighty 0.3, against 0.85 for the parameter table added later.
		c.weightx = 1.0;
		c.weighty = 0.3;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 0, 0);
		panel.add(paneInputPorts, c);
		panel.add(paneOutputPorts, c);
	}

	/**
	 * Builds one row per connected inner source (port name label plus repository location editor),
	 * registering each editor in inputPortsSchemaEditors under the port name. Unconnected ports
	 * get no row and no editor. If none is connected, a single message label is shown instead.
	 */
	private JComponent makeInputPortSchemaTable(OutputPorts innerSources) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;

		boolean noPorts = true;
		for (OutputPort outputPort : innerSources.getAllPorts()) {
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
				// Each connected port gets its own editor instance, so a value chosen for one port
				// stays separate from the others.
				RepositoryLocationValueCellEditor repositoryLocationSelector = new RepositoryLocationValueCellEditor(
						new ParameterTypeRepositoryLocation("", "", true, false, true, false, false));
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
	 * Mirrors makeInputPortSchemaTable for the inner sinks, registering editors in
	 * outputPortsVisConfigEditors.
	 */
	private JComponent makeOutputPortVisConfigTable(InputPorts innerSinks) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;

		boolean noPorts = true;
		for (InputPort inputPort : innerSinks.getAllPorts()) {
			if (inputPort.isConnected()) {
				JLabel portNameLabel = new JLabel(inputPort.getName());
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
				RepositoryLocationValueCellEditor repositoryLocationSelector = new RepositoryLocationValueCellEditor(
						new ParameterTypeRepositoryLocation("", "", true, false, true, false, false));
				outputPortsVisConfigEditors.put(inputPort.getName(), repositoryLocationSelector);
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
	 * Adds one row per enabled operator that declares at least one parameter type: a name and
	 * description label, then a grid of its non-hidden parameters. An operator whose types are all
	 * hidden still gets a row with an empty grid. The first flag is passed through addParameter
	 * across all operators, so without a template at most one parameter in the whole table is
	 * preselected.
	 */
	private JComponent makeCheckboxTable(Operator operator, Map<String, Map<String, CustomParameterInfo>> templateParameters, boolean definesOptionals) {
		List<Operator> ops = getSensibleOperators(operator);
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		boolean first = true;
		for (Operator op : ops) {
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

				// Four columns hold checkbox, current value, alias field and documentation field,
				// so each parameter fills exactly one grid row.
				GridLayout layout = new GridLayout(0, 4);
				layout.setHgap(6);
				layout.setVgap(6);
				JPanel parameterPanel = new JPanel(layout);
				int added = 0;
				// Null when there is no template or the template has no entry for this operator
				// name; addParameter then restores nothing for these parameters.
				Map<String, CustomParameterInfo> parameterMap = templateParameters != null ? templateParameters.get(op.getName()) : null;
				for (ParameterType type : parameterTypes) {
					if (type.isHidden()) {
						continue;
					}
					first = addParameter(type, op, parameterPanel, first, parameterMap, templateParameters != null, definesOptionals);
					added++;
				}
				// With one parameter the grid has four cells; the extra empty label makes five,
				// forcing a second row so the grid is two rows tall.
				if (added == 1) {
					parameterPanel.add(new JLabel(""));
				}
				operatorPanel.add(parameterPanel, BorderLayout.CENTER);
				operatorPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
				panel.add(operatorPanel, c);
			}
		}
		// A trailing filler with weighty 1 takes the leftover height, so the operator rows stack
		// at the top.
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		panel.add(new JPanel(new BorderLayout()), c);
		return panel;
	}

	private List<Operator> getSensibleOperators(Operator operator) {
		List<Operator> ops = new ArrayList<Operator>();
		addSensibleChildren(operator, ops);
		return ops;
	}

	/**
	 * Pre-order depth-first walk that lists the operator itself, then recurses into the children
	 * of every subprocess of a chain. The inner operators of a CustomSubprocess are not listed.
	 * Disabled operators are listed too and are filtered later in makeCheckboxTable.
	 */
	private void addSensibleChildren(Operator operator, List<Operator> ops) {
		ops.add(operator);

		if (operator instanceof OperatorChain && !(operator instanceof CustomSubprocess)) {
			for (ExecutionUnit subprocess : ((OperatorChain) operator).getSubprocesses()) {
				for (Operator childOperator : subprocess.getChildOperators()) {
					addSensibleChildren(childOperator, ops);
				}
			}
		}
	}

	/**
	 * Adds the four cells for one parameter and builds a CustomParameterInfo keyed by operator
	 * name and parameter key. It returns the updated first flag, which becomes false once this
	 * parameter is selected.
	 */
	private boolean addParameter(ParameterType type, Operator op, JPanel parameterPanel, boolean first, Map<String, CustomParameterInfo> infoMap, boolean hasMap, boolean definesOptionals) {
		JCheckBox box = new JCheckBox(type.getKey());
		box.setSelected(false);
		parameterPanel.add(box);

		CustomParameterInfo opp = new CustomParameterInfo(op.getName(), type.getKey());
		opp.setDocumentation(type.getDescription());
		opp.setOptional(type.isOptional());

		String current;
		String full = "";
		// current is only for display. A 40-character value shows its first 28 characters plus
		// "[...]", while full keeps all 40 for the default comparison below. An undefined
		// parameter leaves both empty.
		try {
			current = op.getParameterAsString(type.getKey());
			if (current == null) {
				current = "";
			}
			full = current;
			if (current.length() > 30) {
				current = current.substring(0, 28) + "[...]";
			}
		} catch (UndefinedParameterError e1) {
			current = "";
		}
		JLabel currentLabel = new JLabel(current);
		parameterPanel.add(currentLabel);

		JTextField aliasField = new JTextField(type.getKey());
		aliasField.setPreferredSize(new Dimension(box.getWidth(), aliasField.getPreferredSize().height));
		aliasField.setVisible(false);
		// Every edit updates the alias, including the setText calls below, which is how a stored
		// alias from the template reaches opp.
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
		// Like the alias listener, this keeps opp's documentation in sync with the field,
		// including text restored from the template.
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

		// User clicks add or remove opp and show or hide the alias and documentation fields
		// together.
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
		CustomParameterInfo parameterInfo = infoMap == null ? null : infoMap.get(type.getKey());

		// Stored alias and documentation are restored only when non-empty; otherwise the parameter
		// key and description stay. Optional and expert flags are copied only if the template
		// defines optionals, while the dependency is always copied.
		if (parameterInfo != null) {
			String storedAlias = parameterInfo.getAlias();
			if (storedAlias != null && !storedAlias.isEmpty()) {
				aliasField.setText(storedAlias);
			}
			String storedDescription = parameterInfo.getDocumentation();
			if (storedDescription != null && !storedDescription.isEmpty()) {
				docuField.setText(storedDescription);
			}
			if (definesOptionals) {
				opp.setOptional(parameterInfo.isOptional());
				opp.setExpert(parameterInfo.isExpert());
			}
			opp.setDependency(parameterInfo.getDependency());
		}
		// select parameters from the template; without a template, select the first one that differs from its default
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
	 * Selects the parameters in the table.
	 *
	 * @param template
	 * 		a loaded template
	 * @param templateParameters
	 * 		the parameter map from the template, to determine which fields to select
	 * @param sortingMap
	 * 		the map containing the sorting, which parameter should go first
	 */
	void loadSelectedParameters(CustomOperatorTemplate template, Map<String, Map<String, CustomParameterInfo>> templateParameters, Map<Pair<String, String>, Integer> sortingMap) {
		// The set is cleared first because makeCheckboxTable refills it through addParameter with
		// the template's parameters.
		selectedParameters.clear();

		JComponent checkboxTable = makeCheckboxTable(process.getRootOperator(), templateParameters, template.definesOptionals());

		List<CustomParameterInfo> asList = new ArrayList<>(selectedParameters);
		// parameters missing from the sortingMap come first in natural order,
		// the others follow in ascending order of their index
		asList.sort((o1, o2) -> {
			Integer forO1 = sortingMap.get(new Pair<>(o1.getOperator(), o1.getParameter()));
			Integer forO2 = sortingMap.get(new Pair<>(o2.getOperator(), o2.getParameter()));
			if (forO1 != null) {
				if (forO2 != null) {
					return forO1 - forO2;
				} else {
					return 1;
				}
			} else {
				if (forO2 != null) {
					return -1;
				} else {
					return o1.compareTo(o2);
				}
			}
		});

		// Reinserting into the insertion-ordered set makes its iteration follow the sorted order.
		selectedParameters.clear();
		selectedParameters.addAll(asList);

		// The rebuilt table replaces the visible one only after the set is sorted.
		tablePane.setViewportView(checkboxTable);
	}

	/**
	 * Returns the name given by the user.
	 *
	 * @return the defined name
	 */
	String getDefinedName() {
		return nameField.getText();
	}

	void setDefinedName(String name) {
		nameField.setText(name);
	}

	/**
	 * Returns the icon name given by the user.
	 *
	 * @return the icon name or {@code painters_palette.png} if no icon name has been given
	 */
	String getIconName() {
		// Example: " gear " becomes "gear.png", and empty text gives the default. Text of only
		// spaces is not empty, so it yields ".png".
		String icon = "painters_palette.png";
		String definedIcon = iconField.getText();
		if (definedIcon != null && !definedIcon.isEmpty()) {
			icon = definedIcon.trim() + ".png";
		}
		return icon;
	}

	void setIconName(String iconName) {
		iconField.setText(iconName);
	}

	/**
	 * Returns the chosen color code or {@code null} if no color is set.
	 *
	 * @return the color code or {@code null}
	 */
	String getColor() {
		// Index 0 returns null whatever the hidden editor holds. Otherwise the editor value is
		// cast to String, and a NullPointerException while reading it also yields null.
		if (colorCombobox.getSelectedIndex() == 0) {
			return null;
		}
		String colorValue = null;
		try {
			colorValue = (String) color.getCellEditorValue();
		} catch (NullPointerException e) {
			// no color value available, colorValue stays null
		}
		return colorValue;
	}

	/**
	 * Changing the index also fires the combobox listener from getColorPanel, which hides or shows
	 * the editor. A non-null string is parsed by ParameterTypeColor.string2Color.
	 */
	void setColor(String colorString) {
		if (colorString == null) {
			colorCombobox.setSelectedIndex(0);
		} else {
			colorCombobox.setSelectedIndex(1);
			color.setEditorColor(ParameterTypeColor.string2Color(colorString));
		}
	}

	/**
	 * Returns the parameters that were selected in the table.
	 *
	 * @return the selected parameters
	 */
	Set<CustomParameterInfo> getSelectedParameters() {
		// Returns the live set, so later checkbox clicks change what callers hold.
		return selectedParameters;
	}

	/**
	 * The cast holds because the combobox holds only CustomOperatorType values. The combobox is
	 * read even when it was never added to the panel.
	 */
	CustomOperatorType getCustomOperatorType() {
		return (CustomOperatorType) customOperatorTypeField.getSelectedItem();
	}

	void setCustomOperatorType(CustomOperatorType type) {
		customOperatorTypeField.setSelectedItem(type);
	}

	/**
	 * Live map keyed by inner source port name; empty if the data structure extension is absent or
	 * no inner source is connected.
	 */
	Map<String, RepositoryLocationValueCellEditor> getInputPortSchemaEditors() {
		return inputPortsSchemaEditors;
	}

	/**
	 * Live map keyed by inner sink port name, with the same empty cases as the input map.
	 */
	Map<String, RepositoryLocationValueCellEditor> getOutputPortsVisConfigEditors() {
		return outputPortsVisConfigEditors;
	}

	boolean hasCustomSubprocess() {
		// True as soon as any operator of the process is a CustomSubprocess.
		return process.getAllOperators().stream().anyMatch(o -> o instanceof CustomSubprocess);
	}
}
