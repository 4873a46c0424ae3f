/*
 * Builds a Swing form that edits a template's documentation in place: synopsis and description in
 * caller-supplied text areas, tags, a name, type and description for each input and output port,
 * and one tutorial entry. The editors carry listeners that write changes straight back into the
 * DocuInfos content, the port-name lists of the Pair or the tutorial info, so callers read the
 * results from those same objects. The constructor lays out label and editor rows in a
 * GridBagLayout and builds the tags, port and tutorial sections through helper methods. Port rows
 * are matched to names by position, so the first list of the pair must line up with the input port
 * infos and the second with the output port infos.
 */
package com.solrevex.extension.processdefined.dialog;

import com.solrevex.extension.processdefined.util.DocuInfos;
import com.solrevex.extension.processdefined.util.PortInfo;
import com.solrevex.extension.processdefined.util.TutorialInfo;
import com.solrevex.gui.properties.celleditors.value.EnumerationValueCellEditor;
import com.solrevex.gui.properties.celleditors.value.RepositoryLocationValueCellEditor;
import com.solrevex.gui.tools.ExtendedJComboBox;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeProcessLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.repository.Entry;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.container.Pair;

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
 * Panel for editing the synopsis, description, tags, port documentation and tutorial of a template.
 *
 */
public class DocuPanel extends JPanel {

	private static final long serialVersionUID = -4892100177390173103L;

	/**
	 * Location editor limited to processes, with a setter so the panel can prefill the editor's
	 * text field from an existing tutorial location.
	 */
	private static final class ProcessLocationWithAccess extends RepositoryLocationValueCellEditor {

		private ProcessLocationWithAccess() {
			super(new ParameterTypeProcessLocation("", "", true));
		}

		@Override
		protected Predicate<Entry> getRepositoryFilter() {
			// Narrows the repository chooser to process entries, so a tutorial can only point at a
			// process.
			return RepositoryLocationChooser.ONLY_PROCESSES;
		}

		/**
		 * Writes to the underlying text field, which shows a stored location without the user
		 * opening the chooser.
		 */
		public void setText(final String text) {
			super.getTextField().setText(text);
		}
	}

	/**
	 * Creates the documentation panel. Edits are written back to the given infos, port name lists and text areas.
	 */
	public DocuPanel(DocuInfos docuInfos, Pair<List<String>, List<String>> portNames, JTextArea synopsisField, JTextArea descriptionField) {
		// Each row pairs a label (gridwidth RELATIVE, weightx 0) with an editor (gridwidth
		// REMAINDER, weightx 1), so the editor closes the row and takes all spare width. The
		// weighty values share out spare height: synopsis 0.05, description 0.1, tags 0, the two
		// port sections together 0.45, tutorial 0.4.
		super(new GridBagLayout());

		// Word wrapping on both caller-supplied areas keeps long text inside the scroll pane's
		// width instead of scrolling sideways.
		descriptionField.setLineWrap(true);
		descriptionField.setWrapStyleWord(true);

		synopsisField.setLineWrap(true);
		synopsisField.setWrapStyleWord(true);

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.FIRST_LINE_START;

		ResourceLabel label;
		label = new ResourceLabel("save_as_template.synopsis");
		c.insets = new Insets(0, 0, 6, 6);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		label.setLabelFor(synopsisField);
		add(label, c);

		c.weightx = 1;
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

		label = new ResourceLabel("save_as_template.tags");
		c.insets = new Insets(0, 0, 6, 6);
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		add(label, c);

		c.weightx = 1;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.HORIZONTAL;
		// Tags get no vertical weight and only fill horizontally, so this row keeps its preferred
		// height.
		add(createTagComponent(docuInfos), c);

		label = new ResourceLabel("save_as_template.input_ports");
		c.insets = new Insets(0, 0, 6, 6);
		c.weightx = 0;
		c.weighty = 0.1;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		add(label, c);

		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		JComponent inputDocumentationTable = makePortTable(true, docuInfos, portNames);
		JComponent outputDocumentationTable = makePortTable(false, docuInfos, portNames);
		int inputPorts = docuInfos.getInputPortInfos().size();
		int outputPorts = docuInfos.getOutputPortInfos().size();
		// Clamping to 1 avoids a zero divisor when there are no ports, in which case each port
		// section gets just the 0.025 base weight.
		int totalPorts = Math.max(1, inputPorts + outputPorts);
		// The 0.4 share is split by port count: with 3 input and 1 output ports, totalPorts is 4,
		// so inputs get 0.025 + 0.1 * 3 = 0.325 and outputs get 0.125.
		c.weighty = 0.025 + 0.4 / totalPorts * inputPorts;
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
		c.weighty = 0.025 + 0.4 / totalPorts * outputPorts;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 6, 0);
		c.fill = GridBagConstraints.BOTH;
		descriptionPane = new ExtendedJScrollPane(outputDocumentationTable);
		descriptionPane.setBorder(ButtonDialog.createBorder());
		add(descriptionPane, c);

