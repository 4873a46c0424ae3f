/*
 * Builds the form for documenting a process and naming its ports, and writes every edit straight
 * back into the objects passed in rather than keeping copies. The constructor stacks labelled rows
 * for synopsis, description, input ports, output ports and tutorial, one label and one stretched
 * component per row. makePortTable and createPortNameField bind one row per PortInfo to that
 * PortInfo and to the port-name list at the same index. makeTutorialTable binds its fields to the
 * first TutorialInfo, adding one if the list is empty. Callers read the results from those lists
 * and text areas after the dialog closes.
 */
package com.solrevex.extension.processdefined.dialog;

import com.solrevex.extension.processdefined.util.PortInfo;
import com.solrevex.extension.processdefined.util.TutorialInfo;
import com.solrevex.gui.properties.celleditors.value.RepositoryLocationValueCellEditor;
import com.solrevex.gui.tools.ExtendedJComboBox;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.parameter.ParameterTypeProcessLocation;
import com.solrevex.repository.Entry;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.container.Pair;
import com.solrevex.tools.container.Triple;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Main Panel for giving documentation and definiting port names
 *
 */
public class DokuPanel extends JPanel {

	private static final long serialVersionUID = -4892100177390173103L;

	/**
	 * A {@link RepositoryLocationValueCellEditor} for processes in a repository, but it allows
	 * display a specific value.
	 *
	 */
	private static final class ProcessLocationWithAccess extends RepositoryLocationValueCellEditor {

		/**
		 * Creates a new RepositoryLocationValueCellEditor object with arbitrary
		 * ParameterTypeProcessLocation
		 *
		 */
		private ProcessLocationWithAccess() {
			super(new ParameterTypeProcessLocation("", "", true));
		}

		/**
		 * Narrows the repository chooser opened by this editor so that it offers only process
		 * entries.
		 */
		protected Predicate<Entry> getRepositoryFilter() {
			return RepositoryLocationChooser.ONLY_PROCESSES;
		}

		/**
		 * displays the given text in the text field of this editor
		 *
		 */
		public void setText(String text) {
			// Writes into the editor's own text field, so the stored location shows without firing
			// the cell editor listeners that update the TutorialInfo.
			super.getTextField().setText(text);
		}

	}

	/**
	 * The two text areas stay owned by the caller, and only their wrapping and placement change
	 * here. docuInfos and portNames are edited in place: the tutorial list may gain one entry, and
	 * port names are replaced by index. Each port-name list must hold at least as many entries as
	 * the matching PortInfo list, or createPortNameField throws IndexOutOfBoundsException.
	 */
	public DokuPanel(Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> docuInfos, Pair<List<String>, List<String>> portNames, JTextArea synopsisField, JTextArea descriptionField) {
		super(new GridBagLayout());

		descriptionField.setLineWrap(true);
		descriptionField.setWrapStyleWord(true);
		synopsisField.setLineWrap(true);
		synopsisField.setWrapStyleWord(true);

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.FIRST_LINE_START;


		JLabel label = new ResourceLabel("save_as_template.synopsis");
		c.insets = new Insets(0, 0, 6, 6);
		c.weightx = 0;
		// RELATIVE makes the label the next-to-last cell of its row, and REMAINDER on the
		// following component ends the row, so every section is one label plus one component.
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		label.setLabelFor(synopsisField);
		add(label, c);
		c.weightx = 1;
		// Vertical weights decide how extra height is shared: synopsis 0.05, description 0.1,
		// tutorial 0.4 and the two port tables together 0.05 plus 0.4. With at least one port that
		// totals 1.0. With none, the port rows get only 0.025 each.
		c.weighty = 0.05;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		JScrollPane descriptionPane = new ExtendedJScrollPane(synopsisField);
		descriptionPane.setBorder(ButtonDialog.createBorder());
		add(descriptionPane, c);

		label = new ResourceLabel("save_as_template.description");
		c.insets = new Insets(0, 0, 6, 6);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		label.setLabelFor(descriptionField);
		add(label, c);
		c.weightx = 1;
		c.weighty = 0.1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		descriptionPane = new ExtendedJScrollPane(descriptionField);
		descriptionPane.setBorder(ButtonDialog.createBorder());
		add(descriptionPane, c);

		label = new ResourceLabel("save_as_template.input_ports");
		c.insets = new Insets(0, 0, 6, 6);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		add(label, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		// Both tables are built before any weight is set. The port-table weights below depend only
		// on the PortInfo list sizes.
		JComponent inputDocumentationTable = makePortTable(true, docuInfos, portNames);
		JComponent outputDocumentationTable = makePortTable(false, docuInfos, portNames);

		int inputPorts = docuInfos.getFirst().size();
		int outputPorts = docuInfos.getSecond().size();
		int totalPorts = inputPorts + outputPorts;
		// guard against division by zero when no ports exist
		c.weighty = 0.025 + 0.4 / Math.max(totalPorts, 1) * inputPorts;
		descriptionPane = new ExtendedJScrollPane(inputDocumentationTable);
		descriptionPane.setBorder(ButtonDialog.createBorder());
		add(descriptionPane, c);

		label = new ResourceLabel("save_as_template.output_ports");
		c.insets = new Insets(0, 0, 6, 6);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		add(label, c);
		c.weightx = 1;
		c.weighty = 0.025 + 0.4 / Math.max(totalPorts, 1) * outputPorts;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		descriptionPane = new ExtendedJScrollPane(outputDocumentationTable);
		descriptionPane.setBorder(ButtonDialog.createBorder());
		add(descriptionPane, c);

		label = new ResourceLabel("save_as_template.tutorial");
		c.insets = new Insets(0, 0, 6, 6);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		add(label, c);
		c.weightx = 1;
		c.weighty = 0.4;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		JComponent tutorial = makeTutorialTable(docuInfos);
		descriptionPane = new ExtendedJScrollPane(tutorial);
		descriptionPane.setBorder(ButtonDialog.createBorder());
		add(descriptionPane, c);


		JPanel emptyPanel = new JPanel();

		c.weightx = 1;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 0, 0);
		add(emptyPanel, c);
	}



