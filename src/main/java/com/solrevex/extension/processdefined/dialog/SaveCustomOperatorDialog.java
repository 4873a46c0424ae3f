/*
 * Runs a modal three-page wizard (overview, parameters, documentation) that collects the settings
 * for a custom operator built from a process and turns them into a CustomOperatorTemplate. The
 * constructor fills the shared port documentation and port name lists from the inputs and outputs
 * of the root operator's first subprocess. The documentation page edits those lists, a reloaded
 * template overwrites them by position, validation may clear them, and getTemplate passes them on.
 * Moving to the parameters page builds a CallbackAdapter from the selected parameters, and
 * getTemplate later reads that adapter's rows to order the parameters and set their flags.
 * loadFromFile parses a stored template on a worker thread and applies it through
 * reloadFromTemplate. Results are read through isOk, getTemplate and getSaveLocation once ok has
 * validated the input and disposed the dialog.
 */
package com.solrevex.extension.processdefined.dialog;

import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.actions.OpenCustomOperatorCallback;
import com.solrevex.extension.processdefined.browser.BrowserPanel;
import com.solrevex.extension.processdefined.browser.CallbackAdapter;
import com.solrevex.extension.processdefined.util.CustomModuleUtils;
import com.solrevex.extension.processdefined.util.CustomParameterInfo;
import com.solrevex.extension.processdefined.util.PortInfo;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.extension.processdefined.util.TutorialInfo;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.celleditors.value.RepositoryLocationValueCellEditor;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.UserData;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.container.Pair;
import com.solrevex.tools.container.Triple;

import java.awt.BorderLayout;
import java.awt.Dialog;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link ButtonDialog} to configure and save a new or altered custom operator
 *
 */
public class SaveCustomOperatorDialog extends ButtonDialog {

	private static final long serialVersionUID = -4892200177390173103L;
	/**
	 * Byte codes for a parameter's state, exchanged with the parameters page: 0 is optional, 1 is
	 * mandatory and 2 is expert. createOrderCallback writes these codes and getTemplate reads them
	 * back.
	 */
	private static final byte INDEX_FOR_EXPERT = 2;
	private static final byte INDEX_FOR_OPTIONAL = 0;
	private static final byte INDEX_FOR_MANDATORY = 1;
	/**
	 * Accepts either exactly two lowercase letters, or three lowercase letters, then lowercase
	 * letters or spaces, optional digits and a final non-space character. For example "input 1"
	 * and "ab" match, while "a", "Input" and "abc " do not.
	 */
	private static final Pattern PORT_PATTERN = Pattern.compile("^[a-z]{2}$|^[a-z]{3}[a-z ]*\\d*[^ ]$");
	/**
	 * Passed to the overview panel so the user can reload the settings from a stored custom
	 * operator file.
	 */
	private final transient Action openAction = new ResourceAction(true, "process_defined_operators.reload") {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(ActionEvent e) {
			loadFromFile();
		}
	};
	/**
	 * Becomes true only when ok passes validation; the save-in-location action also reads it to
	 * decide whether to keep its flag.
	 */
	private boolean ok = false;
	/**
	 * Holds input port infos, output port infos and tutorial infos. The same list objects are
	 * shared with each DokuPanel and handed to the template, so they are edited in place and never
	 * replaced.
	 */
	private final transient Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> docuInfos;
	/**
	 * Holds the input and output port names, with positions matching the port infos in docuInfos.
	 */
	private final transient Pair<List<String>, List<String>> portNames;
	private final JTextArea synopsisField;
	private final JTextArea descriptionField;
	private final JPanel containerPanel;
	/**
	 * Holds the parameters page callback. It is null until that page is first opened and is reset
	 * when the user returns to the overview, which makes getTemplate fall back to natural
	 * ordering.
	 */
	private transient CallbackAdapter order = null;
	private BrowserPanel browserPanel = null;
	private final OverviewPanel overviewPanel;
	private State currentState;
	/**
	 * Set by reloadFromTemplate; getSaveLocation returns it only when useOriginalLocation is set.
	 */
	private String originalLocation;
	private final JButton saveInLocationButton;

	private enum State {
		OVERVIEW, PARAMETERS, DOCU
	}

	/**
	 * Stays true only after the save-in-location button led to a successful ok.
	 */
	private boolean useOriginalLocation = false;
	/**
	 * Starting location for the file chooser in loadFromFile. It comes from the root operator's
	 * user data and is null if that entry is missing or not string user data.
	 */
	private final String defaultLocation;

