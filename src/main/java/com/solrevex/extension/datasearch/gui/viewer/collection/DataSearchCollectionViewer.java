/*
 * Shows a result collection (a grouped model, a meta model or an object collection) as a Swing
 * panel. With no elements it shows a label, and with one element it shows that element's own
 * visualization. With more, a tree sits on the left and whatever is selected fills the center.
 * Selecting a leaf shows that object, while selecting the root or a nested collection shows a
 * tabbed control panel chosen by the type of the collection's first element: statistics, a
 * self-organizing map trained on the spot and a 3D scatter plot for data-search collections, or
 * statistics with string-distance metrics for translate collections. A right-click on a leaf can
 * store or delete it. Deleting builds a reduced copy of the collection and rebinds the tree,
 * Restore swaps back the object given at construction, and both Commit and Restore trigger
 * redelivery.
 */
package com.solrevex.extension.datasearch.gui.viewer.collection;

import com.solrevex.datatable.DataTable;
import com.solrevex.datatable.DataTableExampleSetAdapter;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datasearch.collection.DataSearchOperatorCollection;
import com.solrevex.extension.datasearch.collection.TranslateOperatorCollection;
import com.solrevex.extension.datasearch.exampleset.DataSearchExampleSet;
import com.solrevex.extension.datasearch.exampleset.TranslateExampleSet;
import com.solrevex.extension.datasearch.gui.plotter.mathplot.IScatterPlot3DColor;
import com.solrevex.extension.datasearch.gui.plotter.som.ISOMDimensionalityReductionModel;
import com.solrevex.extension.datasearch.gui.renderer.visualization.CreateHistogramFromCollectionMetaData;
import com.solrevex.extension.datasearch.operator.visualization.ISOMModelPlotter;
import com.solrevex.gui.actions.StoreInRepositoryAction;
import com.solrevex.gui.actions.export.PrintableComponent;
import com.solrevex.gui.actions.export.PrintableComponentContainer;
import com.solrevex.gui.plotter.Plotter;
import com.solrevex.gui.plotter.PlotterConfigurationModel;
import com.solrevex.gui.plotter.PlotterPanel;
import com.solrevex.gui.processeditor.results.ResultDisplayTools;
import com.solrevex.gui.tools.PrintingTools;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.viewer.collection.CollectionTreeElement;
import com.solrevex.gui.viewer.collection.CollectionTreeModel;
import com.solrevex.operator.GroupedModel;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Model;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.ResultObject;
import com.solrevex.operator.learner.meta.MetaModel;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.math.som.KohonenNet;
import com.solrevex.tools.math.som.RandomDataContainer;
import com.solrevex.tools.math.som.RitterAdaptation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.TreePath;

/**
 * Modified Collection Viewer for GroupedModel, Metamodel and Collection Input
 * Prototypes Collection Viewer so use with DataSearch Collection
 *
 */
public class DataSearchCollectionViewer extends JPanel implements PrintableComponentContainer {

    private static final long serialVersionUID = -322963469866592863L;

    /**
     * Component that fills the center area, or the only child when the collection has zero or one
     * element. It is replaced on every tree selection and is what the result view and printing
     * code receive.
     */
    private Component current;

    /**
     * Collection currently shown and used by the summary panels and action buttons. The delete
     * action replaces it with a freshly built reduced copy, and the restore actions set it back to
     * originalCopyOfCollection.
     */
    private IOObject collection;

    /**
     * Reference to the object passed at construction. Deletes never modify it because they build
     * new collection objects instead, so the restore buttons can return to it.
     */
    private IOObject originalCopyOfCollection;

    /**
     * Kept from construction; constructPanel and the listener factories receive the same container
     * as a parameter rather than reading this field.
     */
    private IOContainer container;

    /**
     * Navigation tree on the left. It is assigned only when the collection has more than one
     * element, so it stays null in the zero- and one-element layouts.
     */
    private JTree tree;

    /**
     * Node under the last right-click, or null when the click hit no path. The delete action reads
     * it to decide which element to drop.
     */
    private CollectionTreeElement selectedNode = null;

    /**
     * the root logger
     */
    private static final Logger LOGGER = LogService.getRoot();

    /**
     * Each public constructor only casts its argument to IOObject and delegates, so constructPanel
     * later tells the three kinds apart with instanceof checks.
     */
    public DataSearchCollectionViewer(final GroupedModel model, final IOContainer container) {
        this((IOObject) model, container);
    }

    public DataSearchCollectionViewer(final MetaModel model, final IOContainer container) {
        this((IOObject) model, container);
    }

    public DataSearchCollectionViewer(final IOObjectCollection<IOObject> collection, final IOContainer container) {
        this((IOObject) collection, container);
    }

    /**
     * The fields must be set before constructPanel runs, because panel construction and the
     * listeners it installs read collection.
     */
    private DataSearchCollectionViewer(final IOObject collection, final IOContainer container) {
        this.collection = collection;
        this.originalCopyOfCollection = collection;
        this.container = container;
        constructPanel(container);
    }

    /**
     * Chooses one of three layouts from the element count: a label for zero, a direct
     * visualization for one, or a tree plus center area for two or more. For example, an
     * IOObjectCollection of three tables gets a tree whose first-row selection builds the center
     * content.
     */
    private void constructPanel(final IOContainer container) {

        // Starts with nothing shown, so the printing and result-view getters return nothing until
        // a layout is built.
        current = null;

        this.setLayout(new BorderLayout());

        Object object = null;

        int length = 0;
        // Takes the element count and the first element from whichever container type the object
        // is. The first element is only fetched when the count is positive, so an empty collection
        // leaves object null and reaches the label case.
        if (collection instanceof GroupedModel) {

            length = ((GroupedModel) collection).getNumberOfModels();
            if (length > 0) {
                object = (IOObject) ((GroupedModel) collection).getModel(0);
            }

        } else if (collection instanceof MetaModel) {

            length = ((MetaModel) collection).getModels().size();
            if (length > 0) {
                object = (IOObject) ((MetaModel) collection).getModels().get(0);
            }

        } else if (collection instanceof IOObjectCollection) {

            length = ((IOObjectCollection) collection).size();
            if (length > 0) {
                object = ((IOObjectCollection) collection).getElement(0, false);
            }

        } else {
            // Any other object is treated as a one-element collection of itself, so it is
            // visualized directly without a tree.
            length = 1;
            object = collection;
        }

        // With exactly one element, the tree is skipped entirely and the element's visualization
        // fills the whole panel. A grouped model holding a single model therefore shows only that
        // model.
        switch (length) {
            case 0:
                current = new JLabel("No elements in this collection");
                this.add(current, BorderLayout.CENTER);
                break;
            case 1:
                // Uses the object's source as the visualization title; in this path no tree, mouse
                // listener or selection listener is installed.
                current = ResultDisplayTools.createVisualizationComponent((IOObject) object, container,
                        ((IOObject) object).getSource());
                this.add(current, BorderLayout.CENTER);
                break;
            default:
                // The tree's root node wraps the whole collection. The custom renderer gets the
                // same collection so it can draw nodes relative to it.
                this.tree = new JTree(new CollectionTreeModel(new CollectionTreeElement(collection)));
                this.tree.setCellRenderer(new DataSearchCollectionTreeCellRenderer(collection));
                this.tree.addMouseListener(getMouseListener(container));
                // The selection listener must be registered before setSelectionRow(0), because
                // that call fires the listener. That listener builds the first center component;
                // in the other order the center would stay empty until the user clicked.
                tree.addTreeSelectionListener(getTreeSelectionListener(container));
                // Row 0 is the root node, which wraps the collection itself, so the initial view
                // is the collection-level control panel rather than a single element.
                tree.setSelectionRow(0);
                JScrollPane listScrollPane = new JScrollPane(tree);
                // Draws a one-pixel gray line on the right edge of the tree area and adds 10
                // pixels of top padding, separating the tree from the center content.
                listScrollPane.setBorder(
                        (BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, new ColorUIResource(187, 187, 187)),
                                BorderFactory.createEmptyBorder(10, 0, 0, 0))));

