/*
 * A modal three-step wizard that gathers what is needed to save a process as a custom operator
 * template: name, icon, type and selected parameters on the overview page, then parameter order,
 * optional flags and dependencies on an embedded browser page, then port and tutorial
 * documentation. The constructor seeds the port documentation from the process, and the next and
 * previous actions swap the single panel inside containerPanel according to currentState. The
 * parameter page's CallbackAdapter is kept in order so that getTemplate can later read back the
 * rows the user arranged. loadFromFile parses a stored template on a worker, and
 * reloadFromTemplate pushes its contents back into the panels. isOk reports whether saving passed
 * the checks in checkIfNameOk, and getTemplate assembles the result from the current panel state.
 */
package com.solrevex.extension.processdefined.dialog;

import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.browser.BrowserPanel;
import com.solrevex.extension.processdefined.browser.CallbackAdapter;
import com.solrevex.extension.processdefined.util.CustomModuleUtils.CustomOperatorType;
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
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog that enables users to write the parameters, documentation or change the operator's name
 * and icon.
 */
public class SaveCustomOperatorDialog extends ButtonDialog {

    private static final long serialVersionUID = -4892200177390173103L;
    /**
     * Reload action given to the overview panel; it opens a repository chooser and reloads every
     * step from a saved template file.
     */
    private final transient Action openAction = new ResourceAction(true, "process_defined_operators.reload") {

        private static final long serialVersionUID = 1L;

        @Override
        public void loggedActionPerformed(ActionEvent e) {
            loadFromFile();
        }
    };
    /**
     * Set to true only by ok() after the name and alias checks pass; cancel() sets it back to
     * false.
     */
    private boolean ok = false;
    /**
     * Input port docs, output port docs and tutorials, shared with each DokuPanel and passed into
     * the built template. The field is final, so reloading changes the lists in place instead of
     * replacing them.
     */
    private final transient Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> docuInfos = new Triple<>(
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private final JTextArea synopsisField = new JTextArea(1, 40);
    private final JTextArea descriptionField = new JTextArea(2, 40);
    private final JPanel containerPanel = new JPanel(new BorderLayout());
    /**
     * Adapter behind the parameter page. It stays null until the user moves from the overview to
     * the parameter step, and going back to the overview clears it, so getTemplate then falls back
     * to natural parameter ordering.
     */
    private transient CallbackAdapter order = null;
    /**
     * Created on each move from the overview to the parameter step. It is disposed when going back
     * to the overview or when the dialog is disposed, but reused when returning from the
     * documentation step.
     */
    private BrowserPanel browserPanel = null;
    private final OverviewPanel overviewPanel;
    /**
     * The wizard starts on the overview step, which is why the previous button begins disabled.
     */
    private State currentState = State.OVERVIEW;

    public SaveCustomOperatorDialog(com.solrevex.Process process) {
        super(ApplicationFrame.getApplicationFrame(), "save_as_template", Dialog.ModalityType.APPLICATION_MODAL, new Object[]{});
        this.overviewPanel = new OverviewPanel(process, openAction);
        // Only the first subprocess of the root operator is read: its inner sources fill the input
        // port list and its inner sinks fill the output port list.
        PortInfo.createPortInfos(process.getRootOperator().getSubprocess(0).getInnerSources(), docuInfos.getFirst());
        PortInfo.createPortInfos(process.getRootOperator().getSubprocess(0).getInnerSinks(), docuInfos.getSecond());
        JButton previousButton = new JButton();
        JButton nextButton = new JButton();
        setupNextPrevButtons(previousButton, nextButton);
        JButton saveButton = makeOkButton("save_as_template_dialog_save");
        containerPanel.add(overviewPanel, BorderLayout.CENTER);
        layoutDefault(containerPanel, 11, previousButton, nextButton, saveButton, makeCancelButton());
        // Making save the default button sends Enter through ok(), so the same validation runs as
        // for a click.
        getRootPane().setDefaultButton(saveButton);
    }

    /**
     * Each action captures both buttons so that every transition can update the enabled state and
     * tooltips of the other button as well as its own.
     */
    private void setupNextPrevButtons(JButton previousButton, JButton nextButton) {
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
    }

    private void goToPrevious(JButton button, JButton nextButton) {
        // Each step shows exactly one panel, so the old one is removed before the new one is
        // added.
        containerPanel.removeAll();
        switch (currentState) {
            case PARAMETERS:
                // Leaving the parameter page toward the overview throws away the browser and its
                // ordering. The next forward move rebuilds both from the overview's current
                // selection, so any change made there takes effect.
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
                // The same browserPanel is shown again, so the ordering and flags entered earlier
                // on the parameter page are kept.
                containerPanel.add(browserPanel);
                currentState = State.PARAMETERS;
                // Next was disabled on the documentation step, which is the last one.
                nextButton.setEnabled(true);
                nextButton.setToolTipText(I18N.getGUILabel("save_as_template_dialog.docu"));
                button.setToolTipText(I18N.getGUILabel("save_as_template_dialog.overview"));
                break;
            default:
                // No previous transition exists from the overview, and the previous button is
                // disabled there.
                throw new AssertionError("should not be called");
        }
        // The container's child changed, so a new layout and repaint are needed for the new panel
        // to appear.
        revalidate();
        repaint();
    }

    private void goToNext(JButton button, JButton previousButton) {
        containerPanel.removeAll();
        switch (currentState) {
            case PARAMETERS:
                // A fresh DokuPanel is built on each visit, but it is bound to the shared
                // docuInfos and text areas, so text entered earlier survives.
                containerPanel.add(new DokuPanel(docuInfos, synopsisField, descriptionField));
                button.setEnabled(false);
                button.setToolTipText("");
                currentState = State.DOCU;
                previousButton.setToolTipText(I18N.getGUILabel("save_as_template_dialog.parameters"));
                break;
            case OVERVIEW:
                // The callback is built from the selection at this moment, so the page lists
                // exactly the parameters chosen on the overview.
                browserPanel = new BrowserPanel(createOrderCallback(),
                        "com/solrevex/extension/resources/generated/js/parameters.html");
                containerPanel.add(browserPanel);
                currentState = State.PARAMETERS;
                button.setToolTipText(I18N.getGUILabel("save_as_template_dialog.docu"));
                previousButton.setEnabled(true);
                previousButton.setToolTipText(I18N.getGUILabel("save_as_template_dialog.overview"));
                break;
            default:
                // No next transition exists from the documentation step, where the next button is
                // disabled.
                throw new AssertionError("should not be called");
        }
        revalidate();
        repaint();
    }

    private CallbackAdapter createOrderCallback() {
        // Each row is {alias, optional flag, dependency first, dependency second}, with both
        // dependency slots null when a parameter has none. getTemplate reads these same four
        // indices back, so the layout must stay in step with it.
        Set<CustomParameterInfo> selectedParameters = overviewPanel.getSelectedParameters();
        List<Object[]> params = new ArrayList<>(selectedParameters.size());
        for (CustomParameterInfo customParameterInfo : selectedParameters) {
            Pair<String, String> dependency = customParameterInfo.getDependency();
            params.add(new Object[]{customParameterInfo.getAlias(), customParameterInfo.isOptional(),
                    dependency != null ? dependency.getFirst() : null,
                    dependency != null ? dependency.getSecond() : null});
        }
        // Kept in order so getTemplate can read the rows after the page has changed them.
        this.order = new CallbackAdapter(params);
        return order;
    }

    /**
     * Reloads all information from a file written by the dialog.
     */
    void loadFromFile() {
        String selectLocation = RepositoryLocationChooser.selectLocation(null, null, SolreVexGUI.getMainFrame(), true,
                false, true, true, false, RepositoryUtils.CUSTOM_OPERATORS_FILTER,
                "process_defined_operators.reload_from_file");
        // A null or whitespace-only selection means nothing was picked, so the method returns
        // quietly.
        if (StringUtils.trimToNull(selectLocation) == null) {
            return;
        }
        // The location may not map to a path, or the file may be missing; both cases fall through
        // to the no-file message.
        Path path = RepositoryUtils.locationToCusopPath(selectLocation);
        File selectedFile = path != null ? path.toFile() : null;
        if (selectedFile != null && selectedFile.exists()) {
            // The file is parsed in doInBackground, and the result is applied to the GUI in done.
            new MultiSwingWorker<CustomOperatorTemplate, Void>() {

                @Override
                protected CustomOperatorTemplate doInBackground() throws Exception {
                    // try-with-resources closes the stream even when the template constructor
                    // throws while parsing.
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
                        // Restores the interrupt flag that get() cleared before reporting the
                        // failure.
                        Thread.currentThread().interrupt();
                        SwingTools.showSimpleErrorMessage("process_defined_operators.file_open_failed", e);
                    } catch (ExecutionException e) {
                        // The wrapper is unwrapped so the message shows the actual parsing or
                        // reading error.
                        SwingTools.showSimpleErrorMessage("process_defined_operators.file_open_failed", e.getCause());
                    }
                }

            }.start();

        } else {
            SwingTools.showVerySimpleErrorMessage("process_defined_operators.no_file");
        }
    }

