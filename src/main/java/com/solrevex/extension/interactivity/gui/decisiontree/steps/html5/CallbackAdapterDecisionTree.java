/*
 * Serves the browser tree view: each public method runs one engine operation on the configured
 * model, re-renders the affected tree or subtree, labels its nodes from the model schema, and
 * returns JSON. Configuration and wizard callback are read through suppliers on every call, but
 * both engine clients are bound once, in the constructor, to the workspace named then. Failures
 * show an error message and are logged, and the method returns null or an empty list instead of
 * throwing. Retraining edits go through alterModel, whose transaction the catch blocks roll back
 * on workspace errors.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps.html5;

import com.altair.ks_engine.bridge.exception.KSEngineParserException;
import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceException;
import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceInvalidNameException;
import com.altair.ks_engine.clients.KSEngineClients;
import com.altair.ks_engine.clients.KSEngineModelClient;
import com.altair.ks_engine.clients.KSEngineTreeModelClient;
import com.altair.ks_engine.models.KSTreeModel;
import com.altair.ks_engine.models.KSTreeModelSettingsQuerySectionBuilder;
import com.altair.ks_engine.parser.KSEngineParsers;
import com.altair.ks_engine.parser.schema.KSAttribute;
import com.altair.ks_engine.parser.splitreport.KSSplitReport;
import com.altair.ks_engine.parser.tree.KSDecisionTree;
import com.altair.ks_engine.parser.tree.Range;
import com.altair.ks_engine.parser.tree.TreeNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.InteractiveWizardPanel;
import com.solrevex.extension.interactivity.gui.wizard.components.SplitReportPanel;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardCallback;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.MessageDialog;
import com.solrevex.tools.LogService;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.container.Pair;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CallbackAdapterDecisionTree implements AdapterDecisionTree {

    /**
     * A single shared mapper turns each rendered tree into the JSON string returned to the script.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Marks an inclusive range bound; any other bound type is treated as exclusive when headers
     * are built.
     */
    private static final String CLOSED = "closed";
    private static final String MISSING = "Missing";
    private static final String OTHER = "Other";
    /**
     * The literal branch values "Other" and "Missing" are shown in headers as these short symbols.
     */
    private static final String OTHER_REPLACEMENT = "###";
    private static final String MISSING_REPLACEMENT = "?";
    /**
     * Only a rendered tree whose root carries this ID counts as the full tree; any other root is
     * the root of a rendered subtree.
     */
    private static final String ROOT_ID = "x";

    private final Supplier<DecisionTreeConfiguration> configSupplier;
    private final Supplier<InteractiveWizardCallback> callbackSupplier;
    private final KSEngineTreeModelClient treeModelClient;
    private final KSEngineModelClient modelClient;

    /**
     * The config supplier is queried here once for the workspace name, so a later change of
     * workspace in the configuration does not move these clients. An invalid workspace name fails
     * construction.
     */
    public CallbackAdapterDecisionTree(final Supplier<DecisionTreeConfiguration> configSupplier, final Supplier<InteractiveWizardCallback> callbackSupplier) throws KSEngineWorkspaceInvalidNameException {
        this.configSupplier = configSupplier;
        this.callbackSupplier = callbackSupplier;
        this.treeModelClient = KSEngineClients.newTreeModelClient(getConfig().getWorkspaceName());
        this.modelClient = KSEngineClients.newModelClient(getConfig().getWorkspaceName());
    }

    @Override
    public String getData() {
        // Renders the whole tree, with no node set as root, so the root gets its
        // dependent-variable header as well.
        try {
            log(null);
            KSDecisionTree tree = KSEngineParsers.parseDecisionTree(treeModelClient.getTreeRenderNodes(getConfig().getModelName(), KSTreeModel.newNodeRenderBuilder()));
            augmentTreeWithAdditionalInformation(tree, KSEngineParsers.parseSchemaRender(modelClient.getRendererSchema(getConfig().getModelName())));
            UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IDT_TREE_GET_TREE);
            return MAPPER.writeValueAsString(tree);
        } catch (Exception e) {
            callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.ERROR, () -> WizardTools.createErrorMessage("adapter.create_model_representation", "results", e.getMessage()));
            LogService.getRoot().log(Level.SEVERE, "Could not create tree JSON representation", e);
            UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IDT_EXCEPTION_TREE_GET_TREE, e);
            return null;
        }
    }

    @Override
    public String findSplit(String nodeID) {
        try {
            log(null);
            // The alter settings are not applied here; alterModel applies them inside a
            // transaction and then trains from the given node.
            KSTreeModelSettingsQuerySectionBuilder settingsQueryBuilder = KSTreeModel.newSettingsBuilder();
            settingsQueryBuilder.setSettingsType(KSTreeModelSettingsQuerySectionBuilder.KSSettingsType.ALTER)
                    .setGrowAutomaticMaxDepth(2)
                    .setGrowAutomaticStopSize(0.0);
            UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IDT_TREE_FIND_SPLIT);
            return MAPPER.writeValueAsString(alterModel(nodeID, settingsQueryBuilder));
        } catch (KSEngineWorkspaceException e) {
            // A workspace error may leave the model transaction opened by alterModel uncommitted,
            // so it is rolled back before the error is reported.
            try {
                modelClient.rollbackTransaction(getConfig().getModelName());
            } catch (KSEngineWorkspaceException e1) {
                LogService.getRoot().log(Level.SEVERE, "Failed to rollback model editing transaction", e1);
            }
            callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.ERROR, () -> WizardTools.createErrorMessage("adapter.find_split", "results", e.getMessage()));
            LogService.getRoot().log(Level.SEVERE, "Could not find split", e);
            UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IDT_EXCEPTION_TREE_FIND_SPLIT, e);
            return null;
        } catch (Exception e) {
            callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.ERROR, () -> WizardTools.createErrorMessage("adapter.find_split", "results", e.getMessage()));
            LogService.getRoot().log(Level.SEVERE, "Could not find split", e);
            UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IDT_EXCEPTION_TREE_FIND_SPLIT, e);
            return null;
        }
    }

    @Override
    public List<AdapterSplit> getAvailableSplits(String nodeID) {
        // Unlike the other actions, this one does not clear the shown message and records no usage
        // statistics. Errors also give an empty list, so the script cannot tell a failure from a
        // node without splits.
        try {
            String treeDoc = treeModelClient.getTreeRenderNodes(getConfig().getModelName(), KSTreeModel.newNodeRenderBuilder().setNodeAsRoot(nodeID));
            String schemaDoc = modelClient.getRendererSchema(getConfig().getModelName());
            // The report is built from the subtree rooted at the node plus the schema, and is
            // scored with the configured measure.
            KSSplitReport splitReport = KSEngineParsers.parseSplitReport(treeDoc, schemaDoc, getConfig().getMeasure());
            if (!splitReport.hasSplits()) {
                return Collections.emptyList();
            }
            return splitReport.getAvailableSplits().stream()
                    .map(AdapterSplit::new)
                    .collect(Collectors.toList());
        } catch (KSEngineWorkspaceException e) {
            try {
                modelClient.rollbackTransaction(getConfig().getModelName());
            } catch (KSEngineWorkspaceException e1) {
                LogService.getRoot().log(Level.SEVERE, "Failed to rollback model editing transaction", e1);
            }
            callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.ERROR, () -> WizardTools.createErrorMessage("adapter.get_available_splits", "results", e.getMessage()));
            LogService.getRoot().log(Level.SEVERE, "Could not get available splits", e);
            return Collections.emptyList();
        } catch (Exception e) {
            callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.ERROR, () -> WizardTools.createErrorMessage("adapter.get_available_splits", "results", e.getMessage()));
            LogService.getRoot().log(Level.SEVERE, "Could not get available splits", e);
            return Collections.emptyList();
        }
    }

    @Override
    public String setSplit(String nodeID, String columnID) {
        // The split is set directly, with no transaction, and only the subtree under the node is
        // re-rendered and returned.
        try {
            log(null);
            treeModelClient.setSplit(getConfig().getModelName(), nodeID, columnID);
            KSDecisionTree tree = KSEngineParsers.parseDecisionTree(treeModelClient.getTreeRenderNodes(getConfig().getModelName(), KSTreeModel.newNodeRenderBuilder().setNodeAsRoot(nodeID)));
            augmentTreeWithAdditionalInformation(tree, KSEngineParsers.parseSchemaRender(modelClient.getRendererSchema(getConfig().getModelName())));
            UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IDT_TREE_SET_SPLIT);
            return MAPPER.writeValueAsString(tree);
        } catch (KSEngineWorkspaceException e) {
            try {
                modelClient.rollbackTransaction(getConfig().getModelName());
            } catch (KSEngineWorkspaceException e1) {
                LogService.getRoot().log(Level.SEVERE, "Failed to rollback model editing transaction", e1);
            }
            callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.ERROR, () -> WizardTools.createErrorMessage("adapter.set_split", "results", e.getMessage()));
            LogService.getRoot().log(Level.SEVERE, "Could not set split", e);
            UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IDT_EXCEPTION_TREE_SET_SPLIT, e);
            return null;
        } catch (Exception e) {
            callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.ERROR, () -> WizardTools.createErrorMessage("adapter.set_split", "results", e.getMessage()));
            LogService.getRoot().log(Level.SEVERE, "Could not set split", e);
            UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IDT_EXCEPTION_TREE_SET_SPLIT, e);
            return null;
        }
    }

    @Override
    public String autoGrowTree(String nodeID, boolean hasChildren) {
        try {
            log(null);
            KSTreeModelSettingsQuerySectionBuilder settingsQueryBuilder = KSTreeModel.newSettingsBuilder();
            // The dialog fills the settings builder; if the user does not confirm, null is
            // returned with no error message and no statistics.
            if (!WizardTools.askUserForAutoGrow(getConfig(), null, settingsQueryBuilder, hasChildren)) {
                return null;
            }
            UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IDT_TREE_AUTO_GROW);
            return MAPPER.writeValueAsString(alterModel(nodeID, settingsQueryBuilder));
        } catch (KSEngineWorkspaceException e) {
            try {
                modelClient.rollbackTransaction(getConfig().getModelName());
            } catch (KSEngineWorkspaceException e1) {
                LogService.getRoot().log(Level.SEVERE, "Failed to rollback model editing transaction", e1);
            }
            callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.ERROR, () -> WizardTools.createErrorMessage("adapter.auto_grow", "results", e.getMessage()));
            LogService.getRoot().log(Level.SEVERE, "Could not auto grow tree", e);
            UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IDT_EXCEPTION_TREE_AUTO_GROW, e);
            return null;
        } catch (Exception e) {
            callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.ERROR, () -> WizardTools.createErrorMessage("adapter.auto_grow", "results", e.getMessage()));
            LogService.getRoot().log(Level.SEVERE, "Could not auto grow tree", e);
            UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IDT_EXCEPTION_TREE_AUTO_GROW, e);
            return null;
        }
    }

    @Override
    public String removeChildNodes(String nodeID) {
        try {
            log(null);
            // Child removal runs directly, with no transaction or rollback. The returned JSON
            // covers only the subtree rooted at the node.
            treeModelClient.removeChildNodes(getConfig().getModelName(), nodeID);
            KSDecisionTree tree = KSEngineParsers.parseDecisionTree(treeModelClient.getTreeRenderNodes(getConfig().getModelName(), KSTreeModel.newNodeRenderBuilder().setNodeAsRoot(nodeID)));
            augmentTreeWithAdditionalInformation(tree, KSEngineParsers.parseSchemaRender(modelClient.getRendererSchema(getConfig().getModelName())));
            UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IDT_TREE_REMOVE_CHILDREN);
            return MAPPER.writeValueAsString(tree);
        } catch (Exception e) {
            callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.ERROR, () -> WizardTools.createErrorMessage("adapter.remove_child_nodes", "results", e.getMessage()));
            LogService.getRoot().log(Level.SEVERE, "Could not remove child nodes", e);
            UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IDT_EXCEPTION_TREE_REMOVE_CHILDREN, e);
            return null;
        }
    }

    @Override
    public void showSplitReport(String nodeID) {
        try {
            log(null);
            String treeDoc = treeModelClient.getTreeRenderNodes(getConfig().getModelName(), KSTreeModel.newNodeRenderBuilder().setNodeAsRoot(nodeID));
            String schemaDoc = modelClient.getRendererSchema(getConfig().getModelName());
            KSSplitReport splitReport = KSEngineParsers.parseSplitReport(treeDoc, schemaDoc, getConfig().getMeasure());
            // The panel is built on the Swing event thread and handed back; its table is then
            // filled on the calling thread before the dialog is shown.
            SplitReportPanel splitReportPanel = SwingTools.invokeAndWaitWithResult(() -> new SplitReportPanel(() -> {
            }, false));
            splitReportPanel.updateTable(getConfig().getDataTable(), splitReport, getConfig().getTargetColumn());
            // The dialog is shown later on the event thread and is modeless, so this method
            // returns at once and the tree view stays usable.
            SwingTools.invokeLater(() -> {
                final MessageDialog dialog = new MessageDialog(ApplicationFrame.getApplicationFrame(), "idt.split_report", splitReportPanel);
                // Size is three quarters of the main frame, capped at 1200 by 600; a 1920x1080
                // frame gives 1200x600, and a 1000x700 frame gives 750x525.
                dialog.setSize(new Dimension(Math.min(1200, (int) (SolreVexGUI.getMainFrame().getWidth() * 0.75)), Math.min(600, (int) (SolreVexGUI.getMainFrame().getHeight() * 0.75))));
                dialog.setLocationRelativeTo(SolreVexGUI.getMainFrame());
                dialog.setModalityType(Dialog.ModalityType.MODELESS);
                dialog.setVisible(true);
            });
        } catch (KSEngineWorkspaceException e) {
            try {
                modelClient.rollbackTransaction(getConfig().getModelName());
            } catch (KSEngineWorkspaceException e1) {
                LogService.getRoot().log(Level.SEVERE, "Failed to rollback model editing transaction", e1);
            }
            callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.ERROR, () -> WizardTools.createErrorMessage("adapter.show_split_report", "results", e.getMessage()));
            LogService.getRoot().log(Level.SEVERE, String.format("Could not show split report for %s", nodeID), e);
        } catch (Exception e) {
            callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.ERROR, () -> WizardTools.createErrorMessage("adapter.show_split_report", "results", e.getMessage()));
            LogService.getRoot().log(Level.SEVERE, String.format("Could not show split report for %s", nodeID), e);
        }
    }

    @Override
    public void log(String text) {
        // Null, empty or blank text clears the shown message; the actions call log(null) first so
        // a stale message does not stay on screen.
        if (StringUtils.trimToNull(text) == null) {
            callbackSupplier.get().showMessage(null, null);
            return;
        }
        // Non-blank text is written to the log at INFO level and also shown as an INFO message.
        LogService.getRoot().log(Level.INFO, text);
        callbackSupplier.get().showMessage(InteractiveWizardPanel.MessageType.INFO, () -> text);
    }

    /**
     * Order matters: the settings must be altered before training so the partial training from
     * nodeID uses them, and the commit follows training. If any step before commit throws a
     * workspace exception, the caller's catch rolls the transaction back. The subtree is rendered
     * after the commit, so a parse failure there leaves the new model in place.
     */
    private KSDecisionTree alterModel(String nodeID, KSTreeModelSettingsQuerySectionBuilder settingsQueryBuilder) throws KSEngineWorkspaceException, KSEngineParserException {
        modelClient.beginTransaction(getConfig().getModelName());
        modelClient.alterModelSettings(getConfig().getModelName(), new KSTreeModel(KSTreeModel.newColumnSectionBuilder(), settingsQueryBuilder));
        // Whether existing splits below the node are kept is taken from the same builder that
        // carries the new settings.
        treeModelClient.trainPartialModelOnData(getConfig().getModelName(), getConfig().getDataName(), nodeID, settingsQueryBuilder.isKeepSubSplits());
        modelClient.commitTransaction(getConfig().getModelName());
        KSDecisionTree tree = KSEngineParsers.parseDecisionTree(treeModelClient.getTreeRenderNodes(getConfig().getModelName(), KSTreeModel.newNodeRenderBuilder().setNodeAsRoot(nodeID)));
        augmentTreeWithAdditionalInformation(tree, KSEngineParsers.parseSchemaRender(modelClient.getRendererSchema(getConfig().getModelName())));
        return tree;
    }

    private DecisionTreeConfiguration getConfig() {
        return configSupplier.get();
    }

    private static void augmentTreeWithAdditionalInformation(final KSDecisionTree tree, final Map<Integer, KSAttribute> schema) {
        TreeNode rootNode = tree.getRootNode();
        // A rendered subtree's root keeps whatever header it was parsed with; only the full tree's
        // root gets the dependent variable's name, and only when the schema knows that index.
        boolean isSubTree = !ROOT_ID.equals(rootNode.getId());
        if (!isSubTree) {
            KSAttribute ksNodeAttribute = schema.get(rootNode.getDV());
            if (ksNodeAttribute != null) {
                rootNode.setNodeHeader(new String[]{ksNodeAttribute.getName()});
            }
        }
        // The root itself is not in the children collection, so it gets only a footer; each child
        // node then gets both header and footer.
        addNodeFooter(schema, tree, rootNode);
        tree.getChildren().forEach(node -> setAdditionalNodeInformation(schema, tree, node));
    }

    private static void setAdditionalNodeInformation(final Map<Integer, KSAttribute> schema, final KSDecisionTree tree, final TreeNode node) {
        addNodeHeader(schema, tree, node);
        addNodeFooter(schema, tree, node);
    }

    private static void addNodeHeader(final Map<Integer, KSAttribute> schema, final KSDecisionTree tree, final TreeNode node) {
        // The header describes the branch leading into this node, taken from the first edge whose
        // child ID matches it; a node with no such edge gets no header.
        KSAttribute ksNodeAttribute = schema.get(node.getIV());
        tree.getEdges().stream().filter(edge -> edge.getChildId().equals(node.getId())).findFirst().ifPresent(edge -> {
            List<Range> ranges = edge.getBranchValueRange();
            // Only attributes displayed as ranges with at least one range are formatted as
            // intervals; all others, including those missing from the schema, list the branch
            // values instead.
            if (ksNodeAttribute != null && ksNodeAttribute.getDisplay() == KSAttribute.Display.RANGE && !ranges.isEmpty()) {
                StringJoiner rangeJoiner = new StringJoiner("; ");
                StringJoiner singleItemsJoiner = new StringJoiner("; ");
                for (Range range : ranges) {
                    // A range with one pair is a single value: its text is kept, except that
                    // "Missing" becomes "?". All single values end up as one final entry after the
                    // intervals.
                    if (range.getRanges().size() == 1) {
                        // case of specific values for the range
                        Pair<String, String> rangePair = range.getRanges().get(0);
                        singleItemsJoiner.add(MISSING.equals(rangePair.getSecond()) ? MISSING_REPLACEMENT : rangePair.getSecond());
                    } else {
                        // case of a regular range
                        Pair<String, String> rangeStart = range.getRanges().get(0);
                        // An interval is built as bracket, start, "; ", end, bracket: closed start
                        // and open end around values a and b give "[a; b)". Numeric bounds go
                        // through formatIntegerIfPossible, and non-numeric bounds keep their text.
                        String rangeString = CLOSED.equals(rangeStart.getFirst()) ? "[" : "(";
                        String rangeDouble = rangeStart.getSecond();
                        try {
                            rangeDouble = NumberTools.formatIntegerIfPossible(Double.parseDouble(rangeDouble));
                        } catch (NumberFormatException e) {
                            // do nothing, keep existing string
                        }
                        rangeString = rangeString + rangeDouble + "; ";
                        Pair<String, String> rangeEnd = range.getRanges().get(1);
                        rangeDouble = rangeEnd.getSecond();
                        try {
                            rangeDouble = NumberTools.formatIntegerIfPossible(Double.parseDouble(rangeDouble));
                        } catch (NumberFormatException e) {
                            // do nothing, keep existing string
                        }
                        rangeString = rangeString + rangeDouble;
                        rangeString = rangeString + (CLOSED.equals(rangeEnd.getFirst()) ? "]" : ")");
                        rangeJoiner.add(rangeString);
                    }
                }
                String singleItems = singleItemsJoiner.toString();
                // For example, one interval "(a; b]" plus single values "x" and "Missing" give the
                // header "(a; b]; x; ?"; with no single values, only the intervals remain.
                if (!singleItems.isEmpty()) {
                    rangeJoiner.add(singleItems);
                }
                node.setNodeHeader(new String[]{rangeJoiner.toString()});
            } else {
                // Each branch value becomes one header line, with "Other" and "Missing" replaced
                // by their symbols.
                String[] listArray = edge.getBranchValueList().stream().map(CallbackAdapterDecisionTree::toDisplayString).toArray(String[]::new);
                node.setNodeHeader(listArray);
            }
        });
    }

    private static String toDisplayString(final TreeNode.Value value) {
        String valueValue = value.getValue();
        if (OTHER.equals(valueValue)) {
            return OTHER_REPLACEMENT;
        } else if (MISSING.equals(valueValue)) {
            return MISSING_REPLACEMENT;
        }
        return valueValue;
    }

    private static void addNodeFooter(final Map<Integer, KSAttribute> schema, final KSDecisionTree tree, final TreeNode node) {
        // A leaf node gets no footer. An inner node's footer names the attribute on the branches
        // below it, read from the child's independent-variable index.
        if (!node.isLeafNode()) {
            // Only the first child ID the iterator yields is looked up. The footer is left unset
            // if that child is not in the rendered children or its index is missing from the
            // schema.
            String randomChildID = node.getDirectChildren().iterator().next();
            tree.getChildren().stream().filter(child -> child.getId().equals(randomChildID)).findFirst().ifPresent(childNode -> {
                KSAttribute ksAttribute = schema.get(childNode.getIV());
                if (ksAttribute != null) {
                    node.setNodeFooter(new String[]{ksAttribute.getName()});
                }
            });
        }
    }

}