                // Only the tree is added here; the center component was already added by the
                // selection listener when row 0 was selected above.
                this.add(listScrollPane, BorderLayout.WEST);
        }
    }

    @Override
    public Component getResultViewComponent() {
        // Returns only the center content, not the whole panel with the tree, so result views and
        // exports work on the selected element's visualization.
        return current;
    }

    @Override
    public List<PrintableComponent> getPrintableComponents() {
        // Searches the current center component for exportable parts; an empty list is returned
        // while nothing is shown.
        if (current != null) {
            return PrintingTools.findExportComponents(current);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Right-click handling for the tree: it selects the row under the pointer and, for plain
     * elements, opens a menu with store and delete entries.
     */
    private MouseListener getMouseListener(final IOContainer container) {
        return new MouseListener() {

            // showPopup is called from clicked, pressed and released because Swing reports the
            // popup trigger on press on some platforms and on release on others. Each call repeats
            // the row selection, which has no further effect once the row is already selected.
            public void mouseClicked(final MouseEvent e) {
                showPopup(e);
            }

            public void mousePressed(final MouseEvent e) {
                showPopup(e);
            }

            public void mouseReleased(final MouseEvent e) {
                showPopup(e);
            }

            public void mouseEntered(final MouseEvent e) {
                // nothing to do
            }

            public void mouseExited(final MouseEvent e) {
                // nothing to do
            }

            private void showPopup(final MouseEvent e) {

                // Only the right button is handled; left-button selection is left to the tree's
                // default behaviour, which still fires the selection listener.
                if (e.getButton() == MouseEvent.BUTTON3) {

                    int row = tree.getRowForLocation(e.getX(), e.getY());
                    // A negative row means the pointer is below the last row or otherwise off
                    // every row, so there is nothing to select or act on.
                    if (row < 0) {
                        return;
                    }
                    // Selecting the row before showing the menu fires the selection listener. The
                    // center area therefore switches to the right-clicked element, and the menu
                    // acts on what is visible.
                    tree.setSelectionInterval(row, row);
                    TreePath selPath = tree.getPathForLocation(e.getPoint().x, e.getPoint().y);
                    if (selPath != null) {
                        // Remembered for the delete action, which runs later from the menu. It is
                        // cleared when the point maps to no path.
                        selectedNode = (CollectionTreeElement) selPath.getLastPathComponent();
                    } else {
                        selectedNode = null;
                    }
                    // The menu is built only on the platform's popup trigger event, so the other
                    // two mouse events just update the selection.
                    if (e.isPopupTrigger()) {

                        // The last selected component is the row just selected above, so this is
                        // the same element as selectedNode.
                        IOObject selectedCollection =
                                ((CollectionTreeElement) tree.getLastSelectedPathComponent()).getIOObject();

                        // The menu is offered only for single elements. The root collection,
                        // nested collections, grouped models and meta models get no menu, so they
                        // cannot be stored or deleted from here.
                        if (selectedCollection != collection && !(selectedCollection instanceof IOObjectCollection)
                                && !(selectedCollection instanceof GroupedModel)
                                && !(selectedCollection instanceof MetaModel)) {

                            JPopupMenu menu = new JPopupMenu();

                            // Stores the selected element as it is, independent of any later
                            // deletes in this viewer.
                            menu.add(new JMenuItem(new StoreInRepositoryAction(selectedCollection)));

                            JMenuItem deleteButton = new JMenuItem("Delete");
                            deleteButton.setIcon(SwingTools.createIcon("16/delete.gif"));
                            // The delete listener reads selectedNode at click time, not at menu
                            // construction, so it acts on the node set by this right-click.
                            deleteButton.addActionListener(getDeleteActionListener());
                            menu.add(deleteButton);

                            menu.show(tree, e.getX(), e.getY());
                        }
                    }
                }
            }
        };
    }

    /**
     * Rebuilds the center area on every selection change. It removes the old component, then adds
     * either the selected element's visualization or a tabbed control panel for the collection.
     */
    private TreeSelectionListener getTreeSelectionListener(final IOContainer container) {
        return new TreeSelectionListener() {

            public void valueChanged(final TreeSelectionEvent e) {

                // Guards against events without a path so the old component is not removed when
                // there is nothing to show instead.
                if (e.getPath() != null && e.getPath().getLastPathComponent() != null) {

                    // The old component must be removed before a new one is added at CENTER. If
                    // the branches below add nothing, the center area stays empty.
                    if (current != null) {
                        DataSearchCollectionViewer.this
                                .remove(current);
                    }

                    IOObject selectedCollection = null;

                    selectedCollection = ((CollectionTreeElement) e.getPath().getLastPathComponent()).getIOObject();

                    // a single selected object is shown with its own visualization
                    if (selectedCollection != collection && !(selectedCollection instanceof IOObjectCollection)
                            && !(selectedCollection instanceof GroupedModel)
                            && !(selectedCollection instanceof MetaModel)) {

                        // Result objects are titled by their own name; other objects fall back to
                        // their fully qualified class name.
                        current = ResultDisplayTools.createVisualizationComponent(selectedCollection,
                                container, selectedCollection instanceof ResultObject
                                        ? ((ResultObject) selectedCollection).getName()
                                        : selectedCollection.getClass().getName());
                        DataSearchCollectionViewer.this.add(current, BorderLayout.CENTER);

                    } else {

                        // This branch looks at the viewer's root collection, not at the selected
                        // node. Selecting a nested collection or model therefore shows the root
                        // collection's control panel. An empty collection, or a first element of
                        // neither supported type, adds nothing.
                        if (collection instanceof IOObjectCollection && ((IOObjectCollection) collection).size() > 0) {
                            IOObject firstElement = ((IOObjectCollection) collection).getElement(0, false);

                            // When the first element is a DataSearchExampleSet, the collection
                            // itself must be a DataSearchOperatorCollection, because the summary
                            // panel and the plots cast it to that type.
                            if (firstElement instanceof DataSearchExampleSet) {

                                JTabbedPane tabbedPane = new JTabbedPane();

                                JPanel summaryPanel = createSummaryPanelForDataSearchOperator();
                                tabbedPane.addTab("Control Panel", SwingTools.createIcon("16/control-panel.png"), summaryPanel,
                                        "Shows summary of discovered collection");
                                tabbedPane.setMnemonicAt(0, KeyEvent.VK_C);

                                // The document map trains a new self-organizing map from the
                                // relevance-strength example set each time this tab set is built.
                                // Re-selecting the root therefore retrains it.
                                JPanel documentMapPanel = createSOMPlot(((DataSearchOperatorCollection) collection)
                                        .getRelevanceStrengthExampleSet());
                                tabbedPane.addTab("2D Interactive Document Map", SwingTools.createIcon("16/som.png"),
                                        documentMapPanel,
                                        "Shows interactive Self Organizing Map of documents with drill-down mechanism");
                                tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);

                                JPanel labelledPlotPanel = createScatter3dColorPlot(((DataSearchOperatorCollection) collection)
                                        .getRelevanceStrengthExampleSet());
                                tabbedPane.addTab("3D Labelled Plot", SwingTools.createIcon("16/cube_molecule.png"),
                                        labelledPlotPanel, "Shows 3d scatter plot with document labels");
                                tabbedPane.setMnemonicAt(2, KeyEvent.VK_3);

                                // Wrapped in a scroll pane because the summary panel grows by one
                                // row per metric and can exceed the visible area.
                                JScrollPane pane = new JScrollPane(tabbedPane);
                                current = pane;

                                DataSearchCollectionViewer.this.add(current, BorderLayout.CENTER);

                            } else if (firstElement instanceof TranslateExampleSet) {

                                // Translate collections get only the control panel tab, with
                                // mnemonic 1 on tab index 0; there are no map or 3D plot tabs.
                                JTabbedPane tabbedPane = new JTabbedPane();

                                JPanel summaryPanel = createSummaryPanelForTranslateOperator();
                                tabbedPane.addTab("Control Panel", SwingTools.createIcon("16/control-panel.png"), summaryPanel,
                                        "Shows summary of translated collection");
                                tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);

                                JScrollPane pane = new JScrollPane(tabbedPane);
                                current = pane;

                                DataSearchCollectionViewer.this.add(current, BorderLayout.CENTER);
                            }
                        }
                    }
                    // Needed after removing and adding children so the layout manager recomputes
                    // sizes and the new center component appears.
                    revalidate();
                }
            }
        };
    }

    /**
     * Builds a plotter panel for the self-organizing map. The example set is exposed as a data
     * table, a plotter is registered in the configuration, a model is trained from the same
     * examples, and the plotter gets the example set, the model and the navigation tree.
     */
    private JPanel createSOMPlot(final ExampleSet exampleSet) {

        DataTable dataTable = new DataTableExampleSetAdapter(exampleSet, null);

        PlotterConfigurationModel settings = new PlotterConfigurationModel(
                PlotterConfigurationModel.MODEL_PLOTTER_SELECTION, dataTable);
        final ISOMModelPlotter modelSOM = new ISOMModelPlotter(settings);
        modelSOM.setDataTable(dataTable);

        PlotterPanel panel = new PlotterPanel(settings);
        // The panel is created from the settings before the plotter is assigned, so the assignment
        // reaches the panel through the shared configuration model.
        settings.setPlotter(modelSOM);

        // Training runs synchronously on the calling thread, which here is the Swing event thread
        // of the selection listener. Its cost grows with the number of examples and attributes.
        Model somCombinedModel = trainKohonenNeuralNetwork(exampleSet);

        modelSOM.setExampleSet(exampleSet);

        modelSOM.setModel(somCombinedModel);
        // Hands the viewer's tree to the plotter; after a delete or restore the tree object stays
        // the same and only its model changes.
        modelSOM.setjTree(tree);

        // Attaches the plotter's mouse listener to the whole panel, so mouse events anywhere on
        // the panel reach it; the argument is an empty string.
        panel.addMouseListener(modelSOM.getMouseListener(""));

        return panel;
    }

    /**
     * Sets fixed training settings and wraps the trained net in a dimensionality-reduction model.
     * The map is a 10 by 10 grid of 100 nodes, trained for 25 rounds. The learning rate falls from
     * 0.8 to 0.01 and the adaptation radius from 10 to 1.
     */
    private ISOMDimensionalityReductionModel trainKohonenNeuralNetwork(final ExampleSet sampleExampleSet) {

        int trainingRounds = 25;

        int netSize = 10;
        int dimensions = 2;
        double learningRateStart = 0.8;
        double learningRateEnd = 0.01;
        double adaptionRadiusStart = 10;
        double adaptionRadiusEnd = 1;

        // These checks only log at INFO level and never stop training. With the fixed values above
        // (0.8 > 0.01 and 10 > 1), neither message is logged.
        if (learningRateStart < learningRateEnd) {
            LOGGER.log(Level.INFO, "Learning rate at first round must be greater than in last round: ("
                    + learningRateEnd + ")");
        }

        if (adaptionRadiusStart < adaptionRadiusEnd) {
            LOGGER.log(Level.INFO, "Adaption radius at first round must be greater than in last round: ("
                    + adaptionRadiusEnd + ")");
        }

        KohonenNet net = null;
        // A ProcessStoppedException is caught and its stack trace printed. Execution then
        // continues to build the model with whatever net holds.
        try {
            net = prepareSOM(sampleExampleSet, dimensions, netSize, trainingRounds, learningRateStart, learningRateEnd,
                    adaptionRadiusStart, adaptionRadiusEnd);
        } catch (ProcessStoppedException e) {
            e.printStackTrace();
        }

        // The model keeps the same example set and the grid dimension count (2), which the plotter
        // uses to place each example on the map.
        ISOMDimensionalityReductionModel model = new ISOMDimensionalityReductionModel(sampleExampleSet, net, dimensions);

        return model;
    }

    /**
     * Copies every example into a data container as a numeric vector, then configures and trains a
     * Kohonen net on it. The input dimension equals the example set's attribute count, and the
     * grid has netDimensions axes of netSize nodes each.
     */
    private KohonenNet prepareSOM(final ExampleSet exampleSet, final int netDimensions, final int netSize,
            final int trainingRounds, final double learningRateStart, final double learningRateEnd,
            final double adaptionRadiusStart, final double adaptionRadiusEnd) throws ProcessStoppedException {
        RandomDataContainer data;
        int dataDimension;
        Iterator<Example> iterator;
        data = new RandomDataContainer();
        Example example;
        // Reading under the example set's monitor keeps iteration and the attribute count
        // consistent with other code that synchronizes on the same object.
        synchronized (exampleSet) {
            iterator = exampleSet.iterator();
            // Every vector produced by getDoubleArrayFromExample has this length, since both are
            // sized from the same attribute list.
            dataDimension = exampleSet.getAttributes().size();
            while (iterator.hasNext()) {
                example = iterator.next();
                data.addData(getDoubleArrayFromExample(example));
            }
        }

        // setup net
        KohonenNet net = new KohonenNet(data);
        // The adaptation function carries the start and end values of radius and learning rate;
        // the net reads them from it during training.
        RitterAdaptation adaptionFunction = new RitterAdaptation();
        adaptionFunction.setAdaptationRadiusStart(adaptionRadiusStart);
        adaptionFunction.setAdaptationRadiusEnd(adaptionRadiusEnd);
        adaptionFunction.setLearnRateStart(learningRateStart);
        adaptionFunction.setLearnRateEnd(learningRateEnd);
        net.setAdaptationFunction(adaptionFunction);

        // One entry per grid axis, all equal to netSize; for 2 axes of size 10 this gives {10,
        // 10}.
        int[] dimensions = new int[netDimensions];
        for (int i = 0; i < netDimensions; i++) {
            dimensions[i] = netSize;
        }
        // Must follow setting the adaptation function and precede setTrainingRounds and train,
        // since it sizes the net for the data dimension and the grid shape.
        net.init(dataDimension, dimensions, false);

        // train net
        net.setTrainingRounds(trainingRounds);
        net.train();
        return net;
    }

    /**
     * Builds one row as doubles in the iteration order of the example's attributes. For an example
     * with attributes a=1.5 and b=3, it returns {1.5, 3.0}. The array length is fixed by the
     * attribute count, so the loop fills every slot exactly once.
     */
    public static double[] getDoubleArrayFromExample(final Example example) {
        double[] doubleRow = new double[example.getAttributes().size()];
        int i = 0;
        for (Attribute attribute : example.getAttributes()) {
            doubleRow[i++] = example.getValue(attribute);
        }
        return doubleRow;
    }

    /**
     * Builds a panel showing a single colored 3D scatter plotter over the given example set, with
     * no plotter choice offered.
     */
    private JPanel createScatter3dColorPlot(final ExampleSet exampleSet) {

        DataTable dataTable = new DataTableExampleSetAdapter(exampleSet, null);

        PlotterConfigurationModel configModel = new PlotterConfigurationModel("Scatter 3D Color", dataTable);
        final IScatterPlot3DColor plotter = new IScatterPlot3DColor(configModel);

        // A map with one entry restricts the panel's plotter choice to this plotter. The key
        // matches the name given to the configuration model.
        LinkedHashMap<String, Class<? extends Plotter>> map = new LinkedHashMap<String, Class<? extends Plotter>>();
        map.put("Scatter 3D Color", plotter.getClass());
        configModel.getPlotterSettings().setAvailablePlotters(map);

        PlotterPanel panel = new PlotterPanel(configModel);
        // The plotter is set after the panel exists, through the panel's own settings object.
        panel.getPlotterSettings().setPlotter(plotter);

        return panel;
    }

    /**
     * Returns a one-cell grid panel with the text centered in it; the example set argument does
     * not affect the result.
     */
    private JPanel createPanel(final String text, final ExampleSet exampleSet) {
        JPanel panel = new JPanel();
        JLabel filler = new JLabel(text);
        filler.setHorizontalAlignment(JLabel.CENTER);
        panel.setLayout(new GridLayout(1, 1));
        panel.add(filler);

        return panel;
    }

    /**
     * Builds the data-search control panel as a single GridBagLayout column. The rows, top to
     * bottom, are title, table count, match legend, coverage, ratio, and the commit/restore
     * buttons. Each row advances gridy by one.
     */
    private JPanel createSummaryPanelForDataSearchOperator() {
        JPanel panel = new JPanel();

        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.NORTHWEST;

        // All rows share column 0 and are anchored to the north-west corner, so they stack
        // left-aligned from the top.
        gbc.gridx = 0;
        gbc.gridy = 0;

        // The extra bottom inset separates the title. The table-count row reuses these insets,
        // because insets are only reset before the legend row.
        gbc.insets = new Insets(5, 5, 10, 0);
        JLabel title = new JLabel("<html><b>Data Search Collection Statistics</html></b>");
        title.setHorizontalAlignment(JLabel.CENTER);
        panel.add(title, gbc);

        gbc.gridy++;
        // Precondition: the collection must be a DataSearchOperatorCollection, which the selection
        // listener ensures by checking the first element's type.
        DataSearchOperatorCollection dataSearchCollection = (DataSearchOperatorCollection) collection;
        JLabel numberOfTables = new JLabel("Number of tables: " + dataSearchCollection
                .getObjects().size());
        panel.add(numberOfTables, gbc);

        // The legend shows how many tables matched by schema, by instance, and by both, each with
        // its own icon.
        JPanel legend = new JPanel();
        legend.setBackground(new Color(215, 222, 211));
        legend.setLayout(new BoxLayout(legend, BoxLayout.X_AXIS));
        legend.add(Box.createHorizontalStrut(20));
        legend.add(new JLabel("<html><b>Legend:</b></html>"));
        legend.add(Box.createHorizontalStrut(20));
        JLabel schemaLabel = new JLabel("Schema Match: "
                + dataSearchCollection.getNumberOfUniqueSchemaMatchedTable());
        schemaLabel.setIcon(SwingTools.createIcon("16/schema.png"));
        legend.add(schemaLabel);
        legend.add(Box.createHorizontalStrut(20));

        JLabel instanceLabel = new JLabel("Instance Match: "
                + dataSearchCollection.getNumberOfUniqueInstanceMatchedTables());
        instanceLabel.setIcon(SwingTools.createIcon("16/instance.png"));
        legend.add(instanceLabel);
        legend.add(Box.createHorizontalStrut(20));
        JLabel bothLabel = new JLabel("Both Matches: "
                + dataSearchCollection.getNumberOfBothSchemaAndInstanceMatchedTables());
        bothLabel.setIcon(SwingTools.createIcon("16/both.png"));
        legend.add(bothLabel);
        legend.add(Box.createHorizontalStrut(20));

        // Later rows use a smaller bottom gap than the title.
        gbc.insets = new Insets(5, 5, 5, 0);
        gbc.gridy++;
        panel.add(legend, gbc);

        // coverage calculation

        JPanel coverage = new JPanel();
        // One histogram helper serves the coverage and ratio charts, each drawn from the
        // collection's metrics example set.
        CreateHistogramFromCollectionMetaData createHistogram = new CreateHistogramFromCollectionMetaData();
        JPanel coverageHistogramPanel;
        coverage.setBackground(new Color(215, 222, 211));
        coverage.setLayout(new BoxLayout(coverage, BoxLayout.X_AXIS));
        coverage.add(Box.createHorizontalStrut(20));

        JLabel coveragaLabel = new JLabel("<html><b>Coverage:</b></html>");
        coveragaLabel.setToolTipText(I18N.getGUIMessage("gui.label.data_search.coverage.tip", ""));
        // Every metric row's heading label gets the same preferred size.
        coveragaLabel.setPreferredSize(new Dimension(80, 20));
        coverage.add(coveragaLabel);
        coverage.add(Box.createHorizontalStrut(20));

        // Minimum, average and maximum come from the collection's statistics and are formatted by
        // getFixedLengthDecimalNumber, so a value such as 0.5 shows as 0.50.
        coverage.add(new JLabel(
                "Minimum: " + getFixedLengthDecimalNumber(dataSearchCollection.getCoverageMin())));
        coverage.add(Box.createHorizontalStrut(20));
        coverage.add(new JLabel(
                "Average: " + getFixedLengthDecimalNumber(dataSearchCollection.getCoverageAvg())));
        coverage.add(Box.createHorizontalStrut(20));
        coverage.add(new JLabel(
                "Maximum: " + getFixedLengthDecimalNumber(dataSearchCollection.getCoverageMax())));
        coverage.add(Box.createHorizontalStrut(20));

        // The histogram column is found by its attribute name in the metrics example set. The
        // ratio row uses the name ratio the same way.
        Attribute attribute = dataSearchCollection
                .getMetricsExampleSet().getAttributes()
                .get("coverage");
        // The chart title and tooltip text come from the GUI message bundle under the given key.
        coverageHistogramPanel = createHistogram.convertJFreeChartToJPanel(
                dataSearchCollection.getMetricsExampleSet(), attribute,
                I18N.getGUIMessage("gui.chart.data_search.coverage.tip", ""));
        // Fixed preferred size so the small histogram fits beside the three numbers.
        coverageHistogramPanel.setPreferredSize(new Dimension(150, 100));
        coverage.add(coverageHistogramPanel);
        coverage.add(Box.createHorizontalStrut(20));

        gbc.insets = new Insets(5, 5, 5, 0);
        gbc.gridy++;
        panel.add(coverage, gbc);

        // ratio calculation

        JPanel ratio = new JPanel();
        JPanel ratioHistogramPanel;
        ratio.setBackground(new Color(215, 222, 211));
        ratio.setLayout(new BoxLayout(ratio, BoxLayout.X_AXIS));
        ratio.add(Box.createHorizontalStrut(20));

        JLabel ratioLabel = new JLabel("<html><b>Ratio:</b></html>");
        ratioLabel.setToolTipText(I18N.getGUIMessage("gui.label.data_search.ratio.tip", ""));
        ratioLabel.setPreferredSize(new Dimension(80, 20));
        ratio.add(ratioLabel);
        ratio.add(Box.createHorizontalStrut(20));

        ratio.add(
                new JLabel("Minimum: " + getFixedLengthDecimalNumber(dataSearchCollection.getRatioMin())));
        ratio.add(Box.createHorizontalStrut(20));
        ratio.add(
                new JLabel("Average: " + getFixedLengthDecimalNumber(dataSearchCollection.getRatioAvg())));
        ratio.add(Box.createHorizontalStrut(20));
        ratio.add(
                new JLabel("Maximum: " + getFixedLengthDecimalNumber(dataSearchCollection.getRatioMax())));
        ratio.add(Box.createHorizontalStrut(20));

        // The attribute variable is reused for the ratio column of the same metrics example set.
        attribute = dataSearchCollection.getMetricsExampleSet().getAttributes()
                .get("ratio");

        ratioHistogramPanel = createHistogram
                .convertJFreeChartToJPanel(dataSearchCollection.getMetricsExampleSet(), attribute,
                        I18N.getGUIMessage("gui.chart.data_search.ratio.tip", ""));
        ratioHistogramPanel.setPreferredSize(new Dimension(150, 100));
        ratio.add(ratioHistogramPanel);
        ratio.add(Box.createHorizontalStrut(20));

        gbc.insets = new Insets(5, 5, 5, 0);
        gbc.gridy++;
        panel.add(ratio, gbc);

        // redelivery button
        JPanel buttonPanel = new JPanel();

        // Commit runs a redelivery of the collection currently shown, which after deletes is the
        // reduced copy.
        JButton updateCollectionDeliveryButton = new JButton();
        ImageIcon icon = SwingTools.createIcon("24/data_ok.png");
        updateCollectionDeliveryButton.setIcon(icon);
        updateCollectionDeliveryButton.setPreferredSize(new Dimension(40, 40));
        updateCollectionDeliveryButton.addActionListener(getRedeliveryActionListenerForDataSearch());
        updateCollectionDeliveryButton.setToolTipText(I18N.getGUIMessage("gui.button.data_search.update_collection.tip", ""));

        buttonPanel.setBackground(new Color(215, 222, 211));
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(new JLabel("<html><b>Commit Updates</b></html>"));
        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(updateCollectionDeliveryButton);
        buttonPanel.add(Box.createHorizontalStrut(20));

        // restore action
        JButton restoreOriginalButton = new JButton();
        ImageIcon revertIcon = SwingTools.createIcon("24/data_replace.png");
        restoreOriginalButton.setIcon(revertIcon);
        restoreOriginalButton.setPreferredSize(new Dimension(40, 40));
        // Restore swaps the collection back to the one given at construction and then runs a
        // redelivery with it.
        restoreOriginalButton.addActionListener(getRestoreActionListenerForDataSearch());
        restoreOriginalButton.setToolTipText(I18N.getGUIMessage("gui.button.data_search.restore_collection.tip", ""));

        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(new JLabel("<html><b>Restore Original</b></html>"));
        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(restoreOriginalButton);
        buttonPanel.add(Box.createHorizontalStrut(20));

        // The button row always comes last.
        gbc.insets = new Insets(5, 5, 5, 0);
        gbc.gridy++;
        panel.add(buttonPanel, gbc);

        return panel;
    }

    /**
     * Builds the translate control panel with the same layout as the data-search one, plus
     * optional string-distance rows and a missing-values row. For example, with an average
     * Levenshtein value of 0.0, the rows are title, count, legend, coverage, ratio, missing values
     * and buttons, at gridy 0 to 6.
     */
    private JPanel createSummaryPanelForTranslateOperator() {
        JPanel panel = new JPanel();

        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.NORTHWEST;

        gbc.gridx = 0;
        gbc.gridy = 0;

        gbc.insets = new Insets(5, 5, 10, 0);
        JLabel title = new JLabel("<html><b>Translate Collection Statistics</html></b>");
        title.setHorizontalAlignment(JLabel.CENTER);
        panel.add(title, gbc);

        gbc.gridy++;
        // Precondition: the collection must be a TranslateOperatorCollection, which the selection
        // listener ensures by checking for a TranslateExampleSet as the first element.
        TranslateOperatorCollection translateCollection = (TranslateOperatorCollection) collection;
        JLabel numberOfTables = new JLabel(
                "Number of tables: " + translateCollection.getObjects().size());
        panel.add(numberOfTables, gbc);

        JPanel legend = new JPanel();
        legend.setBackground(new Color(215, 222, 211));
        legend.setLayout(new BoxLayout(legend, BoxLayout.X_AXIS));
        legend.add(Box.createHorizontalStrut(20));
        legend.add(new JLabel("<html><b>Legend:</b></html>"));
        legend.add(Box.createHorizontalStrut(20));
        JLabel schemaLabel = new JLabel("Schema Match: "
                + translateCollection.getNumberOfUniqueSchemaMatchedTable());
        schemaLabel.setIcon(SwingTools.createIcon("16/schema.png"));
        legend.add(schemaLabel);
        legend.add(Box.createHorizontalStrut(20));

        JLabel instanceLabel = new JLabel("Instance Match: "
                + translateCollection.getNumberOfUniqueInstanceMatchedTables());
        instanceLabel.setIcon(SwingTools.createIcon("16/instance.png"));
        legend.add(instanceLabel);
        legend.add(Box.createHorizontalStrut(20));

        JLabel bothLabel = new JLabel("Both Matches: "
                + translateCollection.getNumberOfBothSchemaAndInstanceMatchedTables());
        bothLabel.setIcon(SwingTools.createIcon("16/both.png"));
        legend.add(bothLabel);
        legend.add(Box.createHorizontalStrut(20));

        gbc.insets = new Insets(5, 5, 5, 0);
        gbc.gridy++;
        panel.add(legend, gbc);

        // coverage calculation
        JPanel coveragePanel = new JPanel();
        // One helper builds all histograms of this panel from the collection's metrics example
        // set.
        CreateHistogramFromCollectionMetaData createHistogram = new CreateHistogramFromCollectionMetaData();
        JPanel coverageHistogramPanel;
        coveragePanel.setBackground(new Color(215, 222, 211));
        coveragePanel.setLayout(new BoxLayout(coveragePanel, BoxLayout.X_AXIS));
        coveragePanel.add(Box.createHorizontalStrut(20));

        JLabel coveragaLabel = new JLabel("<html><b>Coverage:</b></html>");
        coveragaLabel.setToolTipText(I18N.getGUIMessage("gui.label.data_search.coverage.tip", ""));
        coveragaLabel.setPreferredSize(new Dimension(80, 20));
        coveragePanel.add(coveragaLabel);
        coveragePanel.add(Box.createHorizontalStrut(20));

        coveragePanel.add(
                new JLabel("Minimum: " + getFixedLengthDecimalNumber(translateCollection.getCoverageMin())));
        coveragePanel.add(Box.createHorizontalStrut(20));
        coveragePanel.add(
                new JLabel("Average: " + getFixedLengthDecimalNumber(translateCollection.getCoverageAvg())));
        coveragePanel.add(Box.createHorizontalStrut(20));
        coveragePanel.add(
                new JLabel("Maximum: " + getFixedLengthDecimalNumber(translateCollection.getCoverageMax())));
        coveragePanel.add(Box.createHorizontalStrut(20));

        Attribute attribute = translateCollection.getMetricsExampleSet()
                .getAttributes().get("coverage");
        coverageHistogramPanel = createHistogram.convertJFreeChartToJPanel(
                translateCollection.getMetricsExampleSet(), attribute,
                I18N.getGUIMessage("gui.chart.data_search.coverage.tip", ""));
        coverageHistogramPanel.setPreferredSize(new Dimension(150, 100));
        coveragePanel.add(coverageHistogramPanel);
        coveragePanel.add(Box.createHorizontalStrut(20));

        gbc.insets = new Insets(5, 5, 5, 0);
        gbc.gridy++;
        panel.add(coveragePanel, gbc);

        // ratio calculation

        JPanel ratioPanel = new JPanel();
        JPanel ratioHistogramPanel;
        ratioPanel.setBackground(new Color(215, 222, 211));
        ratioPanel.setLayout(new BoxLayout(ratioPanel, BoxLayout.X_AXIS));
        ratioPanel.add(Box.createHorizontalStrut(20));

        JLabel ratioLabel = new JLabel("<html><b>Ratio:</b></html>");
        ratioLabel.setToolTipText(I18N.getGUIMessage("gui.label.data_search.ratio.tip", ""));
        ratioLabel.setPreferredSize(new Dimension(80, 20));
        ratioPanel.add(ratioLabel);
        ratioPanel.add(Box.createHorizontalStrut(20));

        ratioPanel.add(new JLabel(
                "Minimum: " + getFixedLengthDecimalNumber(translateCollection.getRatioMin())));
        ratioPanel.add(Box.createHorizontalStrut(20));
        ratioPanel.add(new JLabel(
                "Average: " + getFixedLengthDecimalNumber(translateCollection.getRatioAvg())));
        ratioPanel.add(Box.createHorizontalStrut(20));
        ratioPanel.add(new JLabel(
                "Maximum: " + getFixedLengthDecimalNumber(translateCollection.getRatioMax())));
        ratioPanel.add(Box.createHorizontalStrut(20));

        attribute = translateCollection.getMetricsExampleSet().getAttributes()
                .get("ratio");

        ratioHistogramPanel = createHistogram.convertJFreeChartToJPanel(
                translateCollection.getMetricsExampleSet(), attribute,
                I18N.getGUIMessage("gui.chart.data_search.ratio.tip", ""));
        ratioHistogramPanel.setPreferredSize(new Dimension(150, 100));
        ratioPanel.add(ratioHistogramPanel);
        ratioPanel.add(Box.createHorizontalStrut(20));

        gbc.insets = new Insets(5, 5, 5, 0);
        gbc.gridy++;
        panel.add(ratioPanel, gbc);

        // The Levenshtein, Jaro Winkler and fuzzy rows are added together, and only when the
        // average Levenshtein value is positive. At 0.0 all three are omitted and gridy advances
        // by three fewer rows.
        if(translateCollection.getLevensteinAvg() > 0.0) {
            // levenshtein calculation

            JPanel levensteinDissimilarityPanel = new JPanel();
            JPanel levensteinHistogramPanel;
            levensteinDissimilarityPanel.setBackground(new Color(215, 222, 211));
            levensteinDissimilarityPanel
                    .setLayout(new BoxLayout(levensteinDissimilarityPanel, BoxLayout.X_AXIS));
            levensteinDissimilarityPanel.add(Box.createHorizontalStrut(20));

            JLabel levensteinTrustLabel = new JLabel("<html><b>Levenshtein Mistrust:</b></html>");
            levensteinTrustLabel
                    .setToolTipText(I18N.getGUIMessage("gui.label.data_search.levenstein_mistrust.tip", ""));
            levensteinTrustLabel.setPreferredSize(new Dimension(80, 20));
            levensteinDissimilarityPanel.add(levensteinTrustLabel);
            levensteinDissimilarityPanel.add(Box.createHorizontalStrut(20));

            levensteinDissimilarityPanel
                    .add(new JLabel("Minimum: " + getFixedLengthDecimalNumber(translateCollection.getLevensteinMin())));
            levensteinDissimilarityPanel.add(Box.createHorizontalStrut(20));
            levensteinDissimilarityPanel
                    .add(new JLabel("Average: " + getFixedLengthDecimalNumber(translateCollection.getLevensteinAvg())));
            levensteinDissimilarityPanel.add(Box.createHorizontalStrut(20));
            levensteinDissimilarityPanel
                    .add(new JLabel("Maximum: " + getFixedLengthDecimalNumber(translateCollection.getLevensteinMax())));
            levensteinDissimilarityPanel.add(Box.createHorizontalStrut(20));

            // Histogram column named levenstein in the metrics example set, while the displayed
            // numbers come from the collection's own Levenshtein statistics.
            attribute = translateCollection.getMetricsExampleSet()
                    .getAttributes().get("levenstein");

            levensteinHistogramPanel = createHistogram.convertJFreeChartToJPanel(
                    translateCollection.getMetricsExampleSet(), attribute,
                    I18N.getGUIMessage("gui.chart.data_search.levenstein_mistrust_distribution.tip", ""));
            levensteinHistogramPanel.setPreferredSize(new Dimension(150, 100));
            levensteinDissimilarityPanel.add(levensteinHistogramPanel);
            levensteinDissimilarityPanel.add(Box.createHorizontalStrut(20));

            gbc.insets = new Insets(5, 5, 5, 0);
            gbc.gridy++;
            panel.add(levensteinDissimilarityPanel, gbc);

            JPanel jaroWinklerSimilarityPanel = new JPanel();
            JPanel jaroWinklerHistogramPanel;
            jaroWinklerSimilarityPanel.setBackground(new Color(215, 222, 211));
            jaroWinklerSimilarityPanel
                    .setLayout(new BoxLayout(jaroWinklerSimilarityPanel, BoxLayout.X_AXIS));
            jaroWinklerSimilarityPanel.add(Box.createHorizontalStrut(20));

            JLabel jaroWinklerLabel = new JLabel("<html><b>Jaro Winkler Trust:</b></html>");
            jaroWinklerLabel
                    .setToolTipText(I18N.getGUIMessage("gui.label.data_search.jarowinkler_trust.tip", ""));
            jaroWinklerLabel.setPreferredSize(new Dimension(80, 20));
            jaroWinklerSimilarityPanel.add(jaroWinklerLabel);
            jaroWinklerSimilarityPanel.add(Box.createHorizontalStrut(20));

            jaroWinklerSimilarityPanel
                    .add(new JLabel("Minimum: " + getFixedLengthDecimalNumber(translateCollection.getJaroWinklerMin())));
            jaroWinklerSimilarityPanel.add(Box.createHorizontalStrut(20));
            jaroWinklerSimilarityPanel
                    .add(new JLabel("Average: " + getFixedLengthDecimalNumber(translateCollection.getJaroWinklerAvg())));
            jaroWinklerSimilarityPanel.add(Box.createHorizontalStrut(20));
            jaroWinklerSimilarityPanel
                    .add(new JLabel("Maximum: " + getFixedLengthDecimalNumber(translateCollection.getJaroWinklerMax())));
            jaroWinklerSimilarityPanel.add(Box.createHorizontalStrut(20));

            // Same layout as the Levenshtein row, reading the jaroWinkler column.
            attribute = translateCollection.getMetricsExampleSet()
                    .getAttributes().get("jaroWinkler");

            jaroWinklerHistogramPanel = createHistogram.convertJFreeChartToJPanel(
                    translateCollection.getMetricsExampleSet(), attribute,
                    I18N.getGUIMessage("gui.chart.data_search.jarowinkler_trust_distribution.tip", ""));
            jaroWinklerHistogramPanel.setPreferredSize(new Dimension(150, 100));
            jaroWinklerSimilarityPanel.add(jaroWinklerHistogramPanel);
            jaroWinklerSimilarityPanel.add(Box.createHorizontalStrut(20));

            gbc.insets = new Insets(5, 5, 5, 0);
            gbc.gridy++;
            panel.add(jaroWinklerSimilarityPanel, gbc);

            JPanel fuzzySimilarityPanel = new JPanel();
            JPanel fuzzyHistogramPanel;
            fuzzySimilarityPanel.setBackground(new Color(215, 222, 211));
            fuzzySimilarityPanel
                    .setLayout(new BoxLayout(fuzzySimilarityPanel, BoxLayout.X_AXIS));
            fuzzySimilarityPanel.add(Box.createHorizontalStrut(20));

            JLabel fuzzyLabel = new JLabel("<html><b>Fuzzy Trust:</b></html>");
            fuzzyLabel.setToolTipText(I18N.getGUIMessage("gui.label.data_search.fuzzy_trust.tip", ""));
            fuzzyLabel.setPreferredSize(new Dimension(80, 20));
            fuzzySimilarityPanel.add(fuzzyLabel);
            fuzzySimilarityPanel.add(Box.createHorizontalStrut(20));

            fuzzySimilarityPanel
                    .add(new JLabel("Minimum: " + getFixedLengthDecimalNumber(translateCollection.getFuzzyMin())));
            fuzzySimilarityPanel.add(Box.createHorizontalStrut(20));
            fuzzySimilarityPanel
                    .add(new JLabel("Average: " + getFixedLengthDecimalNumber(translateCollection.getFuzzyAvg())));
            fuzzySimilarityPanel.add(Box.createHorizontalStrut(20));
            fuzzySimilarityPanel
                    .add(new JLabel("Maximum: " + getFixedLengthDecimalNumber(translateCollection.getFuzzyMax())));
            fuzzySimilarityPanel.add(Box.createHorizontalStrut(20));

            // The last row of the conditional group, reading the fuzzy column.
            attribute = translateCollection.getMetricsExampleSet()
                    .getAttributes().get("fuzzy");

            fuzzyHistogramPanel = createHistogram.convertJFreeChartToJPanel(
                    translateCollection.getMetricsExampleSet(), attribute,
                    I18N.getGUIMessage("gui.chart.data_search.fuzzy_trust_distribution.tip", ""));
            fuzzyHistogramPanel.setPreferredSize(new Dimension(150, 100));
            fuzzySimilarityPanel.add(fuzzyHistogramPanel);
            fuzzySimilarityPanel.add(Box.createHorizontalStrut(20));

            gbc.insets = new Insets(5, 5, 5, 0);
            gbc.gridy++;
            panel.add(fuzzySimilarityPanel, gbc);
        }
        // empty value calculation

        JPanel missingValuesPanel = new JPanel();
        JPanel missingValuesHistogramPanel;
        missingValuesPanel.setBackground(new Color(215, 222, 211));
        // The missing-values row is added whether or not the string-distance rows were.
        missingValuesPanel
                .setLayout(new BoxLayout(missingValuesPanel, BoxLayout.X_AXIS));
        missingValuesPanel.add(Box.createHorizontalStrut(20));

        JLabel missingValuesLabel = new JLabel("<html><b>Missing Values:</b></html>");
        missingValuesLabel
                .setToolTipText(I18N.getGUIMessage("gui.label.data_search.empty_values.tip", ""));
        missingValuesLabel.setPreferredSize(new Dimension(80, 20));
        missingValuesPanel.add(missingValuesLabel);
        missingValuesPanel.add(Box.createHorizontalStrut(20));

        missingValuesPanel
                .add(new JLabel("Minimum: " + getFixedLengthDecimalNumber(translateCollection.getEmptyValuesMin())));
        missingValuesPanel.add(Box.createHorizontalStrut(20));
        missingValuesPanel
                .add(new JLabel("Average: " + getFixedLengthDecimalNumber(translateCollection.getEmptyValuesAvg())));
        missingValuesPanel.add(Box.createHorizontalStrut(20));
        missingValuesPanel
                .add(new JLabel("Maximum: " + getFixedLengthDecimalNumber(translateCollection.getEmptyValuesMax())));
        missingValuesPanel.add(Box.createHorizontalStrut(20));

        // This attribute name contains a space and must match the metrics example set's column
        // name exactly for the histogram lookup.
        attribute = translateCollection.getMetricsExampleSet()
                .getAttributes().get("missing values");

        missingValuesHistogramPanel = createHistogram.convertJFreeChartToJPanel(
                translateCollection.getMetricsExampleSet(), attribute,
                I18N.getGUIMessage("gui.chart.data_search.empty_values.tip", ""));
        missingValuesHistogramPanel.setPreferredSize(new Dimension(150, 100));
        missingValuesPanel.add(missingValuesHistogramPanel);
        missingValuesPanel.add(Box.createHorizontalStrut(20));

        gbc.insets = new Insets(5, 5, 5, 0);
        gbc.gridy++;
        panel.add(missingValuesPanel, gbc);

        // redelivery button
        JPanel buttonPanel = new JPanel();

        // Commit runs a redelivery of the collection currently shown, which after deletes is the
        // reduced translate copy.
        JButton updateTranslateCollectionDeliveryButton = new JButton();
        ImageIcon icon = SwingTools.createIcon("24/data_ok.png");
        updateTranslateCollectionDeliveryButton.setIcon(icon);
        updateTranslateCollectionDeliveryButton.setPreferredSize(new Dimension(40, 40));
        updateTranslateCollectionDeliveryButton.addActionListener(getRedeliveryActionListenerForTranslate());
        updateTranslateCollectionDeliveryButton.setToolTipText(I18N.getGUIMessage("gui.button.data_search.update_collection.tip", ""));

        buttonPanel.setBackground(new Color(215, 222, 211));
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(new JLabel("<html><b>Commit Updates</b></html>"));
        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(updateTranslateCollectionDeliveryButton);
        buttonPanel.add(Box.createHorizontalStrut(20));

        // restore action - when deletes were conducted
        JButton restoreOriginalButton = new JButton();
        ImageIcon revertIcon = SwingTools.createIcon("24/data_replace.png");
        restoreOriginalButton.setIcon(revertIcon);
        restoreOriginalButton.setPreferredSize(new Dimension(40, 40));
        // Same restore behaviour as in the data-search panel, casting to the translate collection
        // type.
        restoreOriginalButton.addActionListener(getRestoreActionListenerForTranslate());
        restoreOriginalButton.setToolTipText(I18N.getGUIMessage("gui.button.data_search.restore_collection.tip", ""));

        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(new JLabel("<html><b>Restore Original</b></html>"));
        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(restoreOriginalButton);
        buttonPanel.add(Box.createHorizontalStrut(20));

        gbc.insets = new Insets(5, 5, 5, 0);
        gbc.gridy++;
        panel.add(buttonPanel, gbc);

        return panel;
    }

    /**
     * Removes the right-clicked element by building a new collection of the same kind from the
     * remaining elements. It carries over the collection-wide settings, recomputes the derived
     * data, and rebinds the tree to the copy. The original object is not modified, which is what
     * Restore relies on.
     */
    private ActionListener getDeleteActionListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent arg0) {
                // Without a right-clicked node there is nothing to remove, so nothing happens.
                if (selectedNode != null) {

                    CollectionTreeModel treeModel = (CollectionTreeModel) tree
                            .getModel();

                    // The tree root wraps the collection being displayed, so ioObject is the same
                    // collection the viewer shows.
                    CollectionTreeElement rootNode = (CollectionTreeElement) treeModel.getRoot();
                    IOObject ioObject = rootNode.getIOObject();

                    // delete branch with this node

                    if (ioObject instanceof IOObjectCollection) {

                        // for DataSearch collection
                        if (ioObject instanceof DataSearchOperatorCollection) {

                            // The source name is carried over so the reduced copy keeps the
                            // original collection's name.
                            String nameOfCollection =
                                    ((IOObjectCollection) ioObject)
                                            .getSource();

                            int originalCollectionSize =
                                    ((IOObjectCollection) ioObject)
                                            .size();

                            // The cast lets the elements be read as IOObjects; getObjects gives
                            // the list to filter.
                            IOObjectCollection<IOObject> ioCollection = (IOObjectCollection<IOObject>) ioObject;

                            List<IOObject> list = ioCollection.getObjects();

                            DataSearchOperatorCollection reducedCopy = new DataSearchOperatorCollection();

                            // Keeps every element that is non-null and not equal to the selected
                            // one. Elements equal to the selected element by equals are all
                            // dropped, so deleting one of two equal elements removes both.
                            for (IOObject ioo : list) {
                                if (ioo != null
                                        && !selectedNode.getIOObject().equals(ioo)) {
                                    reducedCopy.add(ioo);
                                    // Per-table statistics are rebuilt from each kept element's
                                    // own metadata. Every kept element must therefore be a
                                    // DataSearchExampleSet, or the cast fails.
                                    reducedCopy.addTableStatistics(ioo.getSource(),
                                            ((DataSearchExampleSet) ioo)
                                                    .getMetaData().getCoverage(),
                                            ((DataSearchExampleSet) ioo).getMetaData().getRatio(),
                                            ((DataSearchExampleSet) ioo).getMetaData().getTrust(),
                                            ((DataSearchExampleSet) ioo)
                                                    .getMetaData().getEmptyValues(),
                                            ((DataSearchExampleSet) ioo)
                                                    .getMetaData().getTableScore());
                                }
                            }

                            // Collection-wide settings are copied from the current collection
                            // before any recomputation, since the update calls below work from
                            // them.
                            reducedCopy.setTargetSchema(((DataSearchOperatorCollection) collection).getTargetSchema());
                            reducedCopy.setSource(nameOfCollection);
                            reducedCopy.setProcess(((DataSearchOperatorCollection) ioObject).getProcess());
                            reducedCopy.setListOfExtendedAttributes(((DataSearchOperatorCollection) collection).getListOfExtendedAttributes());

                            reducedCopy.setCorrespondencesSchemaLevel(
                                    ((DataSearchOperatorCollection) collection).getCorrespondencesSchemaLevel());
                            reducedCopy.setCorrespondencesInstanceLevel(
                                    ((DataSearchOperatorCollection) collection).getCorrespondencesInstanceLevel());
                            reducedCopy.setRelevanceStrengthExampleSet(
                                    ((DataSearchOperatorCollection) collection).getRelevanceStrengthExampleSet());
                            // Correspondences, relevance strength and statistics are recomputed
                            // for the reduced element set in this order, before the copy becomes
                            // the viewer's collection.
                            reducedCopy.updateSchemaLevelCorrespondences();
                            reducedCopy.updateInstanceLevelCorrespondences();
                            reducedCopy.createOrUpdateRelevanceStrength();
                            reducedCopy.calculateCollectionStatistics();
                            // From here on, the summary panel, the plots and the commit button use
                            // the reduced copy.
                            collection = reducedCopy;

                            // A new tree model and renderer are required because both were built
                            // around the previous collection object.
                            tree.setModel(new CollectionTreeModel(
                                    new CollectionTreeElement(reducedCopy)));
                            tree.setCellRenderer(
                                    new DataSearchCollectionTreeCellRenderer(reducedCopy));

                        }

                        // for Translate collection
                        if (ioObject instanceof TranslateOperatorCollection) {

                            String nameOfCollection =
                                    ((IOObjectCollection) ioObject)
                                            .getSource();

                            int originalCollectionSize =
                                    ((IOObjectCollection) ioObject)
                                            .size();

                            IOObjectCollection<IOObject> ioCollection = (IOObjectCollection<IOObject>) ioObject;

                            List<IOObject> list = ioCollection.getObjects();

                            // The same filtering as the data-search branch, building a translate
                            // collection instead.
                            TranslateOperatorCollection reducedCopy = new TranslateOperatorCollection();

                            for (IOObject ioo : list) {
                                if (ioo != null
                                        && !selectedNode.getIOObject().equals(ioo)) {
                                    reducedCopy.add(ioo);
                                    // Translate tables carry three additional string-distance
                                    // metrics, taken from each element's metadata, so every kept
                                    // element must be a TranslateExampleSet.
                                    reducedCopy.addTableStatistics(ioo.getSource(),
                                            ((TranslateExampleSet) ioo)
                                                    .getMetaData().getCoverage(),
                                            ((TranslateExampleSet) ioo).getMetaData().getRatio(),
                                            ((TranslateExampleSet) ioo).getMetaData().getTrust(),
                                            ((TranslateExampleSet) ioo)
                                                    .getMetaData().getEmptyValues(),
                                            ((TranslateExampleSet) ioo)
                                                    .getMetaData().getTableScore(),
                                            ((TranslateExampleSet) ioo).getMetaData().getLevensteinCrossDistanceDissimilarityMistrust(),
                                            ((TranslateExampleSet) ioo).getMetaData().getJaroWinklerCrossDistanceSimilarityTrust(),
                                            ((TranslateExampleSet) ioo).getMetaData().getFuzzyCrossDistanceSimilarityTrust());
                                }
                            }

                            // Unlike the data-search branch, only instance-level correspondences
                            // are copied. The update step then recomputes correspondence counts
                            // rather than relevance strength.
                            reducedCopy.setSource(nameOfCollection);
                            reducedCopy.setProcess(((TranslateOperatorCollection) ioObject).getProcess());
                            reducedCopy.setTargetSchema(((TranslateOperatorCollection) collection).getTargetSchema());
                            reducedCopy.setListOfExtendedAttributes(
                                    ((TranslateOperatorCollection) collection).getListOfExtendedAttributes());
                            reducedCopy.setCorrespondencesInstanceLevel(
                                    ((TranslateOperatorCollection) collection).getCorrespondencesInstanceLevel());
                            // Instance correspondences are updated before the counts and
                            // statistics that derive from them.
                            reducedCopy.updateInstanceLevelCorrespondences();
                            reducedCopy.createOrUpdateCorrespondenceCounts();
                            reducedCopy.calculateCollectionStatistics();

                            // The commit and restore buttons and the summary panel now use the
                            // reduced translate copy.
                            collection = reducedCopy;

                            tree.setModel(new CollectionTreeModel(
                                    new CollectionTreeElement(reducedCopy)));
                            tree.setCellRenderer(
                                    new DataSearchCollectionTreeCellRenderer(reducedCopy));

                        }
                    }

                    // Selecting the root again fires the selection listener, which rebuilds the
                    // center control panel from the reduced collection's recomputed statistics.
                    tree.setSelectionRow(0);
                    revalidate();
                    // Reinstalls the tree's look-and-feel delegate so rows are redrawn with the
                    // new model and renderer.
                    tree.updateUI();
                }
            }
        };
    }

    /**
     * Passes the current collection, possibly a reduced copy, to its own redelivery method;
     * nothing in the viewer changes.
     */
    private ActionListener getRedeliveryActionListenerForDataSearch() {
        return new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent arg0) {
                ((DataSearchOperatorCollection) collection)
                        .invokeRedelivery((DataSearchOperatorCollection) collection);
            }
        };
    }

    private ActionListener getRestoreActionListenerForDataSearch() {
        return new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent arg0) {

                // Discards every delete made since construction by pointing back to the original
                // object, then rebuilds the tree around it.
                collection = originalCopyOfCollection;

                tree.setModel(new CollectionTreeModel(new CollectionTreeElement(collection)));
                tree.setCellRenderer(new DataSearchCollectionTreeCellRenderer(collection));
                // Selecting the root fires the selection listener, which rebuilds the control
                // panel from the original collection before redelivery runs.
                tree.setSelectionRow(0);

                (((DataSearchOperatorCollection) collection))
                        .invokeRedelivery((DataSearchOperatorCollection) collection);
            }
        };
    }

    /**
     * Translate counterpart of the data-search restore: same steps, casting to the translate
     * collection type.
     */
    private ActionListener getRestoreActionListenerForTranslate() {
        return new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent arg0) {

                collection = originalCopyOfCollection;

                tree.setModel(new CollectionTreeModel(new CollectionTreeElement(collection)));
                tree.setCellRenderer(new DataSearchCollectionTreeCellRenderer(collection));
                tree.setSelectionRow(0);

                (((TranslateOperatorCollection) collection))
                        .invokeRedelivery((TranslateOperatorCollection) collection);
            }
        };
    }

    /**
     * Passes the current translate collection, possibly a reduced copy, to its own redelivery
     * method.
     */
    private ActionListener getRedeliveryActionListenerForTranslate() {
        return new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent arg0) {
                ((TranslateOperatorCollection) collection)
                        .invokeRedelivery((TranslateOperatorCollection) collection);
            }
        };
    }

    /**
     * Formats a double by string conversion and pads a one-digit fraction to two digits. For
     * example, 0.5 becomes "0.50", while 0.25 and 0.123 stay unchanged, so longer fractions are
     * never cut.
     */
    private String getFixedLengthDecimalNumber(double value) {
        String fixedLengthValue = value + "";
        String decimalString = fixedLengthValue
                .substring(fixedLengthValue.indexOf(".") + 1);
        // Only a fraction of exactly one character gets a trailing zero. Strings such as "NaN"
        // have no dot, so the whole string counts as the fraction and is left as it is.
        if (decimalString.length() < 2) {
            fixedLengthValue = fixedLengthValue + "0";
        }

        return fixedLengthValue;
    }
}
