package com.solrevex.extension.professional.operator.license;

import com.solrevex.SolreVex;
import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.MappedExampleSet;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.license.GUILicenseManagerListener;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.license.ConstraintNotRestrictedException;
import com.solrevex.license.LicenseConstants;
import com.solrevex.license.LicenseEvent;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.product.Product;
import com.solrevex.license.violation.LicenseConstraintViolation;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.PortUserError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.execution.FlowData;
import com.solrevex.operator.execution.ProcessFlowFilter;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.LogService;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Checks the data flowing into operators against the data row constraint of the active {@link Product}.
 */
public enum DataRowLimitCheck implements ProcessFlowFilter {

	/**
	 * Enum singleton, so the downsample choice below is shared by every process the filter sees.
	 */
	INSTANCE;

	/**
	 * Sampling and range operators are exempt so that the user can still cut the data down below
	 * the limit.
	 */
	private static final Set<String> WHITELIST = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("sample", "sample_stratified", "sample_kennard_stone", "filter_example_range")));

	/**
	 * Set when the license expires during a check. In that case the check waits for the license expired dialogs of the
	 * {@link GUILicenseManagerListener} before complaining about too much data.
	 */
	private boolean licenseExpiredDuringCheck = false;

	/**
	 * Remembers the user's choice to downsample so later violations are handled without asking
	 * again. reset() clears it.
	 */
	private boolean downsampleData = false;

	/**
	 * Only called after a violation, so the data has more rows than sampleSize. For example, 15000
	 * rows with a size of 10000 map indices 0 to 9999.
	 */
	static void downsample(final InputPort port, final int sampleSize) throws UserError {
		final ExampleSet data = port.getData(ExampleSet.class);

		// just map to the first n examples
		final int[] mapping = new int[sampleSize];
		Arrays.setAll(mapping, i -> i);
		port.receive(new MappedExampleSet(data, mapping));
	}

	DataRowLimitCheck() {
		// make sure we will wait for the upgrade process after a license expiration
		LicenseManagerRegistry.INSTANCE.get().registerLicenseManagerListener(new LicenseManagerListener() {
			@Override
			public <S, C> void handleLicenseEvent(LicenseEvent<S, C> event) {
				// Set from the license manager's listener, possibly while preOperator is checking.
				// preOperator clears and reads the flag.
				if (event.getType() == LicenseEvent.LicenseEventType.LICENSE_EXPIRED) {
					licenseExpiredDuringCheck = true;
				}
			}
		});
	}

	@Override
	public void postOperator(Operator previousOperator, Operator nextOperator, List<FlowData> output)
			throws OperatorException {
		// nothing to do
	}

	@Override
	public void preOperator(Operator previousOperator, Operator nextOperator, List<FlowData> input)
			throws OperatorException {
		// operators on the white list are not checked

		if (WHITELIST.contains(nextOperator.getOperatorDescription().getKey())) {
			return;
		}

		for (final FlowData flowData : input) {
			if (flowData.getData() instanceof ExampleSet) {
				final int currentSize = ((ExampleSet) flowData.getData()).size();
				// Cleared before every check so that only an expiry during this check triggers the
				// wait and the recheck below.
				licenseExpiredDuringCheck = false;
				Product product = ProductConstraintManager.INSTANCE.getProduct();
				LicenseConstraintViolation<Integer, Integer> violation = LicenseManagerRegistry.INSTANCE.get()
						.checkConstraintViolation(product, LicenseConstants.DATA_ROW_CONSTRAINT, currentSize, false);

				// in case that we are running the GUI, the license could have expired during the check. To not disturb
				// a possible upgrade, wait for the license expired dialogs and check again afterwards.
				if (!SolreVex.getExecutionMode().isHeadless() && licenseExpiredDuringCheck) {
					GUILicenseManagerListener.INSTANCE.waitForLicenseExpiredDialogs();
					violation = LicenseManagerRegistry.INSTANCE.get().checkConstraintViolation(product,
							LicenseConstants.DATA_ROW_CONSTRAINT, currentSize, false);
				}

				if (violation != null) {
					// there is a violation of the data row constraint
					ActionStatisticsCollector.INSTANCE.logRowLimitExceeded();
					try {
						if (SolreVex.getExecutionMode().isHeadless()) {
							// no user to interact with

							// nevertheless, a basic error should be logged and the invalid port stopped
							throw new PortUserError(flowData.getPort(), "license_data_row_limit",
									LicenseManagerRegistry.INSTANCE.get().getConstraintValue(product, LicenseConstants.DATA_ROW_CONSTRAINT),
									currentSize);
						}

						final Integer licenseLimit = violation.getConstraintValue();

						// if the user already chose to downsample, do so again without asking
						boolean fixed = false;
						// startAndWait blocks until the port holds the sample, so the next
						// operator sees the reduced data. A failed downsample is only logged, and
						// the case still counts as fixed.
						if (downsampleData) {
							new ProgressThread("downsampling_data") {

								@Override
								public void run() {
									try {
										downsample((InputPort) flowData.getPort(), licenseLimit);
									} catch (UserError e) {
										LogService.getRoot().log(Level.SEVERE, "Failed to downsample data: " + e.getMessage(), e);
									}
								}
							}.startAndWait();
							fixed = true;
						} else {
							com.solrevex.Process violatingProcess = flowData.getPort().getPorts().getOwner().getOperator()
									.getProcess();
							// A violation in a process that is not displayed shows no bubble.
							// fixed stays false and the error below is thrown.
							boolean sameProcessAsDisplayed = SolreVexGUI.getMainFrame().getProcess().equals(violatingProcess);
							if (sameProcessAsDisplayed) {
								// only display the error if the process is actually displayed

								// as we have a GUI, we can kill a potential other output we offer
								DownsampledNotification.killCurrentNotification();

								// show the bubble and wait for the response
								DataRowLimitBubble.DataRowResult result = SwingTools.invokeAndWaitWithResult(() -> {
									DataRowLimitBubble bubble = new DataRowLimitBubble(flowData.getPort(),
											(ExampleSet) flowData.getData(), licenseLimit);
									return bubble.show();
								});
								fixed = result.isFixed();
								// Overwritten by the user's choice. An upgrade or closing the
								// bubble sets it back to false.
								downsampleData = result.isDownsampled();
							}
						}

						// The notification shows the limit read from the now active license, both
						// on a fresh choice and on a repeated downsample.
						if (downsampleData) {
							Integer newLicenseLimit = LicenseManagerRegistry.INSTANCE.get().getConstraintValue(product,
									LicenseConstants.DATA_ROW_CONSTRAINT);
							// only show the downsampled information in GUI context
							SwingTools.invokeLater(new Runnable() {
								@Override
								public void run() {
									new DownsampledNotification(newLicenseLimit).show();
								}
							});
						}

						if (fixed) {
							// Moves on to the next input. Every ExampleSet input is checked on its
							// own.
							continue;
						}

						ActionStatisticsCollector.INSTANCE.log("row-limit", "exceeded", "aborted");
						throw new PortUserError(flowData.getPort(), "license_data_row_limit",
								LicenseManagerRegistry.INSTANCE.get().getConstraintValue(product, LicenseConstants.DATA_ROW_CONSTRAINT),
								currentSize);
					} catch (ConstraintNotRestrictedException e) {
						// If the constraint is reported as unrestricted, the error is only logged
						// and the data passes unchanged.
						LogService.getRoot().log(Level.SEVERE, "Unexpected error: " + e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Resets this filter to the "not downsampled" state. This is called on change of the process in the GUI.
	 */
	public void reset() {
		// Only the downsample choice is cleared. The next violation shows the bubble again.
		this.downsampleData = false;
	}

}
