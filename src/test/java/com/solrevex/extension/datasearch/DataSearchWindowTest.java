/*
 * Puts data search results into the main window's result display and exercises the Swing
 * components the renderers build there. Components are found by walking the component tree, laid
 * out and painted into an offscreen image, and driven by button clicks and direct mouse-listener
 * calls. Results come from DataSearchLocalTest.run, which runs the given operators wired as listed
 * and returns the outputs named "Operator/port". One main window serves all tests and is disposed
 * at the end, and Swing work goes through invokeAndWait so it runs on the event dispatch thread
 * and completes before the assertions.
 */
package com.solrevex.extension.datasearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.extension.Launcher;
import com.solrevex.extension.datasearch.collection.DataSearchOperatorCollection;
import com.solrevex.extension.datasearch.collection.TranslateOperatorCollection;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datasearch.gui.plotter.ISOMPlotterAdapter;
import com.solrevex.extension.datasearch.gui.plotter.som.ISOMDimensionalityReductionModel;
import com.solrevex.extension.datasearch.gui.renderer.visualization.ISOMModelVisualizationResult;
import com.solrevex.extension.datasearch.gui.viewer.collection.DataSearchCollectionViewer;
import com.solrevex.extension.datasearch.operator.visualization.ISOMModelPlotter;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.viewer.collection.CollectionTreeElement;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.Port;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ResourceSource;
import com.solrevex.tools.Tools;
import com.solrevex.tools.math.som.KohonenNet;
import com.solrevex.tools.math.som.RandomDataContainer;

/**
 * The Data Search results in the main window's result area under Xvfb, through the renderers of the extension list:
 * the found and the translated collections (tree, control panel, map and 3-D plot, update), a found table and the
 * map visualization.
 */
class DataSearchWindowTest {

	/**
	 * Opened once in open() and shared by every test.
	 */
	private static MainFrame frame;