	/**
	 * Constructor
	 *
	 * @param process
	 *            the current process
	 */
	public SaveCustomOperatorDialog(com.solrevex.Process process) {
		super(ApplicationFrame.getApplicationFrame(), "save_as_template", Dialog.ModalityType.APPLICATION_MODAL);
		this.currentState = State.OVERVIEW;
		this.docuInfos = new Triple<>(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
		this.portNames = new Pair<>(new ArrayList<>(), new ArrayList<>());
		this.synopsisField = new JTextArea(1, 40);
		this.descriptionField = new JTextArea(2, 40);
		this.containerPanel = new JPanel(new BorderLayout());
		this.overviewPanel = new OverviewPanel(process, openAction);
		final UserData<Object> locationUserData = process.getRootOperator()
				.getUserData("process_defined_operators.custom_operator_location");
		if (locationUserData instanceof OpenCustomOperatorCallback.StringUserData) {
			defaultLocation = ((OpenCustomOperatorCallback.StringUserData) locationUserData).getValue();
		} else {
			defaultLocation = null;
		}
		// The inner sources of the first subprocess are the operator's inputs and the inner sinks
		// are its outputs; each call fills the matching info list and name list.
		PortInfo.createPortInfos(process.getRootOperator().getSubprocess(0).getInnerSources(), docuInfos.getFirst(),
				portNames.getFirst());
		PortInfo.createPortInfos(process.getRootOperator().getSubprocess(0).getInnerSinks(), docuInfos.getSecond(),
				portNames.getSecond());

		JButton previousButton = new JButton();
		JButton nextButton = new JButton();
		saveInLocationButton = new JButton();
		// The previous and save-in-location buttons start disabled: there is no earlier page yet
		// and no original location to save to.
		setupButtons(previousButton, nextButton, saveInLocationButton);

		JButton okButton = makeOkButton("save_as_template_dialog_save_as");

		containerPanel.add(overviewPanel, BorderLayout.CENTER);
		layoutDefault(containerPanel, 11, previousButton, nextButton, saveInLocationButton, okButton,
				makeCancelButton());
		// Pressing Enter triggers ok, which saves to a new location after validation.
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Wires the three navigation and save actions; the save action is enabled later by
	 * reloadFromTemplate.
	 */
	private void setupButtons(JButton previousButton, JButton nextButton, JButton saveButton) {
		Action prevAction = new ResourceAction("save_as_template_dialog_previous") {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				goToPrevious(previousButton, nextButton);
			}
		};
		previousButton.setAction(prevAction);
		previousButton.setEnabled(false);
		Action nextAction = new ResourceAction("save_as_template_dialog_next") {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				goToNext(nextButton, previousButton);
			}
		};
		nextButton.setAction(nextAction);

		Action saveAction = new ResourceAction("save_as_template_dialog_save") {

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				// The flag is set before ok so getSaveLocation already sees it. It is then reset
				// from ok, so when validation fails the dialog stays open and the flag falls back
				// to false.
				useOriginalLocation = true;
				ok();
				useOriginalLocation = ok;
			}
		};
		saveButton.setAction(saveAction);
		saveButton.setEnabled(false);
	}

	/**
	 * Going back from the parameters page disposes the browser panel and drops the order, which
	 * discards any ordering the user made there. Going back from the documentation page reuses the
	 * existing browser panel, so the ordering is kept. The overview case cannot be reached because
	 * the previous button is disabled on that page.
	 */
	private void goToPrevious(JButton button, JButton nextButton) {
		containerPanel.removeAll();
		switch (currentState) {
			case PARAMETERS:
				if (browserPanel != null) {
					browserPanel.dispose();
					browserPanel = null;
				}
				order = null;
				containerPanel.add(overviewPanel);
				currentState = State.OVERVIEW;
				button.setEnabled(false);
				button.setToolTipText("");
				nextButton.setToolTipText(I18N.getGUILabel("save_as_template_dialog.parameters"));
				break;
			case DOCU:
				// Moving to the documentation page keeps the browserPanel alive, so it can be
				// shown again here.
				containerPanel.add(browserPanel);
				currentState = State.PARAMETERS;
				nextButton.setEnabled(true);
				nextButton.setToolTipText(I18N.getGUILabel("save_as_template_dialog.docu"));
				button.setToolTipText(I18N.getGUILabel("save_as_template_dialog.overview"));
				break;
			case OVERVIEW:
			default:
				throw new AssertionError("should not be called");
		}
		// After removeAll and add, Swing needs revalidate and repaint to lay out and draw the new
		// page.
		revalidate();
		repaint();
	}

	/**
	 * Moving on from the overview builds a new browser panel from the current parameter selection,
	 * so changes made on the overview are picked up. Moving on from the parameters page builds a
	 * fresh DokuPanel over the shared lists and text areas, so earlier edits persist. The DOCU
	 * case cannot be reached because the next button is disabled on the last page.
	 */
	private void goToNext(JButton button, JButton previousButton) {
		containerPanel.removeAll();
		switch (currentState) {
			case PARAMETERS:
				containerPanel
						.add(new DokuPanel(docuInfos, portNames, synopsisField, descriptionField));
				button.setEnabled(false);
				button.setToolTipText("");
				currentState = State.DOCU;
				previousButton.setToolTipText(I18N.getGUILabel("save_as_template_dialog.parameters"));
				break;
			case OVERVIEW:
				browserPanel = new BrowserPanel(createOrderCallback(),
						"com/solrevex/extension/resources/generated/js/parameters.html");
				containerPanel.add(browserPanel);
				currentState = State.PARAMETERS;
				button.setToolTipText(I18N.getGUILabel("save_as_template_dialog.docu"));
				previousButton.setEnabled(true);
				previousButton.setToolTipText(I18N.getGUILabel("save_as_template_dialog.overview"));
				break;
			case DOCU:
			default:
				throw new AssertionError("should not be called");
		}
		revalidate();
		repaint();

	}

	/**
	 * Builds one row per selected parameter: alias, state code, dependency key and dependency
	 * value (both null when there is no dependency). Expert wins over optional: expert gives 2,
	 * optional but not expert gives 0, and anything else gives 1. The adapter is kept in order for
	 * getTemplate.
	 */
	private CallbackAdapter createOrderCallback() {
		Set<CustomParameterInfo> selectedParameters = overviewPanel.getSelectedParameters();
		List<Object[]> params = new ArrayList<>(selectedParameters.size());
		for (CustomParameterInfo customParameterInfo : selectedParameters) {
			Pair<String, String> dependency = customParameterInfo.getDependency();
			int paramState = customParameterInfo.isExpert() ? INDEX_FOR_EXPERT
					: customParameterInfo.isOptional() ? INDEX_FOR_OPTIONAL : INDEX_FOR_MANDATORY;
			params.add(new Object[] { customParameterInfo.getAlias(), paramState,
					dependency != null ? dependency.getFirst() : null, dependency != null ? dependency.getSecond() : null });
		}
		order = new CallbackAdapter(params);
		return order;
	}

	/**
	 * An empty or whitespace-only choice, including a cancelled chooser, ends the method silently.
	 * A chosen location that maps to no existing file shows an error.
	 */
	void loadFromFile() {
		String selectLocation = RepositoryLocationChooser.selectLocation(null, defaultLocation,
				SolreVexGUI.getMainFrame(), true, false, true, true, false, RepositoryUtils.CUSTOM_OPERATORS_FILTER,
				"process_defined_operators.reload_from_file");
		if (StringUtils.trimToNull(selectLocation) == null) {
			return;
		}
		Path path = RepositoryUtils.locationToCusopPath(selectLocation);
		File selectedFile = path != null ? path.toFile() : null;
		if (selectedFile == null || !selectedFile.exists()) {
			SwingTools.showVerySimpleErrorMessage("process_defined_operators.no_file");
			return;
		}
		// Parses the file off the event thread. done runs on the event thread and applies the
		// result, passing the chosen location along so the save-in-location button becomes
		// available.
		new MultiSwingWorker<CustomOperatorTemplate, Void>() {

			@Override
			protected CustomOperatorTemplate doInBackground() throws Exception {
				// try-with-resources closes the stream once the template constructor has read it.
				try (FileInputStream in = new FileInputStream(selectedFile)) {
					return new CustomOperatorTemplate(in);
				}
			}

			@Override
			protected void done() {
				try {
					CustomOperatorTemplate template = get();
					reloadFromTemplate(template, selectLocation);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that get cleared before reporting the failure.
					Thread.currentThread().interrupt();
					SwingTools.showSimpleErrorMessage("process_defined_operators.file_open_failed", e);
				} catch (ExecutionException e) {
					// The ExecutionException wraps whatever doInBackground threw, so its cause is
					// the actual read or parse error.
					SwingTools.showSimpleErrorMessage("process_defined_operators.file_open_failed", e.getCause());
				}
			}

		}.start();

	}

	/**
	 * Reloads the settings stored in the {@code template} in the GUI, leaving everything unspecified as it is.
	 *
	 * @param template
	 *            the template to use
	 * @param originalLocation
	 *            the original location, if the user wants to save the custom operator there again instead of a new
	 *            location
	 */
	public void reloadFromTemplate(CustomOperatorTemplate template, String originalLocation) {
		// Remembering the source location lets the save-in-location button write back to it.
		this.originalLocation = originalLocation;
		saveInLocationButton.setEnabled(true);
		overviewPanel.setDefinedName(template.getName());
		// The panel takes the icon name without its extension, so "gear.png" becomes "gear";
		// replace removes every ".png" occurrence.
		overviewPanel.setIconName(template.getIcon().replace(".png", ""));
		synopsisField.setText(template.getSynopsis());
		descriptionField.setText(template.getDescription());
		CustomModuleUtils.CustomOperatorType customOperatorType = template.getCustomOperatorType();
		// Non-standard types need the data structure extension. Without it the type falls back to
		// STANDARD with a warning, and the stored schema and visualization settings are not
		// applied.
		if (!customOperatorType.equals(CustomModuleUtils.CustomOperatorType.STANDARD)) {
			if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
				LogService.getRoot().warning("Reloading custom operator definition of type: " + customOperatorType
						+ ", but data structure extension is not available. Only a standard custom operator will be created");
				customOperatorType = CustomModuleUtils.CustomOperatorType.STANDARD;
			} else {
				for (Map.Entry<String, String> entry : template.getInputPortSchemaMap().entrySet()) {
					RepositoryLocationValueCellEditor cellEditor = overviewPanel.getInputPortSchemaEditors()
							.get(entry.getKey());
					if (cellEditor != null) {
						// Passing the stored value to getTableCellEditorComponent loads it into
						// the editor. Ports with no editor in the overview panel are skipped.
						cellEditor.getTableCellEditorComponent(null, entry.getValue(), false, 0, 0);
					}
				}
				for (Map.Entry<String, String> entry : template.getOutputPortVisConfigMap().entrySet()) {
					RepositoryLocationValueCellEditor cellEditor = overviewPanel.getOutputPortsVisConfigEditors()
							.get(entry.getKey());
					if (cellEditor != null) {
						cellEditor.getTableCellEditorComponent(null, entry.getValue(), false, 0, 0);
					}
				}
			}
		}
		overviewPanel.setCustomOperatorType(customOperatorType);
		Collection<CustomParameterInfo> parameters = template.getParameters();
		// Indexes the template's parameters by operator and then by parameter, and records each
		// one's position in the template, so the third parameter gets index 2. A repeated operator
		// and parameter pair keeps its last position.
		Map<String, Map<String, CustomParameterInfo>> templateParameters = new HashMap<>();
		Map<Pair<String, String>, Integer> sortingMap = new HashMap<>();
		int index = 0;
		for (CustomParameterInfo customParameterInfo : parameters) {
			Map<String, CustomParameterInfo> stringInfoMap = templateParameters
					.computeIfAbsent(customParameterInfo.getOperator(), k -> new HashMap<>());
			stringInfoMap.put(customParameterInfo.getParameter(), customParameterInfo);
			sortingMap.put(new Pair<>(customParameterInfo.getOperator(), customParameterInfo.getParameter()), index++);
		}
		overviewPanel.loadSelectedParameters(template, templateParameters, sortingMap);

		Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> storedDocuInfos = template.getDocuInfos();
		Pair<List<String>, List<String>> storedPortNames = new Pair<>(template.getInputPortNames(),
				template.getOutputPortNames());
		loadStoredPorts(storedDocuInfos, storedPortNames, true);
		loadStoredPorts(storedDocuInfos, storedPortNames, false);

		// Tutorials are replaced completely, while port entries are only overwritten by position.
		docuInfos.getThird().clear();
		docuInfos.getThird().addAll(storedDocuInfos.getThird());

	}

	/**
	 * Overwrites the current port infos and names by position, up to the shorter of the two lists,
	 * and never changes their sizes. For example, with 3 stored input ports and 2 in the process,
	 * the first 2 are copied and the third is dropped.
	 */
	private void loadStoredPorts(Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> storedDocuInfos,
			Pair<List<String>, List<String>> storedPortNames, boolean input) {
		List<PortInfo> storedPorts = input ? storedDocuInfos.getFirst() : storedDocuInfos.getSecond();
		List<PortInfo> actualPorts = input ? docuInfos.getFirst() : docuInfos.getSecond();
		for (int i = 0; i < Math.min(storedPorts.size(), actualPorts.size()); i++) {
			actualPorts.set(i, storedPorts.get(i));
		}
		List<String> storedNames = input ? storedPortNames.getFirst() : storedPortNames.getSecond();
		List<String> actualNames = input ? portNames.getFirst() : portNames.getSecond();
		for (int i = 0; i < Math.min(storedNames.size(), actualNames.size()); i++) {
			actualNames.set(i, storedNames.get(i));
		}
	}

	/**
	 * @return whether "OK" was clicked
	 */
	public boolean isOk() {
		return ok;
	}

	/**
	 * @return the location to use for saving, or {@code null} if the custom operator should be saved at a new place
	 */
	public String getSaveLocation() {
		if (useOriginalLocation) {
			return originalLocation;
		}
		return null;
	}

	/**
	 * @return a template containing all properties that were set
	 */
	public CustomOperatorTemplate getTemplate() {
		// When the parameters page left an order, its rows decide both the sequence of the
		// selected parameters and their optional, expert and dependency settings. This changes the
		// CustomParameterInfo objects themselves.
		String name = overviewPanel.getDefinedName();
		String icon = overviewPanel.getIconName();
		// sort all selected parameters
		Set<CustomParameterInfo> selectedOptional;
		byte[] finalOptionals = null;
		List<Pair<String, String>> finalDependencies = null;
		// order is null if the parameter page was never opened or was discarded by returning to
		// the overview. In that case the natural ordering applies and the optional and expert
		// flags stay as they were.
		if (order != null) {
			// Maps each alias to its row index on the parameters page.
			Map<String, Integer> orderMap = new HashMap<>();
			List<Object[]> orderValues = order.getValues();
			// also set mandatory/optional/expert status
			finalOptionals = new byte[orderValues.size()];
			finalDependencies = new ArrayList<>(orderValues.size());
			for (int i = 0; i < orderValues.size(); i++) {
				orderMap.put(Objects.toString(orderValues.get(i)[0]), i);
				// The state was stored as a boxed int in createOrderCallback, so it is cast back
				// and narrowed to the byte code.
				finalOptionals[i] = ((Integer) orderValues.get(i)[1]).byteValue();
				// A dependency is kept only when both its key and its value are present; otherwise
				// null is stored at that position.
				if (orderValues.get(i)[2] != null && orderValues.get(i)[3] != null) {
					finalDependencies.add(new Pair<>(Objects.toString(orderValues.get(i)[2]),
							Objects.toString(orderValues.get(i)[3])));
				} else {
					finalDependencies.add(null);
				}
			}
			// Sorts parameters by the row index of their alias. checkIfInputOk rejects duplicate
			// aliases, so no two parameters collapse into one entry.
			selectedOptional = new TreeSet<>(Comparator.comparingInt(info -> orderMap.get(info.getAlias())));
		} else {
			selectedOptional = new TreeSet<>(CustomParameterInfo::compareTo);
		}
		selectedOptional.addAll(overviewPanel.getSelectedParameters());
		if (finalOptionals != null) {
			int index = 0;
			// The set is iterated in row order, so position i lines up with row i of
			// finalOptionals and finalDependencies. Code 2 makes a parameter both optional and
			// expert, 0 makes it optional only, and 1 clears both flags.
			for (CustomParameterInfo customParameterInfo : selectedOptional) {
				if (finalOptionals[index] == INDEX_FOR_EXPERT) {
					customParameterInfo.setOptional(true);
					customParameterInfo.setExpert(true);
				} else {
					customParameterInfo.setOptional(finalOptionals[index] == INDEX_FOR_OPTIONAL);
					customParameterInfo.setExpert(false);
				}
				customParameterInfo.setDependency(finalDependencies.get(index));

				index++;
			}
		}
		// Only non-standard types carry per-port settings. LinkedHashMap keeps them in the
		// iteration order of the panel's editor maps.
		if (!CustomModuleUtils.CustomOperatorType.STANDARD.equals(overviewPanel.getCustomOperatorType())) {
			Map<String, String> inputPortMap = new LinkedHashMap<>();
			for (Map.Entry<String, RepositoryLocationValueCellEditor> entry : overviewPanel.getInputPortSchemaEditors()
					.entrySet()) {
				String portName = entry.getKey();
				RepositoryLocationValueCellEditor cellEditor = entry.getValue();
				inputPortMap.put(portName, (String) cellEditor.getCellEditorValue());
			}
			Map<String, String> outputPortMap = new LinkedHashMap<>();
			for (Map.Entry<String, RepositoryLocationValueCellEditor> entry : overviewPanel
					.getOutputPortsVisConfigEditors().entrySet()) {
				String portName = entry.getKey();
				RepositoryLocationValueCellEditor cellEditor = entry.getValue();
				outputPortMap.put(portName, (String) cellEditor.getCellEditorValue());
			}

			return new CustomOperatorTemplate(name, icon, synopsisField.getText(), descriptionField.getText(),
					overviewPanel.getCustomOperatorType(), inputPortMap, outputPortMap, selectedOptional, docuInfos,
					portNames.getFirst(), portNames.getSecond());
		}

		return new CustomOperatorTemplate(name, icon, synopsisField.getText(), descriptionField.getText(),
				selectedOptional, docuInfos, portNames.getFirst(), portNames.getSecond());
	}

	/**
	 * Checks run in order and stop at the first failure, which shows a message: a non-empty name,
	 * no "/" in the name, unique aliases, no custom subprocess for non-standard types, then the
	 * input and output port names.
	 */
	private boolean checkIfInputOk() {
		String name = overviewPanel.getDefinedName();
		if (name == null || name.length() == 0) {
			SwingTools.showVerySimpleErrorMessage("no_template_name");
			return false;
		} else if (name.contains("/")) {
			SwingTools.showVerySimpleErrorMessage("no_separator_in_name");
			return false;
		} else {
			String first = findFirstDoubleAlias();
			if (first != null) {
				SwingTools.showVerySimpleErrorMessage("template.double_alias", first);
				return false;
			}
			if (!CustomModuleUtils.CustomOperatorType.STANDARD.equals(overviewPanel.getCustomOperatorType())
					&& overviewPanel.hasCustomSubprocess()) {
				SwingTools.showVerySimpleErrorMessage("template.custom_subprocess_non_standard");
				return false;
			}
			// Because of short-circuiting, the output names are neither checked nor cleared when
			// the input names fail.
			return checkPortNames(true) && checkPortNames(false);

		}

	}

	/**
	 * If every name equals its default ("input 1", "input 2", … or "result 1", …), the list is
	 * cleared and accepted, so the template stores no names; an empty list is cleared the same
	 * way. For example, ["input 1", "input 2"] is cleared, while ["input 1", "data"] goes on to
	 * the uniqueness and PORT_PATTERN checks.
	 */
	private boolean checkPortNames(boolean isInput) {
		List<String> portNames = isInput ? this.portNames.getFirst() : this.portNames.getSecond();
		boolean nonStandardFound = false;
		String defaultName = isInput ? "input " : "result ";
		for (int i = 0; i < portNames.size(); i++) {
			if (!(defaultName + (i + 1)).equals(portNames.get(i))) {
				nonStandardFound = true;
				break;
			}
		}
		if (!nonStandardFound) {
			// just clear port names if no special names were specified
			portNames.clear();
			return true;
		}
		Set<String> uniqueNames = new HashSet<>(portNames);
		if (uniqueNames.size() != portNames.size()) {
			SwingTools.showVerySimpleErrorMessage("template.custom_port.non_unique." + (isInput ? "input" : "output"));
			return false;
		}
		for (String portName : portNames) {
			if (!PORT_PATTERN.matcher(portName).matches()) {
				SwingTools.showVerySimpleErrorMessage("template.custom_port.illegal_name", portName);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first alias seen twice while iterating the selected parameters, or null if every
	 * alias is unique.
	 */
	private String findFirstDoubleAlias() {
		Set<String> aliases = new HashSet<>();
		for (CustomParameterInfo selectedParameter : overviewPanel.getSelectedParameters()) {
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
	protected void ok() {
		if (checkIfInputOk()) {
			ok = true;
			dispose();
		}
	}

	@Override
	protected void cancel() {
		ok = false;
		dispose();
	}

	@Override
	public void dispose() {
		// Also releases the browser panel if one is still open. goToPrevious sets the field to
		// null after disposing it, so it is not disposed twice.
		super.dispose();
		if (browserPanel != null) {
			browserPanel.dispose();
		}
	}
}
