/*
 * Tests the data row limit filter and the thread provider of the professional extension without a
 * licence. Example sets from rows() are fed through KeyedOperator, whose key alone decides whether
 * DataRowLimitCheck lets the data pass; preOperator calls the filter as a run would before an
 * operator executes. In a full run, the filter throws PortUserError at the Data port before
 * Holt-Winters applies. In UI mode with the process on display, a helper thread clicks the
 * bubble's downsample button, and that choice holds for the next violation until reset.
 */
package com.solrevex.extension.professional.operator.license;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.MappedExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.professional.tools.ThreadParameterProvider;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.NotificationPopup;
import com.solrevex.gui.tools.bubble.PortInfoBubble;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.PortUserError;
import com.solrevex.operator.execution.FlowData;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.studio.internal.ProcessFlowFilterRegistry;
import com.solrevex.tools.Ontology;

/**
 * The extension's init refuses (signature check in its static block), so the filter and the provider are tried from
 * behind it: the test registers the filter as the init would have. The licence manager holds no licence, so every
 * example set is over the row limit, which is 0.
 */
class ProfessionalTest {

	/** An operator of the given key with one example set input. */
	static final class KeyedOperator extends Operator {

		/**
		 * The description is built from the key alone, so any key can be tried against the filter
		 * without registering an operator.
		 */
		KeyedOperator(String key) {
			super(new OperatorDescription(key, KeyedOperator.class));
			getInputPorts().createPort("example set input");
		}

		@Override
		public void doWork() {
			// not run
		}

		/**
		 * Hands data straight to the single input port as if an upstream operator had delivered
		 * it, and returns the port so the filter's effect can be read back.
		 */
		InputPort input(ExampleSet data) {
			InputPort port = getInputPorts().getPortByIndex(0);
			port.receive(data);
			return port;
		}
	}

	/**
	 * The n rows hold v values 0 to n-1, so a kept prefix can be recognised by its values.
	 */
	private static ExampleSet rows(int n) {
		Attribute value = AttributeFactory.createAttribute("v", Ontology.REAL);
		ExampleSetBuilder builder = ExampleSets.from(List.of(value));
		for (int i = 0; i < n; i++) {
			builder.addRow(new double[] { i });
		}
		return builder.build();
	}

	private static void preOperator(KeyedOperator operator, InputPort port) throws Exception {
		// Calls the filter with one FlowData holding the port's current data and the port itself.
		DataRowLimitCheck.INSTANCE.preOperator(null, operator, List.of(new FlowData(port.getRawData(), port)));
	}

	@Test
	void startReportsTheExtensionRefused() throws Exception {
		List<Launcher.Extension> extensions = Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// start returns every extension with its state, and the professional one must be among
		// them, marked refused.
		assertTrue(extensions.stream().anyMatch(e -> e.getId().equals("professional") && e.isRefused()));
	}

