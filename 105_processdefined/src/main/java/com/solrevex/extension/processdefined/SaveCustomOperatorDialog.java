/*
 * A modal dialog that turns a process into a CustomOperatorTemplate. It collects a name, icon,
 * synopsis and description, plus a choice of parameters from the process's operators. The
 * constructor builds the form and a scrollable table with one row per enabled operator that has
 * parameters. Each parameter's checkbox adds or removes a CustomParameterInfo in the shared
 * selectedParameters set, and the alias, documentation and optional inputs write into that same
 * object through listeners. Reloading reads a template file in a worker and rebuilds the table
 * with the stored choices. After a save passes the name and alias checks, getTemplate merges the
 * selection with every unset non-optional parameter of the operator tree.
 */
package com.solrevex.extension.processdefined;

import com.solrevex.Process;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkRemoteButton;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.I18N;
import com.solrevex.tools.RMUrlHandler;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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

/**
 * Dialog for saving templates of custom operators
 *
 */
public class SaveCustomOperatorDialog extends ButtonDialog {

	private static final long serialVersionUID = -4892200177390173103L;
	/**
	 * Clicking the icon link beside the icon field opens the address held in this GUI label in the
	 * browser.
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
	 * The button next to the name field uses this action to replace the dialog contents with a
	 * template read from a file.
	 */
	private final transient Action openAction = new ResourceAction(true, "process_defined_operators.reload") {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(ActionEvent e) {
			loadFromFile();
		}
	};
	/**
	 * Kept as a field so reloadFromTemplate can swap in a rebuilt table without rebuilding the
	 * rest of the form.
	 */
	private final ExtendedJScrollPane tablePane;

	/**
	 * Set to true only by ok() after the name and alias checks pass; cancel() resets it.
	 */
	private boolean ok = false;
	/**
	 * Holds the same CustomParameterInfo objects that the row listeners edit, so alias,
	 * documentation and optional changes show up here without a separate copy step; getTemplate
	 * and findFirstDoubleAlias read it.
	 */
	private final transient Set<CustomParameterInfo> selectedParameters = new HashSet<>();
	private final JTextField nameField = new JTextField();
	private final JTextField iconField = new JTextField();
	private final JTextArea synopsisField = new JTextArea(1, 40);
	private final JTextArea descriptionField = new JTextArea(2, 40);

	/**
	 * Supplies the root operator for building the table and for collecting mandatory parameters in
	 * getTemplate.
	 */
	private transient Process process;

	/**
	 * Constructs a new dialog for the given process
	 * 
	 * @param process
	 *            the process for which the custom operator will be created
	 */
	public SaveCustomOperatorDialog(Process process) {
		super(ApplicationFrame.getApplicationFrame(), "save_as_template", ModalityType.APPLICATION_MODAL);
		this.process = process;
		descriptionField.setLineWrap(true);
		descriptionField.setWrapStyleWord(true);
		synopsisField.setLineWrap(true);
		synopsisField.setWrapStyleWord(true);
		// Each form row puts a label in a RELATIVE cell and its input in a REMAINDER cell, so
		// every label and input pair ends its own grid row.
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		JLabel label = new ResourceLabel("save_as_template.name");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(nameField);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		panel.add(nameField, c);

		// A Swing component has only one parent, so adding nameField to wrapper moves it out of
		// panel; the visible name row is the field with the reload button at its right.
		JButton openButton = new JButton(openAction);
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.add(nameField, BorderLayout.CENTER);
		JPanel wrapper2 = new JPanel(new BorderLayout());
		wrapper2.add(openButton, BorderLayout.EAST);
		wrapper2.add(Box.createHorizontalStrut(10), BorderLayout.CENTER);
		wrapper.add(wrapper2, BorderLayout.EAST);
		panel.add(wrapper, c);

		label = new ResourceLabel("save_as_template.icon");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		LinkRemoteButton iconLink = new LinkRemoteButton(ICON_ACTION);
		JPanel container = new JPanel(new BorderLayout());
		container.add(iconField, BorderLayout.CENTER);
		container.add(iconLink, BorderLayout.EAST);
		panel.add(container, c);

		label = new ResourceLabel("save_as_template.synopsis");
		c.insets = new Insets(0, 0, 6, 6);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		label.setLabelFor(synopsisField);
		panel.add(label, c);
		c.weightx = 1;
		// The vertical weights 0.05, 0.1 and 0.85 share the spare height, so the parameter table
		// gets most of it when the dialog grows.
		c.weighty = 0.05;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		JScrollPane descriptionPane = new ExtendedJScrollPane(synopsisField);
		descriptionPane.setBorder(createBorder());
		panel.add(descriptionPane, c);

		label = new ResourceLabel("save_as_template.description");
		c.insets = new Insets(0, 0, 6, 6);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		label.setLabelFor(descriptionField);
		panel.add(label, c);
		c.weightx = 1;
		c.weighty = 0.1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		descriptionPane = new ExtendedJScrollPane(descriptionField);
		descriptionPane.setBorder(createBorder());
		panel.add(descriptionPane, c);

		// With no template map, the first table preselects only the first parameter whose value
		// differs from its default.
		tablePane = new ExtendedJScrollPane(makeCheckboxTable(process.getRootOperator(), null, false));
		tablePane.setBorder(createBorder());
		c.weightx = 1;
		c.weighty = 0.85;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 0, 0);
		panel.add(tablePane, c);

