/*
 * Builds a modal dialog that turns the current process into a reusable operator template. The
 * constructor lays out name, icon, synopsis and description inputs above a scrollable table with
 * one row of checkboxes for each enabled operator that has parameters. Each checkbox adds or
 * removes an OperatorParameterPair in the shared selectedParameters set. The alias and
 * documentation fields beside it write into that same pair as the user types. On Save, ok()
 * validates the name and aliases before closing. The caller then reads isOk() and, if it is true,
 * getTemplate(), which merges the ticked pairs with every unset non-optional parameter into a
 * sorted set.
 */
package com.solrevex.extension.processdefined;

import com.solrevex.Process;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkRemoteButton;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.RMUrlHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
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

/**
 * A save dialog which lists all the operators of the given process for selection. Further, a title
 * for the new operator can be set, as well as metadata such as description and further parameter
 * mappings, which can differ from the underlying operator. For each selected parameter,
 * documentation can be given. Parameters that lack a default but are not optional, are flagged as
 * mandatory and thus are forcefully added as parameters of the template.
 */
public class SaveCustomOperatorDialog extends ButtonDialog {

	private static final long serialVersionUID = -4892200177390173103L;
	private static final String ICON_LINK = I18N.getGUILabel("process_defined_operators.icon_search.url");
	/**
	 * Static, so a single action instance is shared by every dialog. It only opens the icon search
	 * page from ICON_LINK in the browser.
	 */
	private static final Action ICON_ACTION = new ResourceAction("process_defined_operators.icon_search") {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(ActionEvent e) {
			RMUrlHandler.openInBrowser(ICON_LINK);
		}
	};

	/**
	 * Set only by ok() once validation passes and cleared by cancel(). It stays false unless Save
	 * succeeded, which is how callers tell Save from any other way of closing.
	 */
	private boolean ok = false;
	/**
	 * Holds the pairs whose checkboxes are ticked. Each pair object is created once per checkbox
	 * in addParameter and is also updated by that row's alias and documentation listeners.
	 */
	private final transient Set<OperatorParameterPair> selectedParameters = new HashSet<>();

	private final JTextField nameField = new JTextField();
	private final JTextField iconField = new JTextField();
	private final JTextArea synopsisField = new JTextArea(1, 40);
	private final JTextArea descriptionField = new JTextArea(2, 40);
	private transient Process process;

	public SaveCustomOperatorDialog(Process process) {
		// APPLICATION_MODAL makes showing the dialog block the caller until it is disposed, so
		// isOk() and getTemplate() can be read straight afterwards.
		super(ApplicationFrame.getApplicationFrame(), "save_as_template", ModalityType.APPLICATION_MODAL);

		this.process = process;

		descriptionField.setLineWrap(true);
		descriptionField.setWrapStyleWord(true);
		synopsisField.setLineWrap(true);
		synopsisField.setWrapStyleWord(true);

		// layout
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.FIRST_LINE_START;

		// title
		JLabel label = new ResourceLabel("save_as_template" + ".name");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0; // reset
		c.weighty = 0.0; // reset
		// Each row pairs a label with gridwidth RELATIVE and a field with REMAINDER, giving a
		// two-column form. The field gets weightx 1.0 so it takes the spare width.
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		label.setLabelFor(nameField);
		panel.add(label, c);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		panel.add(nameField, c);

		// icon
		label = new ResourceLabel("save_as_template.icon");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0; // reset
		c.weighty = 0.0; // reset
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		LinkRemoteButton iconLink = new LinkRemoteButton(ICON_ACTION);
		JPanel container = new JPanel(new BorderLayout());
		container.add(iconField, BorderLayout.CENTER);
		container.add(iconLink, BorderLayout.EAST);
		panel.add(container, c);

		// synopsis
		label = new ResourceLabel("save_as_template.synopsis");
		c.insets = new Insets(0, 0, 6, 6);
		c.weightx = 0.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		label.setLabelFor(synopsisField);
		panel.add(label, c);
		c.weightx = 1.0;
		// The weighty values 0.05 here, 0.1 for the description and 0.85 for the operator table
		// split the extra height so that the table gets most of it.
		c.weighty = 0.05;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		JScrollPane descriptionPane = new ExtendedJScrollPane(synopsisField);
		descriptionPane.setBorder(createBorder());
		panel.add(descriptionPane, c);

		// description
		label = new ResourceLabel("save_as_template" + ".description");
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

		// operator tree
		JScrollPane tablePane = new ExtendedJScrollPane(makeCheckboxTable(process.getRootOperator()));
		tablePane.setBorder(createBorder());
		c.weightx = 1.0;
		c.weighty = 0.85;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 0, 0);
		panel.add(tablePane, c);