	/**
	 * Creates a {@link JPanel} where the user is able to define a title, description and either a
	 * {@link TutorialInfo#getLocation()} or {@link TutorialInfo#getXml()}.
	 */
	private JComponent makeTutorialTable(Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> docuInfos) {
		TutorialInfo info;
		boolean newInfo = false;
		// Only the first TutorialInfo is shown and edited, and any later entries are left
		// untouched. When the list is empty, a new one is appended so the caller finds it there
		// afterwards.
		if (!docuInfos.getThird().isEmpty()) {
			info = docuInfos.getThird().get(0);
		} else {
			info = new TutorialInfo();
			docuInfos.getThird().add(info);
			newInfo = true;
		}

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.weighty = 0.0f;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0f;

		JLabel label;

		// select the title
		label = new ResourceLabel("save_as_template.tutorial.title");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0f;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);

		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		JTextField titleField = new JTextField(info.getDescription());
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
		// The listener is already attached, so this setText also passes the stored title back
		// through setTitle.
		if (!newInfo) {
			titleField.setText(info.getTitle());
		}

		panel.add(titleField, c);

		// description
		label = new ResourceLabel("save_as_template.tutorial.description");
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0f;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(label, c);

		c.weightx = 1;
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
		// Runs after the listener is attached, so setDescription is called again with the text it
		// already holds.
		docuField.setText(info.getDescription());
		JScrollPane descriptionPane = new ExtendedJScrollPane(docuField);
		descriptionPane.setBorder(ButtonDialog.createBorder());
		panel.add(descriptionPane, c);

		// tutorial process
		JPanel labelPanel = new JPanel(new BorderLayout());
		label = new ResourceLabel("save_as_template.tutorial.process");
		labelPanel.add(label, BorderLayout.CENTER);
		String[] options = {I18N.getGUILabel("save_as_template.tutorial.process.location.label"), I18N.getGUILabel("save_as_template.tutorial.process.xml.label")};
		JComboBox<String> typeSelection = new JComboBox<>(options);
		// Must match the position of the XML label in options; index 0 is the repository location
		// choice.
		int xmlSelectionIndex = 1;
		if (info.useXML()) {
			typeSelection.setSelectedIndex(xmlSelectionIndex);
		}
		labelPanel.add(typeSelection, BorderLayout.EAST);


		// The left cell holds the label together with the type combo box, so the choice sits
		// beside the caption.
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0f;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.insets = new Insets(0, 0, 6, 6);
		panel.add(labelPanel, c);

		ProcessLocationWithAccess tutorialLocation = new ProcessLocationWithAccess();