		JButton okButton = makeOkButton("save_as_template_dialog_save");
		layoutDefault(panel, 11, okButton, makeCancelButton());
		// Pressing Enter in the dialog triggers the save button.
		this.getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Lists the root operator first, then all inner operators, and skips disabled operators and
	 * operators without parameters. The first flag is passed through every addParameter call, so
	 * without a template at most one parameter in the whole table is preselected.
	 */
	private JComponent makeCheckboxTable(Operator operator,
			Map<String, Map<String, CustomParameterInfo>> templateParameters, boolean definesOptionals) {
		List<Operator> ops = new ArrayList<>();
		ops.add(operator);
		if (operator instanceof OperatorChain) {
			ops.addAll(((OperatorChain) operator).getAllInnerOperators());
		}
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.weighty = 0;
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
				JLabel label = new JLabel("<html>" + op.getName() + "<br/><small>"
						+ op.getOperatorDescription().getName() + "</small></html>");
				label.setIcon(op.getOperatorDescription().getSmallIcon());
				label.setPreferredSize(new Dimension(190, 50));
				label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
				label.setVerticalAlignment(SwingConstants.TOP);
				operatorPanel.add(label, BorderLayout.WEST);

				// Each parameter adds four cells: checkbox, current value, alias field, and a
				// wrapper holding the documentation field and the optional box. So each grid row
				// shows exactly one parameter.
				GridLayout layout = new GridLayout(0, 4);
				layout.setHgap(6);
				layout.setVgap(6);
				JPanel parameterPanel = new JPanel(layout);
				int added = 0;
				// Stored entries are matched by operator name, so an operator that was renamed
				// after the template was saved finds no stored parameters.
				Map<String, CustomParameterInfo> parameterMap = templateParameters != null
						? templateParameters.get(op.getName())
						: null;
				for (ParameterType type : parameterTypes) {
					if (!type.isHidden()) {
						first = addParameter(type, op, parameterPanel, first, parameterMap, templateParameters != null,
								definesOptionals);
						added++;
					}
				}
				// One parameter fills four cells, which makes one row. The blank fifth cell makes
				// GridLayout compute ceil(5/4) = 2 rows, giving the operator the same height as
				// one with two parameters.
				if (added == 1) {
					parameterPanel.add(new JLabel(""));
				}
				operatorPanel.add(parameterPanel, BorderLayout.CENTER);
				operatorPanel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
						BorderFactory.createEmptyBorder(4, 4, 4, 4)));
				panel.add(operatorPanel, c);
			}
		}
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		// This filler takes all extra vertical weight, so operator rows stay at the top instead of
		// stretching.
		panel.add(new JPanel(new BorderLayout()), c);
		return panel;
	}

	/**
	 * Builds one parameter's cells and its CustomParameterInfo, and wires the inputs to that
	 * object. Returns the updated first flag for the next call.
	 */
	private boolean addParameter(ParameterType type, Operator op, JPanel parameterPanel, boolean first,
			Map<String, CustomParameterInfo> infoMap, boolean hasMap, boolean definesOptionals) {
		JCheckBox box = new JCheckBox(type.getKey());
		box.setSelected(false);
		parameterPanel.add(box);
		CustomParameterInfo opp = new CustomParameterInfo(op.getName(), type.getKey());
		String current;
		String full = "";
		try {
			// The label shows at most about 33 characters. A 35-character value is cut to its
			// first 28 characters plus "[...]", while full keeps the whole text for the default
			// comparison below.
			current = op.getParameterAsString(type.getKey());
			if (current == null) {
				current = "";
			}
			full = current;
			if (current.length() > 30) {
				current = current.substring(0, 28) + "[...]";
			}
		} catch (UndefinedParameterError e1) {
			// An undefined parameter shows an empty label and leaves full as "", which is then
			// compared with the default.
			current = "";
		}
		JLabel currentLabel = new JLabel(current);
		parameterPanel.add(currentLabel);
		final JTextField aliasField = new JTextField(type.getKey());
		aliasField.setPreferredSize(new Dimension(box.getWidth(), aliasField.getPreferredSize().height));
		aliasField.setVisible(false);
		// Every edit copies the whole field text into the alias, so the info always matches what
		// is typed.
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
		JPanel wrapperPanel = new JPanel(new BorderLayout());
		final JTextField docuField = new JTextField(type.getDescription());
		docuField.setPreferredSize(new Dimension(box.getWidth(), docuField.getPreferredSize().height));
		// Moves the caret to the start so a long description shows its beginning rather than its
		// end.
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
		wrapperPanel.add(docuField, BorderLayout.CENTER);
		final JCheckBox optionalCheckbox = new JCheckBox("");
		optionalCheckbox.setToolTipText(I18N.getGUILabel("process_defined_operators.optional_box.tip"));
		optionalCheckbox.addActionListener(e -> opp.setOptional(optionalCheckbox.isSelected()));
		optionalCheckbox.setVisible(false);
		// The optional state starts from the parameter type; both the checkbox and the info are
		// set, because setSelected does not fire the action listener.
		optionalCheckbox.setSelected(type.isOptional());
		opp.setOptional(type.isOptional());
		wrapperPanel.add(optionalCheckbox, BorderLayout.EAST);
		parameterPanel.add(wrapperPanel);
		// Unchecking removes the info from the selection but keeps its alias and documentation, so
		// checking again restores them.
		box.addActionListener(e -> {
			if (box.isSelected()) {
				selectedParameters.add(opp);
				aliasField.setVisible(true);
				docuField.setVisible(true);
				optionalCheckbox.setVisible(true);
			} else {
				selectedParameters.remove(opp);
				docuField.setVisible(false);
				aliasField.setVisible(false);
				optionalCheckbox.setVisible(false);
			}
		});
		// Stored alias and documentation replace the prefilled values only when non-empty. setText
		// fires the document listeners, which copy the text into opp.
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
			// Stored optional flags are applied only when the template defines them; otherwise the
			// parameter type's setting stays.
			if (definesOptionals) {
				optionalCheckbox.setSelected(parameterInfo.isOptional());
				opp.setOptional(parameterInfo.isOptional());
			}
		}
		// With a template, exactly the stored parameters are selected. Without one, only the first
		// parameter whose value differs from its default string is selected; first then becomes
		// false, which blocks later ones.
		if (parameterInfo != null || (!hasMap && first && !full.equals(type.toString(type.getDefaultValue())))) {
			box.setSelected(true);
			selectedParameters.add(opp);
			aliasField.setVisible(true);
			docuField.setVisible(true);
			optionalCheckbox.setVisible(true);
			first = false;
		}
		return first;
	}

	/**
	 * Walks the operator tree through immediate children. It adds every non-optional parameter
	 * that has no value set, so the template exposes parameters the process cannot run without.
	 * The TreeSet ignores an entry already selected by the user, which keeps the user's alias.
	 */
	private void addMandatoryParameters(Operator operator, Set<CustomParameterInfo> selectedOptional) {
		Iterator<ParameterType> i = operator.getParameters().getParameterTypes().iterator();
		while (i.hasNext()) {
			ParameterType type = i.next();
			if (!type.isOptional()) {
				if (!operator.getParameters().isSet(type.getKey())) {
					selectedOptional.add(new CustomParameterInfo(operator.getName(), type.getKey()));
				}
			}
		}
		if (operator instanceof OperatorChain) {
			for (Operator child : ((OperatorChain) operator).getImmediateChildren()) {
				addMandatoryParameters(child, selectedOptional);
			}
		}
	}

	/**
	 * Returns silently on a blank choice and shows an error when the location maps to no existing
	 * file. Otherwise it parses the file in a worker, and only done() touches the dialog.
	 */
	private void loadFromFile() {
		String selectLocation = RepositoryLocationChooser.selectLocation(null, null, SolreVexGUI.getMainFrame(), true,
				false, true, true, false, RepositoryUtils.CUSTOM_OPERATORS_FILTER,
				"process_defined_operators.reload_from_file");
		if (StringUtils.trimToNull(selectLocation) == null) {
			return;
		}
		final Path path = RepositoryUtils.locationToCusopPath(selectLocation);
		final File selectedFile = path != null ? path.toFile() : null;
		if (selectedFile == null || !selectedFile.exists()) {
			SwingTools.showVerySimpleErrorMessage("process_defined_operators.no_file");
			return;
		}
		MultiSwingWorker<CustomOperatorTemplate, Void> worker = new MultiSwingWorker<CustomOperatorTemplate, Void>() {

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
					// Restores the interrupt flag before reporting, so code further up can still
					// see the interruption.
					Thread.currentThread().interrupt();
					SwingTools.showSimpleErrorMessage("process_defined_operators.file_open_failed", e);
				} catch (ExecutionException e) {
					// Parsing errors arrive wrapped; showing the cause reports the real read or
					// format failure.
					SwingTools.showSimpleErrorMessage("process_defined_operators.file_open_failed", e.getCause());
				}
			}
		};
		worker.start();
	}

	/**
	 * Sets up all the dialogs fields with the information from the given {@link CustomOperatorTemplate}.
	 * 
	 * @param template
	 *            not null providing the information to load into the dialog
	 */
	public void reloadFromTemplate(CustomOperatorTemplate template) {
		// Removes ".png" from the icon name, the reverse of getTemplate adding it, so saving again
		// does not produce ".png.png".
		nameField.setText(template.getName());
		iconField.setText(template.getIcon().replace(".png", ""));
		synopsisField.setText(template.getSynopsis());
		descriptionField.setText(template.getDescription());
		Collection<CustomParameterInfo> parameters = template.getParameters();
		// Groups stored parameters first by operator name and then by parameter key, the lookup
		// shape makeCheckboxTable and addParameter expect.
		Map<String, Map<String, CustomParameterInfo>> templateParameters = new HashMap<>();
		for (CustomParameterInfo customParameterInfo : parameters) {
			Map<String, CustomParameterInfo> stringInfoMap = templateParameters
					.computeIfAbsent(customParameterInfo.getOperator(), k -> new HashMap<>());
			stringInfoMap.put(customParameterInfo.getParameter(), customParameterInfo);
		}
		// The rebuilt rows create new info objects and register the selected ones again. Clearing
		// first drops entries whose rows no longer exist.
		selectedParameters.clear();
		tablePane.setViewportView(
				makeCheckboxTable(process.getRootOperator(), templateParameters, template.definesOptionals()));
	}

	/**
	 * @return <code>true</code> if the dialog has been closed via the Save button; <code>false</code> if canceled
	 */
	public boolean isOk() {
		return ok;
	}

	/**
	 * @return the template of the custom operator built from the current dialog contents
	 */
	public CustomOperatorTemplate getTemplate() {
		// The icon defaults to painters_palette.png. A typed name is trimmed and given ".png", so
		// "gear" becomes "gear.png".
		String name = nameField.getText();
		String icon = "painters_palette.png";
		String definedIcon = iconField.getText();
		if (definedIcon != null && !definedIcon.isEmpty()) {
			icon = definedIcon.trim() + ".png";
		}
		// The set is sorted by CustomParameterInfo's compareTo, so the template lists parameters
		// in that order no matter when they were checked.
		Set<CustomParameterInfo> selectedOptional = new TreeSet<>(CustomParameterInfo::compareTo);
		selectedOptional.addAll(selectedParameters);
		addMandatoryParameters(process.getRootOperator(), selectedOptional);
		return new CustomOperatorTemplate(name, icon, synopsisField.getText(), descriptionField.getText(),
				selectedOptional);
	}

	@Override
	protected void ok() {
		if (checkIfNameOk()) {
			ok = true;
			dispose();
		}
	}

	/**
	 * An empty name is reported first; duplicate aliases are checked only after a name is present.
	 */
	private boolean checkIfNameOk() {
		String name = nameField.getText();
		if (name == null || name.length() == 0) {
			SwingTools.showVerySimpleErrorMessage("no_template_name");
			return false;
		} else {
			String first = findFirstDoubleAlias();
			if (first != null) {
				SwingTools.showVerySimpleErrorMessage("template.double_alias", first);
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Returns the first alias seen twice among the selected parameters, or null if all differ. Two
	 * parameters both aliased "threshold" give "threshold". Which duplicate is found first follows
	 * HashSet order.
	 */
	private String findFirstDoubleAlias() {
		Set<String> aliases = new HashSet<>();
		for (CustomParameterInfo selectedParameter : selectedParameters) {
			String alias = selectedParameter.getAlias();
			if (aliases.contains(alias)) {
				return alias;
			} else {
				aliases.add(alias);
			}
		}
		return null;
	}

	@Override
	protected void cancel() {
		// Clears ok so a dialog that was saved earlier and is shown again does not report success
		// after a cancel.
		ok = false;
		dispose();
	}
}