		// buttons
		JButton okButton = makeOkButton("save_as_template" + "_dialog_save");
		layoutDefault(panel, 11, new AbstractButton[] { okButton, makeCancelButton() });
		// Pressing Enter in a field triggers the Save button.
		getRootPane().setDefaultButton(okButton);
	}

	private JComponent makeCheckboxTable(Operator operator) {
		// Flattens the tree into one list: the root first, then, if it is a chain, all inner
		// operators as returned by getAllInnerOperators.
		List<Operator> ops = new ArrayList<>();
		ops.add(operator);
		if (operator instanceof OperatorChain) {
			ops.addAll(((OperatorChain) operator).getAllInnerOperators());
		}

		// top-level panel
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1.0;
		c.weighty = 0.0; // not needed here
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;

		// Passed into and returned from each addParameter call, because the callee cannot change a
		// local boolean directly.
		boolean first = true;
		for (Operator op : ops) {
			// Disabled operators, and operators with no parameter types, get no row at all. Their
			// parameters can only reach the template through addMandatoryParameters.
			if (!op.isEnabled()) {
				continue;
			}

			JPanel operatorPanel = new JPanel(new BorderLayout());

			Collection<ParameterType> parameterTypes = op.getParameters().getParameterTypes();
			if (parameterTypes.isEmpty()) {
				// skip panels with no parameter entries
				continue;
			}

			// operator info label
			JLabel label = new JLabel(
					"<html>" + op.getName() + "<br/>" + "<small>" + op.getOperatorDescription().getName() + "</small></html>");
			label.setIcon(op.getOperatorDescription().getSmallIcon());
			label.setPreferredSize(new Dimension(190, 50));
			label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
			label.setVerticalAlignment(SwingConstants.TOP);
			operatorPanel.add(label, BorderLayout.WEST);

			// parameters
			GridLayout layout = new GridLayout(0, 4);
			layout.setHgap(6);
			layout.setVgap(6);
			JPanel parameterPanel = new JPanel(layout);

			// add parameters (that are not hidden)
			int added = 0;
			for (ParameterType type : parameterTypes) {
				// Hidden parameters are not shown. If every type is hidden, added stays 0 and the
				// operator still gets a row with an empty parameter grid.
				if (!type.isHidden()) {
					first = addParameter(type, op, parameterPanel, first);
					added++;
				}
			}

			// if exactly one parameter was added, we need spacing
			if (added == 1) {
				// With one parameter there are four cells. This empty fifth cell makes GridLayout
				// compute ceil(5/4) = 2 rows instead of one.
				parameterPanel.add(new JLabel(""));
			}

			// add to operator panel
			operatorPanel.add(parameterPanel, BorderLayout.CENTER);
			operatorPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
					BorderFactory.createEmptyBorder(4, 4, 4, 4)));
			panel.add(operatorPanel, c);
		}

		// padding to top, do not center
		c.fill = GridBagConstraints.BOTH;
		// The trailing filler takes weighty 1.0 while every operator row has 0.0. All extra height
		// therefore goes below the rows, and they stay packed at the top.
		c.weighty = 1.0;
		panel.add(new JPanel(new BorderLayout()), c);

		return panel;
	}

	/**
	 * Adds the four cells for one parameter and returns the updated preselection flag. The flag is
	 * false once this or an earlier parameter was preselected.
	 */
	private boolean addParameter(ParameterType type, Operator op, JPanel parameterPanel, boolean first) {
		// basic components
		JCheckBox box = new JCheckBox(type.getKey());
		box.setSelected(false);
		parameterPanel.add(box);

		// alias panel
		OperatorParameterPair opp = new OperatorParameterPair(op.getName(), type.getKey());
		String current;
		String full = "";
		try {
			// full keeps the untruncated value for the default comparison below, while current is
			// only what the label shows.
			current = op.getParameterAsString(type.getKey());
			if (current == null) {
				current = "";
			}
			full = current;
			// A 35-character value becomes its first 28 characters plus "[...]", 33 characters in
			// all. A value of exactly 30 characters is shown whole.
			if (current.length() > 30) {
				current = current.substring(0, 28) + "[...]";
			}
		} catch (UndefinedParameterError error) {
			// An undefined parameter shows as blank and leaves full as "". That empty string is
			// then compared against the default's string form.
			current = "";
		}
		JLabel currentLabel = new JLabel(current);
		parameterPanel.add(currentLabel);
		JTextField aliasField = new JTextField(type.getKey());
		aliasField.setPreferredSize(new Dimension(box.getWidth(), aliasField.getPreferredSize().height));
		aliasField.setVisible(false);
		// The alias is pushed into the pair on every edit. If the user types an alias, unticks the
		// box and ticks it again, the alias is kept, because the same pair is added back.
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

		// docu field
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

		// Ticking shows the alias and documentation fields and adds the pair. Unticking hides them
		// and removes the pair, keeping the set in step with the checkboxes.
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

		if (first) {
			// Only the first parameter in the whole dialog whose full value differs from its
			// default string is preselected. The flag is threaded through every operator by
			// makeCheckboxTable, so once one box is ticked here, no later box is ticked
			// automatically.
			if (!full.equals(type.toString(type.getDefaultValue()))) {
				// Bold marks the preselected parameter's current value as the one that differs
				// from its default.
				currentLabel.setFont(currentLabel.getFont().deriveFont(Font.BOLD));
				box.setSelected(true);
				selectedParameters.add(opp);
				aliasField.setVisible(true);
				docuField.setVisible(true);
				first = false;
			}
		}
		return first;
	}

	/**
	 * Walks the operator tree depth first through getImmediateChildren and adds a pair for each
	 * non-optional parameter that is not set. Unlike makeCheckboxTable, it does not skip disabled
	 * operators or hidden parameters. These pairs carry whatever alias and documentation a new
	 * OperatorParameterPair starts with.
	 */
	private void addMandatoryParameters(Operator operator, Set<OperatorParameterPair> selectedOptional) {
		Iterator<ParameterType> i = operator.getParameters().getParameterTypes().iterator();
		while (i.hasNext()) {
			ParameterType type = i.next();
			if (!type.isOptional() && !operator.getParameters().isSet(type.getKey())) {
				selectedOptional.add(new OperatorParameterPair(operator.getName(), type.getKey()));
			}
		}

		if (operator instanceof OperatorChain) {
			Iterator<Operator> children = ((OperatorChain) operator).getImmediateChildren().iterator();
			while (children.hasNext()) {
				addMandatoryParameters(children.next(), selectedOptional);
			}
		}
	}

	public boolean isOk() {
		return ok;
	}

	/**
	 * 
	 * @return the custom template from the dialog data
	 */
	public CustomOperatorTemplate getTemplate() {
		String name = nameField.getText();
		String icon = "painters_palette.png";
		String definedIcon = iconField.getText();
		// A blank field keeps the default icon. Otherwise " gear " becomes "gear.png", so the user
		// types the name without the extension.
		if (definedIcon != null && !definedIcon.isEmpty()) {
			icon = definedIcon.trim() + ".png";
		}
		// A TreeSet ordered by compareTo sorts the pairs. Because add keeps an existing equal
		// element, a mandatory pair that compares equal to a ticked one does not replace the
		// ticked pair or its alias.
		Set<OperatorParameterPair> selectedOptional = new TreeSet<>(OperatorParameterPair::compareTo);
		selectedOptional.addAll(selectedParameters);
		// Mandatory pairs are added after the user's choices, which is what lets the ticked
		// entries win on duplicates.
		addMandatoryParameters(process.getRootOperator(), selectedOptional);
		return new CustomOperatorTemplate(name, icon, synopsisField.getText(), descriptionField.getText(), selectedOptional);
	}

	private boolean checkIfNameOk() {
		String name = nameField.getText();
		if (name == null || name.length() == 0) {
			SwingTools.showVerySimpleErrorMessage("no_template_name");
			return false;
		} else {
			// Only runs when a name is present. A missing name is reported first, and the alias
			// check waits for the next Save.
			String first = findFirstDoubleAlias();
			if (first != null) {
				SwingTools.showVerySimpleErrorMessage("template" + ".double_alias", first);
				return false;
			}
			return true;
		}
	}

	/**
	 * Returns the first alias met twice among the ticked pairs, or null when all aliases differ.
	 * The set is a HashSet, so "first" follows hash order, not screen order. Mandatory pairs added
	 * later in getTemplate are not checked here.
	 */
	private String findFirstDoubleAlias() {
		Set<String> aliases = new HashSet<>();
		for (OperatorParameterPair selectedParameter : selectedParameters) {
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
		// On failure the dialog stays open with ok still false, so the user can correct the input
		// and save again.
		if (checkIfNameOk()) {
			this.ok = true;
			dispose();
		}
	}

	@Override
	protected void cancel() {
		// Clearing ok makes isOk() report false, so the caller ignores the dialog's data.
		this.ok = false;
		dispose();
	}

}