		// Both stopping and cancelling store the editor's current value. getCellEditorValue must
		// return a String here, or the cast throws ClassCastException.
		tutorialLocation.addCellEditorListener(new CellEditorListener() {

			@Override
			public void editingStopped(ChangeEvent e) {
				info.setLocation((String) tutorialLocation.getCellEditorValue());
			}

			@Override
			public void editingCanceled(ChangeEvent e) {

				info.setLocation((String) tutorialLocation.getCellEditorValue());
			}
		});
		// Takes the editor component without a table (null table and value, row and column 0) so
		// it can sit directly in this panel.
		Component locationComponent = tutorialLocation.getTableCellEditorComponent(null, null, false, 0, 0);

		// Only one of the location editor and the XML area is visible at a time, chosen by useXML.
		// The location text is loaded only in location mode.
		if (info.useXML()) {
			locationComponent.setVisible(false);
		} else {
			tutorialLocation.setText(info.getLocation());
		}

		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		panel.add(locationComponent, c);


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
		// The XML text is loaded even when its pane starts hidden, so switching to XML shows any
		// stored content.
		processField.setText(info.getXml());
		JScrollPane processPane = new ExtendedJScrollPane(processField);
		processPane.setBorder(ButtonDialog.createBorder());
		if (!info.useXML()) {
			processPane.setVisible(false);
		}

		panel.add(processPane, c);

		// add selection listener
		typeSelection.addActionListener(e ->
		{

			if (typeSelection.getSelectedIndex() == xmlSelectionIndex) {
				info.setUseXML(true);
				processPane.setVisible(true);
				locationComponent.setVisible(false);
			} else {
				info.setUseXML(false);
				processPane.setVisible(false);
				locationComponent.setVisible(true);
			}

		});






		// The 10-pixel empty border pads the tutorial section inside its scroll pane.
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return panel;
	}

	/**
	 * creates the input or output port table from the {@link PortInfo}s in the given docuInfos.
	 *
	 * @param input
	 *            true if input, false if output
	 */
	private JComponent makePortTable(boolean input, Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> docuInfos, Pair<List<String>, List<String>> portNames) {
		// Input tables read the first lists of docuInfos and portNames, and output tables read the
		// second.
		List<PortInfo> portInfos = input ? docuInfos.getFirst() : docuInfos.getSecond();


		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.weighty = 0.0f;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0f;

		int index = 0;
		boolean noPorts = true;
		// The type choices are read once per table and shared by all rows of that table.
		String[] portOptions = OperatorService.getIOObjectsNames().toArray(new String[0]);
		List<String> portNameList = input ? portNames.getFirst() : portNames.getSecond();
		for (PortInfo portInfo : portInfos) {
			// Row numbers follow the PortInfo order, so the third PortInfo's row edits
			// portNameList at index 2.
			JTextField portNameField = createPortNameField(index, portNameList);
			index++;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			c.weighty = 0f;
			c.gridwidth = GridBagConstraints.RELATIVE;
			c.insets = new Insets(0, 0, 6, 6);
			panel.add(portNameField, c);

			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(0, 0, 6, 0);
			c.fill = GridBagConstraints.BOTH;
			JPanel portPanel = new JPanel(new BorderLayout());

			ExtendedJComboBox<String> typeBox = new ExtendedJComboBox<>(portOptions);
			// The item listener is added only after this initial selection, so setting the stored
			// type does not write back into the PortInfo.
			typeBox.setSelectedItem(portInfo.getPortType());
			// With a prototype value, JComboBox sizes itself from this sample text instead of the
			// longest option, which keeps every row's type box the same width.
			typeBox.setPrototypeDisplayValue("type description here");
			// JComboBox fires item events for both deselection and selection, and each one stores
			// the currently selected item.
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
			// Stays false after the loop only when the list is empty. In that case a single
			// message label replaces the rows.
			noPorts = false;
		}

		if (noPorts) {
			JLabel label = new ResourceLabel("save_as_template.no_ports_connected");
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			c.weighty = 0f;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(0, 0, 6, 6);
			panel.add(label, c);
		}


		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return panel;
	}

	/**
	 * A small TextField where the name of the port at the given index can be changed.
	 */
	private static JTextField createPortNameField(int index, final List<String> portNames) {
		// The 7-column width keeps the name field narrow. get throws if the list has no entry at
		// this index.
		JTextField nameField = new JTextField(portNames.get(index), 7);
		nameField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				// Each edit replaces the element at its fixed index, so the list size never
				// changes. The list must support set.
				portNames.set(index, nameField.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				portNames.set(index, nameField.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				portNames.set(index, nameField.getText());
			}
		});

		return nameField;
	}




}