    /**
     * Reloads the GUI with the data of the template.
     *
     * @param template the template to load
     */
    public void reloadFromTemplate(CustomOperatorTemplate template) {
        overviewPanel.setDefinedName(template.getName());
        // The stored icon carries the ".png" extension while the overview field holds it without:
        // "chart.png" becomes "chart". Every occurrence of ".png" in the string is removed.
        overviewPanel.setIconName(template.getIcon().replace(".png", ""));
        synopsisField.setText(template.getSynopsis());
        descriptionField.setText(template.getDescription());

        CustomOperatorType customOperatorType = template.getCustomOperatorType();
        // Non-standard types need the data structure extension. Without it, the type drops to
        // STANDARD and the stored schema and visualization locations are ignored.
        if (!customOperatorType.equals(CustomOperatorType.STANDARD)) {
            if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
                LogService.getRoot().warning(
                        "Reloading custom operator definition of type: " + customOperatorType
                                + ", but data structure extension is not available."
                                + " Only a standard custom operator will be created");
                customOperatorType = CustomOperatorType.STANDARD;
            } else {
                for (Entry<String, String> entry : template.getInputPortSchemaMap().entrySet()) {
                    RepositoryLocationValueCellEditor cellEditor = overviewPanel
                            .getInputPortSchemaEditors().get(entry.getKey());
                    if (cellEditor != null) {
                        // Calling the editor with the stored value as the cell value seeds its
                        // location. Stored port names with no matching editor are skipped.
                        cellEditor.getTableCellEditorComponent(null, entry.getValue(), false, 0, 0);
                    }
                }
                for (Entry<String, String> entry : template.getOutputPortVisConfigMap().entrySet()) {
                    RepositoryLocationValueCellEditor cellEditor = overviewPanel
                            .getOutputPortsVisConfigEditors().get(entry.getKey());
                    if (cellEditor != null) {
                        cellEditor.getTableCellEditorComponent(null, entry.getValue(), false, 0, 0);
                    }
                }
            }
        }
        overviewPanel.setCustomOperatorType(customOperatorType);
        Collection<CustomParameterInfo> parameters = template.getParameters();
        // Builds an operator → parameter → info lookup, plus the position of each (operator,
        // parameter) pair in the template's list; the third stored parameter, for example, maps to
        // 2. A repeated pair keeps only its last info and last position.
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
        // Input ports first, then output ports; the two calls are independent.
        loadStoredPorts(storedDocuInfos, true);
        loadStoredPorts(storedDocuInfos, false);
        // Tutorials are replaced wholesale, while ports are overwritten only by position.
        docuInfos.getThird().clear();
        docuInfos.getThird().addAll(storedDocuInfos.getThird());
    }

    /**
     * Ports are matched by index, not by name, up to the shorter list. With 3 stored and 2 actual
     * ports, the first 2 are replaced and the third stored one is dropped. With 1 stored and 2
     * actual ports, the second keeps the entry generated from the process.
     */
    private void loadStoredPorts(Triple<List<PortInfo>, List<PortInfo>, List<TutorialInfo>> storedDocuInfos,
                                 boolean input) {
        List<PortInfo> storedPorts = input ? storedDocuInfos.getFirst() : storedDocuInfos.getSecond();
        List<PortInfo> actualPorts = input ? docuInfos.getFirst() : docuInfos.getSecond();
        for (int i = 0; i < Math.min(storedPorts.size(), actualPorts.size()); i++) {
            actualPorts.set(i, storedPorts.get(i));
        }
    }

    /**
     * True only after the dialog was closed through a successful ok().
     */
    public boolean isOk() {
        return ok;
    }

    /**
     * Method to collect all given information by the user and saves it in a template.
     *
     * @return the template specified by the user
     */
    public CustomOperatorTemplate getTemplate() {
        String name = overviewPanel.getDefinedName();
        String icon = overviewPanel.getIconName();
        boolean[] finalOptionals = null;
        List<Pair<String, String>> finalDependencies = null;
        Set<CustomParameterInfo> selectedOptional;
        Map<String, Integer> orderMap = new HashMap<>();
        // order is non-null only while the parameter page has been built and not abandoned by
        // going back to the overview.
        if (order != null) {
            List<Object[]> orderValues = order.getValues();
            finalOptionals = new boolean[orderValues.size()];
            finalDependencies = new ArrayList<>(orderValues.size());
            for (int i = 0; i < orderValues.size(); i++) {
                // Maps each alias to its row, for example rows for "a" then "b" give a→0 and b→1.
                // Index 1 must hold a Boolean, or the cast fails.
                orderMap.put(Objects.toString(orderValues.get(i)[0]), i);
                finalOptionals[i] = (boolean) orderValues.get(i)[1];
                // A dependency is kept only when both parts are present. Otherwise a null is added
                // so that finalDependencies stays aligned with the row index.
                if (orderValues.get(i)[2] != null && orderValues.get(i)[3] != null) {
                    finalDependencies.add(new Pair<>(Objects.toString(orderValues.get(i)[2]),
                            Objects.toString(orderValues.get(i)[3])));
                } else {
                    finalDependencies.add(null);
                }
            }
            // Orders the selected parameters by each alias's position on the parameter page.
            // Aliases missing from the order values go last in natural order. Aliases must be unique
            // (checkIfNameOk enforces this before ok), because equal aliases compare equal and the
            // TreeSet would keep only one of them.
            selectedOptional = new TreeSet<>(Comparator.<CustomParameterInfo>comparingInt(
                    info -> orderMap.getOrDefault(info.getAlias(), Integer.MAX_VALUE))
                    .thenComparing(CustomParameterInfo::compareTo));
        } else {
            // Without a parameter page, the parameters keep their natural order.
            selectedOptional = new TreeSet<>(CustomParameterInfo::compareTo);
        }
        // The comparator chosen above decides the order in which the template receives the
        // parameters.
        selectedOptional.addAll(overviewPanel.getSelectedParameters());
        if (finalOptionals != null) {
            // Applies optional flags and dependencies by each alias's row. Parameters without a
            // row keep their own optional flags and dependencies.
            for (CustomParameterInfo customParameterInfo : selectedOptional) {
                Integer row = orderMap.get(customParameterInfo.getAlias());
                if (row != null) {
                    // The row's flag and dependency are set on the same info objects held in the
                    // set, replacing whatever the overview panel had.
                    customParameterInfo.setOptional(finalOptionals[row]);
                    customParameterInfo.setDependency(finalDependencies.get(row));
                }
            }
        }
        // Non-standard types also store, for each port name, the location currently in its editor,
        // in the editors' map iteration order; each editor value must be a String.
        if (!overviewPanel.getCustomOperatorType().equals(CustomOperatorType.STANDARD)) {
            Map<String, String> inputPortMap = new LinkedHashMap<>();
            for (Entry<String, RepositoryLocationValueCellEditor> entry : overviewPanel.getInputPortSchemaEditors()
                    .entrySet()) {
                String portName = entry.getKey();
                RepositoryLocationValueCellEditor cellEditor = entry.getValue();
                inputPortMap.put(portName, (String) cellEditor.getCellEditorValue());
            }
            Map<String, String> outputPortMap = new LinkedHashMap<>();
            for (Entry<String, RepositoryLocationValueCellEditor> entry : overviewPanel
                    .getOutputPortsVisConfigEditors().entrySet()) {
                String portName = entry.getKey();
                RepositoryLocationValueCellEditor cellEditor = entry.getValue();
                outputPortMap.put(portName, (String) cellEditor.getCellEditorValue());
            }
            return new CustomOperatorTemplate(name, icon, synopsisField.getText(), descriptionField.getText(),
                    overviewPanel.getCustomOperatorType(), inputPortMap, outputPortMap, selectedOptional, docuInfos);
        }
        // Standard operators are built without any port location maps.
        return new CustomOperatorTemplate(name, icon, synopsisField.getText(), descriptionField.getText(),
                selectedOptional, docuInfos);
    }

    /**
     * Checks run in order and stop at the first failure, showing its message: an empty or null
     * name, a name containing "/", then a duplicate alias.
     */
    private boolean checkIfNameOk() {
        String name = overviewPanel.getDefinedName();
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
     * Returns the first alias met a second time while iterating the selected parameters, or null
     * when every alias so far was unique.
     */
    private String findFirstDoubleAlias() {
        Set<String> aliases = new HashSet<>();
        for (CustomParameterInfo selectedParameter : overviewPanel.getSelectedParameters()) {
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
        // If validation fails, the dialog stays open and ok stays false, so the user can correct
        // the input.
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

    @Override
    public void dispose() {
        // The browser panel is disposed as well because it is not closed by the dialog's own
        // dispose; on the parameter or documentation step it is still open here.
        super.dispose();
        if (browserPanel != null) {
            browserPanel.dispose();
        }
    }

    /**
     * The wizard steps, in the order the next button moves through them.
     */
    private enum State {
        OVERVIEW, PARAMETERS, DOCU
    }
}