		// Add tutorial information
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

		// Closes the grid with a row of zero vertical weight.
		JPanel emptyPanel = new JPanel();
		c.weightx = 1;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0,0,0,0);
		add(emptyPanel, c);
	}

	/**
	 * Shows the tags as an enumeration editor detached from any table or operator. The list is
	 * turned into one string for display, and when editing ends the string is parsed back into the
	 * captured tags list.
	 */
	private static Component createTagComponent(DocuInfos docuInfos) {
		ParameterTypeEnumeration enumerationParameter = new ParameterTypeEnumeration("", "Specifies the operator tags for the search.",
				new ParameterTypeString("tags", ""));
		EnumerationValueCellEditor enumeration = new EnumerationValueCellEditor(enumerationParameter);
		enumeration.setOperator(null);
		List<String> tags = docuInfos.getTags();
		// No table is passed, so the editor component is used on its own, prefilled with the
		// joined tag string.
		Component enumerationComponent = enumeration.getTableCellEditorComponent(null, ParameterTypeEnumeration.transformEnumeration2String(tags), false, 0, 0);
		enumeration.addCellEditorListener(new CellEditorListener() {

			@Override
			public void editingStopped(ChangeEvent e) {
				// Replaces the list's contents in place rather than assigning a new list, so any
				// other holder of this list sees the new tags.
				tags.clear();
				tags.addAll(ParameterTypeEnumeration.transformString2List((String) enumeration.getCellEditorValue()));
			}

			@Override
			public void editingCanceled(ChangeEvent e) {
				// A cancel also copies the editor's current value back, so cancelling does not
				// undo the change.
				tags.clear();
				tags.addAll(ParameterTypeEnumeration.transformString2List((String) enumeration.getCellEditorValue()));
			}
		});
		return enumerationComponent;
	}

	/**
	 * Edits only the first tutorial info. If there is none, a new one is appended to the DocuInfos
	 * list first, so the panel always has a target to write into. newInfo records that case so the
	 * title field is not overwritten from the empty info.
	 */
	private JComponent makeTutorialTable(DocuInfos docuInfos) {
		boolean newInfo = false;
		TutorialInfo info;
		if (!docuInfos.getTutorialInfos().isEmpty()) {
			info = docuInfos.getTutorialInfos().get(0);
		} else {
			info = new TutorialInfo();
			docuInfos.getTutorialInfos().add(info);
			newInfo = true;
		}

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.weighty = 0;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		ResourceLabel label;
		{
			// Text field for tutorial title
			label = new ResourceLabel("save_as_template.tutorial.title");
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

			final JTextField titleField = new JTextField(info.getDescription());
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
			// Runs after the listener is attached, so filling in an existing title also passes
			// through setTitle with the same value.
			if (!newInfo) {
				titleField.setText(info.getTitle());
			}
			panel.add(titleField, c);
		}
		{
			// Text field for tutorial description
			label = new ResourceLabel("save_as_template.tutorial.description");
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
			// Two rows by forty columns sets the initial size of the area, and the scroll pane
			// handles longer text.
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
			// Set after the listener is attached, so the description is written back once with its
			// existing value.
			docuField.setText(info.getDescription());
			JScrollPane descriptionPane = new ExtendedJScrollPane(docuField);
			descriptionPane.setBorder(ButtonDialog.createBorder());
			panel.add(descriptionPane, c);
		}
		{
			JPanel labelPanel = new JPanel(new BorderLayout());
			// Tutorial process, given either as repository location or as XML
			label = new ResourceLabel("save_as_template.tutorial.process");
			labelPanel.add(label, BorderLayout.CENTER);
			String[] options = new String[]{I18N.getGUILabel("save_as_template.tutorial.process.location.label"),
											I18N.getGUILabel("save_as_template.tutorial.process.xml.label")};
			JComboBox<String> typeSelection = new JComboBox<>(options);
			// Must match the position of the XML label in options: index 0 is repository location,
			// index 1 is XML.
			int xmlSelectionIndex = 1;
			if (info.useXML()) {
				typeSelection.setSelectedIndex(xmlSelectionIndex);
			}
			labelPanel.add(typeSelection, BorderLayout.EAST);

			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			c.weighty = 0;
			c.gridwidth = GridBagConstraints.RELATIVE;
			c.insets = new Insets(0, 0, 6, 6);
			panel.add(labelPanel, c);

			// Location edits are stored when editing stops or is cancelled, and a cancel keeps the
			// current text rather than reverting it.
			final ProcessLocationWithAccess tutorialLocation = new ProcessLocationWithAccess();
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

			// Uses the editor as a standalone component with no table and no initial value; the
			// stored location is filled in below.
			Component locationComponent = tutorialLocation.getTableCellEditorComponent(null, null, false, 0, 0);
			// Only one of the two process inputs is visible at a time; in XML mode the location is
			// hidden and left unfilled.
			if (info.useXML()) {
				locationComponent.setVisible(false);
			} else {
				tutorialLocation.setText(info.getLocation());
			}
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(0, 0, 6, 0);
			c.fill = GridBagConstraints.BOTH;
			// The location editor and the XML pane each take a full row; the hidden one takes up
			// no space in the GridBagLayout, so the rows seem to switch places.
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
			// The stored XML is loaded even in location mode, so switching to XML later shows it.
			processField.setText(info.getXml());
			JScrollPane processPane = new ExtendedJScrollPane(processField);
			processPane.setBorder(ButtonDialog.createBorder());
			if (!info.useXML()) {
				processPane.setVisible(false);
			}
			panel.add(processPane, c);
			// Switching modes only flips the useXML flag and visibility; both the location and the
			// XML stay stored in the info.
			typeSelection.addActionListener(e -> {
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
		}
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return panel;
	}

	/**
	 * Builds one row per PortInfo of the chosen direction: an editable port name, a type combo box
	 * and a description field. Rows and names are matched by position, so the name list must have
	 * at least as many entries as there are port infos, or createPortNameField fails on get.
	 */
	private JComponent makePortTable(boolean input, DocuInfos docuInfos, Pair<List<String>, List<String>> portNames) {
		List<PortInfo> portInfos = input ? docuInfos.getInputPortInfos() : docuInfos.getOutputPortInfos();
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.weighty = 0;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		boolean noPorts = true;
		// The type choices are the IO object names known to OperatorService, fetched once and
		// shared by all rows of this section.
		String[] portOptions = OperatorService.getIOObjectsNames().toArray(new String[0]);
		int index = 0;
		List<String> portNameList = input ? portNames.getFirst() : portNames.getSecond();
		for (PortInfo portInfo : portInfos) {
			// index follows the loop position, so the name field at row i edits entry i of
			// portNameList.
			JTextField portNameField = createPortNameField(index, portNameList);
			index++;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			c.weighty = 0;
			c.gridwidth = GridBagConstraints.RELATIVE;
			c.insets = new Insets(0, 0, 6, 6);
			panel.add(portNameField, c);
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(0, 0, 6, 0);
			c.fill = GridBagConstraints.BOTH;
			JPanel portPanel = new JPanel(new BorderLayout());
			ExtendedJComboBox<String> typeBox = new ExtendedJComboBox<>(portOptions);
			typeBox.setSelectedItem(portInfo.getPortType());
			// The prototype value fixes the combo box width to that string's width, whatever the
			// lengths of the type names.
			typeBox.setPrototypeDisplayValue("type description here");
			// Item events arrive for deselection and selection alike; both read the current
			// selection, so the stored type ends at the newly chosen item.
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
			// Any row clears the flag, so the placeholder label below appears only for an empty
			// port list.
			noPorts = false;
		}
		if (noPorts) {
			ResourceLabel label = new ResourceLabel("save_as_template.no_ports_connected");
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			c.weighty = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(0, 0, 6, 6);
			panel.add(label, c);
		}
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return panel;
	}

	/**
	 * Shows the name at the given position and writes every change back to that same position with
	 * set, so the list keeps its size and order.
	 */
	private static JTextField createPortNameField(final int index, final List<String> portNames) {
		// The seven columns give the field's preferred width, matching the fixed label column of
		// the port table.
		final JTextField nameField = new JTextField(portNames.get(index), 7);
		nameField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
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