	@BeforeAll
	static void open() throws Exception {
		frame = Launcher.openMainWindow();
		// what the refused init would have registered: the extension's resources (icons)
		Tools.addResourceSource(new ResourceSource(DataSearchWindowTest.class.getClassLoader(), "com/solrevex/extension/datasearch/"));
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	private static JTabbedPane show(IOObject result) throws Exception {
		// Runs on the event dispatch thread; the cast assumes the display's selected component
		// afterwards is the new result's tab pane.
		SwingUtilities.invokeAndWait(() -> frame.getResultDisplay().showResult(result, new IOContainer(result)));
		return (JTabbedPane) frame.getResultDisplay().getSelectedComponent();
	}

	/**
	 * Depth-first and parent before children, including the component itself, so get(0) is the
	 * outermost first match.
	 */
	private static <T> List<T> find(Component component, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof Container container) {
			for (Component child : container.getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** Lays the component out at a size and paints it, as the window would. */
	private static BufferedImage paint(Component component) throws Exception {
		// A 900 by 700 ARGB image that matches the size given to the component below.
		BufferedImage image = new BufferedImage(900, 700, BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(() -> {
			component.setSize(900, 700);
			layout(component);
			component.paint(image.getGraphics());
		});
		return image;
	}

	/**
	 * Lays a parent out before its children; a child the parent layout left at width 0 gets 600 by
	 * 500, so nested panels still have an area to paint.
	 */
	private static void layout(Component component) {
		component.doLayout();
		if (component instanceof Container container) {
			for (Component child : container.getComponents()) {
				if (child.getWidth() == 0) {
					child.setSize(600, 500);
				}
				layout(child);
			}
		}
	}

	@Test
	void foundTablesShowAsATreeWithTheirSummaryMapAnd3DPlot() throws Exception {
		List<IOObject> out = DataSearchLocalTest.run(List.of(DataSearchLocalTest.create("create_correspondences", "Corr",
				"extended attribute", "population", "subject id", "country")), new String[0][], "Corr/collection of data search example sets");
		DataSearchOperatorCollection found = (DataSearchOperatorCollection) out.get(0);
		JTabbedPane views = show(found);
		assertEquals("data_search_collection_renderer", views.getTitleAt(0));
		JTree tree = find(views, JTree.class).get(0);
		// The root has one child per found table, two here.
		assertEquals(2, tree.getModel().getChildCount(tree.getModel().getRoot()));
		JTabbedPane summary = find(views.getComponentAt(0), JTabbedPane.class).get(0);
		assertEquals(List.of("Control Panel", "2D Interactive Document Map", "3D Labelled Plot"),
				List.of(summary.getTitleAt(0), summary.getTitleAt(1), summary.getTitleAt(2)));
		// The map tab's icon comes from the resource source added in open().
		assertNotNull(summary.getIconAt(1));
		// Painting lays out and draws the whole view; the test only requires it not to throw.
		paint(views);

		// a table of the tree shows through the table renderers
		SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(1));
		// Row 0 is the root, so row 1 is the first table; selecting it must bring up a two-tab
		// pane with the data search and translate views.
		assertTrue(find(views, JTabbedPane.class).stream().anyMatch(t -> t.getTabCount() == 2 && t.getTitleAt(0).equals("Data Search View")
				&& t.getTitleAt(1).equals("Translate View")));
	}

	@Test
	void updateHandsTheTranslatedTablesBackToTheirOperator() throws Exception {
		Operator translate = DataSearchLocalTest.create("translate", "Translate");
		List<IOObject> out = DataSearchLocalTest.run(List.of(DataSearchLocalTest.create("create_correspondences", "Corr",
				"extended attribute", "population", "subject id", "country"), translate), new String[][] { { "Corr",
						"collection of data search example sets", "Translate", "collection of data search example sets" },
				{ "Corr", "schema level correspondences", "Translate", "schema level correspondences" },
				{ "Corr", "instance level correspondences", "Translate", "instance level correspondences" } },
				"Translate/collection of translated example sets");
		TranslateOperatorCollection translated = (TranslateOperatorCollection) out.get(0);
		// the run ended with the translation; the update goes to it
		translate.getOutputPorts().getPortByName("collection of translated example sets").clear(Port.CLEAR_DATA);
		JTabbedPane views = show(translated);
		paint(views);
		// The update button is picked out by its tooltip text from I18N.
		JButton update = find(views, JButton.class).stream().filter(b -> I18N.getGUIMessage("gui.button.data_search.update_collection.tip", "").equals(b.getToolTipText()))
				.findFirst().orElseThrow();
		SwingUtilities.invokeAndWait(update::doClick);
		assertEquals(translated, translate.getOutputPorts().getPortByName("collection of translated example sets").getRawData());
	}

	@Test
	void aClickOnATableOfTheMapSelectsItInTheTree() throws Exception {
		List<IOObject> out = DataSearchLocalTest.run(List.of(DataSearchLocalTest.create("create_correspondences", "Corr",
				"extended attribute", "population", "subject id", "country")), new String[0][], "Corr/collection of data search example sets");
		JTabbedPane views = show(out.get(0));
		JTree tree = find(views, JTree.class).get(0);
		JTabbedPane summary = find(views.getComponentAt(0), JTabbedPane.class).get(0);
		// The map is the plotter in the second summary tab; it is painted before the dot locations
		// are read.
		ISOMModelPlotter map = find(summary.getComponentAt(1), ISOMModelPlotter.class).get(0);
		paint(summary.getComponentAt(1));
		// The keys of MAP_OF_DOT_LOCATIONS are "x,y" strings, split and parsed below into the
		// click position.
		String dot = ISOMPlotterAdapter.MAP_OF_DOT_LOCATIONS.entrySet().stream().filter(e -> e.getValue().equals("cities_b"))
				.findFirst().orElseThrow().getKey();
		String[] xy = dot.split(",");
		SwingUtilities.invokeAndWait(() -> {
			// One click at the dot's position, passed straight to every listener of the map rather
			// than through the event queue.
			MouseEvent click = new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), 1, false);
			for (MouseListener listener : map.getMouseListeners()) {
				listener.mouseClicked(click);
			}
		});
		// The tree's selected element must now hold the table whose source is cities_b.
		assertEquals("cities_b", ((CollectionTreeElement) tree.getSelectionPath().getLastPathComponent()).getIOObject().getSource());
	}

	@Test
	void theMapVisualizationDrawsTheModelsMap() throws Exception {
		List<IOObject> out = DataSearchLocalTest.run(List.of(DataSearchLocalTest.create("create_correspondences", "Corr",
				"extended attribute", "population", "subject id", "country")), new String[0][], "Corr/collection of data search example sets");
		ExampleSet strengths = ((DataSearchOperatorCollection) out.get(0)).getRelevanceStrengthExampleSet();
		RandomDataContainer data = new RandomDataContainer();
		// Each example of the relevance strengths becomes one double array of the net's training
		// data.
		strengths.forEach(e -> data.addData(DataSearchCollectionViewer.getDoubleArrayFromExample(e)));
		KohonenNet net = new KohonenNet(data);
		// The input size is the attribute count and the map grid is 4 by 4.
		net.init(strengths.getAttributes().size(), new int[] { 4, 4 }, false);
		net.train();
		JTabbedPane views = show(new ISOMModelVisualizationResult(strengths,
				new ISOMDimensionalityReductionModel(strengths, net, 2)));
		assertEquals("SOM Model Visualization", views.getTitleAt(0));
		BufferedImage image = paint(views.getComponentAt(0));
		// Counts exact Color.BLUE pixels; at least one shows the map was drawn.
		int blue = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				blue += image.getRGB(x, y) == Color.BLUE.getRGB() ? 1 : 0;
			}
		}
		assertTrue(blue > 0);
	}
}