	@Test
	void processRunRefusesExampleSetOverTheRowLimit() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		Process process = new Process();
		Operator holtWinters = OperatorService.createOperator("holt_winters:holt_winters");
		process.getRootOperator().getSubprocess(0).addOperator(holtWinters);
		// Process input 1 feeds the Data port of Holt-Winters, so the three rows passed to run
		// reach the filter there.
		process.getRootOperator().getProcessInput(1).connectTo(holtWinters.getInputPorts().getPortByName("Data"));
		// The filter is registered only for this run and unregistered in finally, so other tests'
		// processes are not limited.
		ProcessFlowFilterRegistry.INSTANCE.register(DataRowLimitCheck.INSTANCE);
		try {
			PortUserError error = assertThrows(PortUserError.class, () -> process.run(new IOContainer(rows(3))));
			assertEquals("license_data_row_limit", error.getErrorIdentifier());
			assertSame(holtWinters.getInputPorts().getPortByName("Data"), error.getPort());
			// An apply count of 0 shows the operator never ran: the refusal came before its work.
			assertEquals(0, holtWinters.getApplyCount());
		} finally {
			ProcessFlowFilterRegistry.INSTANCE.unregister(DataRowLimitCheck.INSTANCE);
		}
	}

	@Test
	void samplingOperatorsPassOverTheLimit() throws Exception {
		// Command-line mode is set directly because this test does not start the launcher.
		SolreVex.setExecutionMode(SolreVex.ExecutionMode.COMMAND_LINE);
		for (String key : List.of("sample", "sample_stratified", "sample_kennard_stone", "filter_example_range")) {
			KeyedOperator sampler = new KeyedOperator(key);
			ExampleSet data = rows(3);
			InputPort port = sampler.input(data);
			assertDoesNotThrow(() -> preOperator(sampler, port), key);
			// assertSame shows the data was passed on as is, not replaced by a sample.
			assertSame(data, port.getRawData(), key);
		}
		KeyedOperator other = new KeyedOperator("other");
		InputPort port = other.input(rows(3));
		// Any other key with the same three rows is refused, so the exemption depends on the key
		// alone.
		assertThrows(PortUserError.class, () -> preOperator(other, port));
	}

	@Test
	void downsampleHandsOnTheFirstRows() throws Exception {
		InputPort port = new KeyedOperator("other").input(rows(5));
		// Downsampling 5 rows to 2 keeps rows 0 and 1, the first two in order.
		DataRowLimitCheck.downsample(port, 2);
		ExampleSet sample = port.getData(ExampleSet.class);
		Attribute value = sample.getAttributes().get("v");
		assertEquals(2, sample.size());
		assertEquals(List.of(0.0, 1.0), List.of(sample.getExample(0).getValue(value), sample.getExample(1).getValue(value)));
	}

	@Test
	void providerReportsTheLeastCountsWithoutLicence() {
		// With no licence, one thread and no parallel processes are allowed.
		assertEquals(1, ThreadParameterProvider.getNumberOfAllowedThreads());
		assertEquals(0, ThreadParameterProvider.getNumberOfAllowedParallelProcesses());
	}

	@Test
	void bubbleInTheDisplayedProcessDownsamplesAndNotifies() throws Exception {
		// The previous main frame is saved and restored in finally, since the test installs its
		// own frame and switches to UI mode.
		MainFrame previousFrame = SolreVexGUI.getMainFrame();
		MainFrame[] frame = new MainFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new MainFrame());
		SolreVexGUI.setMainFrame(frame[0]);
		SolreVex.setExecutionMode(SolreVex.ExecutionMode.UI);
		try {
			// a process that is not displayed shows no bubble: refused
			KeyedOperator hidden = new KeyedOperator("other");
			new Process().getRootOperator().getSubprocess(0).addOperator(hidden);
			InputPort hiddenPort = hidden.input(rows(3));
			assertThrows(PortUserError.class, () -> preOperator(hidden, hiddenPort));

			KeyedOperator shown = new KeyedOperator("other");
			Process process = new Process();
			process.getRootOperator().getSubprocess(0).addOperator(shown);
			frame[0].setOpenedProcess(process);
			InputPort port = shown.input(rows(3));
			// The clicker thread polls for the bubble while preOperator holds the test thread
			// until a choice is made; the preemptive timeout ends the test if no click arrives.
			Thread clicker = new Thread(ProfessionalTest::clickDownsampleInBubble);
			clicker.start();
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> preOperator(shown, port));
			clicker.join();
			// Downsampling replaced the raw data with a MappedExampleSet cut to 0 rows, the limit.
			assertInstanceOf(MappedExampleSet.class, port.getRawData());
			assertEquals(0, port.getData(ExampleSet.class).size());
			// An empty invokeAndWait drains the events queued so far, so the notification popup is
			// already shown when it is looked for.
			SwingUtilities.invokeAndWait(() -> { });
			assertFalse(visible(NotificationPopup.class).isEmpty());

			// the choice is remembered: the next violation is downsampled without a bubble
			InputPort again = shown.input(rows(4));
			// No clicker runs this time, so had a bubble been shown, preOperator would wait until
			// the timeout.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> preOperator(shown, again));
			assertEquals(0, again.getData(ExampleSet.class).size());
			SwingUtilities.invokeAndWait(() -> { });
		} finally {
			// reset clears the remembered choice so later tests see bubbles again, and every
			// window is then disposed on the event thread.
			DataRowLimitCheck.INSTANCE.reset();
			SolreVex.setExecutionMode(SolreVex.ExecutionMode.COMMAND_LINE);
			SolreVexGUI.setMainFrame(previousFrame);
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows()) {
					window.dispose();
				}
			});
		}
	}

	private static void clickDownsampleInBubble() {
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end) {
			for (Window bubble : visible(PortInfoBubble.class)) {
				for (AbstractButton button : buttons(bubble)) {
					// The button is found by its action command and clicked later on the event
					// thread, where Swing components must be touched.
					if ("too_much_data.downsample".equals(button.getActionCommand())) {
						SwingUtilities.invokeLater(button::doClick);
						return;
					}
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static List<Window> visible(Class<? extends Window> type) {
		List<Window> found = new ArrayList<>();
		for (Window window : Window.getWindows()) {
			if (type.isInstance(window) && window.isShowing()) {
				found.add(window);
			}
		}
		return found;
	}

	/**
	 * Recurses into every container so that buttons nested in panels are found; a button is itself
	 * a Container and gets searched as well.
	 */
	private static List<AbstractButton> buttons(Container container) {
		List<AbstractButton> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton) {
				found.add((AbstractButton) component);
			}
			if (component instanceof Container) {
				found.addAll(buttons((Container) component));
			}
		}
		return found;
	}
}
