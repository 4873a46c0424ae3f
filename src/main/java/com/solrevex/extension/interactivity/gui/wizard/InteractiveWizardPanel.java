/*
 * Hosts a multi-step wizard in a docked Swing view, with a header holding a progress bar and Back,
 * Next, Run, Restart and Export buttons, a card panel with one card per step, and a message line
 * at the bottom. Navigation goes through goToStep: forward moves first ask the current step's
 * controller whether it may be left. A ProgressThread then runs the old step's leave action and
 * the new step's enter action, records the new index in the shared WizardConfiguration and shows
 * the new card. checkButtons derives button visibility and enablement from the current step's type
 * and controller. The license and engine-bridge listeners swap the center content between the
 * cards and static restriction, Linux and bridge-down pages. The constructor builds the GUI before
 * it registers those listeners and replays the steps, and freeResources removes the registrations
 * again.
 */
package com.solrevex.extension.interactivity.gui.wizard;

import com.altair.ks_engine.bridge.BridgeStatus;
import com.altair.ks_engine.bridge.KSEngineBridge;
import com.altair.ks_engine.bridge.listener.KSEngineBridgeListener;
import com.solrevex.altair.license.StudioConstraintsManager;
import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.extension.interactivity.gui.wizard.action.IconAction;
import com.solrevex.extension.interactivity.gui.wizard.components.ExportDialog;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardCallback;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.KSBridgeDownStep;
import com.solrevex.extension.interactivity.gui.wizard.step.LicenseRestrictionStep;
import com.solrevex.extension.interactivity.gui.wizard.step.LinuxUnsupportedStep;
import com.solrevex.extension.interactivity.gui.wizard.step.StepDirection;
import com.solrevex.extension.interactivity.gui.wizard.step.StepEnterException;
import com.solrevex.extension.interactivity.gui.wizard.step.StepLeaveException;
import com.solrevex.extension.interactivity.gui.wizard.step.StepType;
import com.solrevex.extension.interactivity.gui.wizard.step.WizardConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.actions.StopAction;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.look.icons.EmptyIcon;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.license.LicenseEvent;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.operator.IOObject;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.ValidationUtilV2;
import com.vlsolutions.swing.docking.DockKey;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The top level panel of the interactive wizard extension.
 *
 */
public class InteractiveWizardPanel extends JPanel {

	/**
	 * The type of message displayed via {@link #showUserMessage(MessageType, Supplier)}.
	 */
	public enum MessageType {
		/**
		 * A generic info message, which should not interfer with the normal operation of the wizard.
		 */
		INFO,

		/**
		 * A warning, e.g. when a user tries to leave a step (e.g. because a required user selection is missing) without
		 * an action that would lead to a warning.
		 */
		WARNING,

		/**
		 * An error which is the result of an exception thrown on processing.
		 */
		ERROR
	}

	/**
	 * Moves one step back through goToStep with BACKWARDS, so the current step's leave action runs
	 * but its canLeave check is not consulted.
	 */
	private class PrevAction extends IconAction {

		PrevAction() {
			super(BACK_BUTTON_LABEL, "16/back_icon.png", "16/back_highlight_icon.png", "16/back_disabled_icon.png",
					"16/back_white_icon.png");
			putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("interactive_wizard.back.tip"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Index 0 has no earlier step, so instead of navigating the buttons are recomputed,
			// which disables Back again on a FIRST_SETTING step.
			if (configuration.getCurrentStep() == 0) {
				LogService.getRoot().log(Level.WARNING, "Unexpected state: Was already in first step when going back!");
				checkButtons();
			} else {
				goToStep(getStep(configuration.getCurrentStep() - 1), StepDirection.BACKWARDS);
			}
		}
	}

	/**
	 * Moves one step forward with FORWARDS, which makes goToStep ask the current step's controller
	 * canLeave before anything else happens.
	 */
	private class NextAction extends IconAction {

		NextAction() {
			super(NEXT_BUTTON_LABEL, "16/next_icon.png", "16/next_highlight_icon.png", "16/next_disabled_icon.png",
					"16/next_white_icon.png");
			putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("interactive_wizard.next.tip"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// safeguard
			if (StudioConstraintsManager.isSolreVexLicense()) {
				// When isSolreVexLicense reports true the click does nothing; checkButtons applies
				// the same condition to Next on the first step.
				return;
			}
			// With three steps the last valid index is 2, so a current index of 2 or more cannot
			// move forward and only the buttons are refreshed.
			if (configuration.getCurrentStep() >= steps.size() -1) {
				LogService.getRoot().log(Level.WARNING, "Unexpected state: Was already in last step when going forward!");
				checkButtons();
				return;
			}
			// Next is disabled at once so a second click cannot request another transition;
			// checkButtons in goToStep's finally block sets it again.
			nextButton.setEnabled(false);
			goToStep(getStep(configuration.getCurrentStep() + 1), StepDirection.FORWARDS);
		}
	}

	/**
	 * Jumps straight to the first step of type RESULT, so only the current step's canLeave, its
	 * leave action and the result step's enter action run for this move; orElseThrow throws
	 * NoSuchElementException if no step has that type.
	 */
	private class RunAction extends IconAction {

		RunAction() {
			super(RUN_BUTTON_LABEL, "16/play_icon.png", "16/play_highlight_icon.png", "16/play_disabled_icon.png",
					"16/play_white_icon.png");
			putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("interactive_wizard.run.tip"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			goToStep(steps.stream().filter(step -> step.getStepType() == StepType.RESULT).findFirst().orElseThrow(),
					StepDirection.FORWARDS);
		}
	}

	private class RestartAction extends IconAction {

		RestartAction() {
			super(RESTART_BUTTON_LABEL, "16/restart_icon.png", "16/restart_highlight_icon.png", "16/restart_disabled_icon.png",
					"16/restart_white_icon.png");
			putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("interactive_wizard.restart.tip"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Goes back to the FIRST_SETTING step and resets every step controller.
			reset();
		}
	}

	private class ExportAction extends IconAction {

		private static final long serialVersionUID = 1706909739188642725L;

		ExportAction() {
			super(EXPORT_BUTTON_LABEL, "16/export_normal.png", "16/export_highlight.png", "16/export_disabled.png",
					"16/export_white.png");
			putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("interactive_wizard.export.tip"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Opens the export dialog only when the configuration supplies an exporter.
			exportData();
		}
	}

	/**
	 * One icon per MessageType; EMPTY_ICON has the same 24 by 24 size, so the message line keeps
	 * its height when it is cleared.
	 */
	private static final ImageIcon INFO_ICON = SwingTools.createIcon("24/information.png");
	private static final ImageIcon WARNING_ICON = SwingTools.createIcon("24/sign_warning.png");
	private static final ImageIcon ERROR_ICON = SwingTools.createIcon("24/error.png");
	private static final EmptyIcon EMPTY_ICON = new EmptyIcon(24, 24);
	private static final String BACK_BUTTON_LABEL = I18N.getGUILabel("interactive_wizard.back.label");
	private static final String NEXT_BUTTON_LABEL = I18N.getGUILabel("interactive_wizard.next.label");
	private static final String RUN_BUTTON_LABEL = I18N.getGUILabel("interactive_wizard.run.label");
	private static final String RESTART_BUTTON_LABEL = I18N.getGUILabel("interactive_wizard.restart.label");
	private static final String EXPORT_BUTTON_LABEL = I18N.getGUILabel("interactive_wizard.export.label");

	/**
	 * Index of the step whose enter action last succeeded; -1 until then, which makes goToStep
	 * skip both the canLeave check and the leave action.
	 */
	private int oldStepIndex = -1;

	/**
	 * Steps in wizard order; a list index is the same index stored in the configuration and used
	 * as the progress bar position.
	 */
	private final ArrayList<InteractiveWizardFrontendStep> steps;
	private MultiStepProgressBar progressBar;
	/**
	 * Shared with every step controller through withConfiguration; holds the current step index,
	 * the wizard name and the exporter.
	 */
	private final WizardConfiguration configuration;
	private final InteractiveWizardCallback wizardCallbacks;
	private final DockKey dockKey;
	private WebButton restartButton;
	private WebButton prevButton;
	private WebButton nextButton;
	private WebButton stopButton;
	private WebButton runButton;
	private WebButton exportButton;
	/**
	 * True while a transition is pending or running so that checkButtons leaves buttons as
	 * disableAllActions set them; cleared in goToStep's finally block.
	 */
	private boolean ignoreEnableChecks = false;
	/**
	 * Set when the bridge reports not ready or an error and cleared when it reports ready; while
	 * true, checkButtons keeps the navigation buttons disabled even during transitions.
	 */
	private boolean ksDown = false;
	private JPanel topLevelPanel;
	private JLabel messageLabel;
	private CardLayout cardLayout;
	private JPanel mainPanel;
	private JPanel restrictionPanel;
	private JPanel linuxPanel;
	private JPanel ksBridgeDownPanel;

	/**
	 * Only license changes and expiry are handled, because isSolreVexLicense decides whether
	 * updateDisplayedContent shows the restriction page.
	 */
	private final LicenseManagerListener licenseManagerListener = new LicenseManagerListener() {
		@Override
		public <S, C> void handleLicenseEvent(final LicenseEvent<S, C> event) {
			if (event.getType() == LicenseEvent.LicenseEventType.ACTIVE_LICENSE_CHANGED
					|| event.getType() == LicenseEvent.LicenseEventType.LICENSE_EXPIRED) {
				updateDisplayedContent();
			}
		}
	};

	/**
	 * Each status change except busy updates ksDown and then refreshes both the shown page and the
	 * buttons.
	 */
	private final KSEngineBridgeListener ksEngineBridgeListener = new KSEngineBridgeListener() {
		@Override
		public void bridgeReady() {
			ksDown = false;
			updateDisplayedContent();
			checkButtons();
		}

		@Override
		public void bridgeBusy() {
			// not needed for wizard
		}

		@Override
		public void bridgeNotReady() {
			ksDown = true;
			updateDisplayedContent();
			checkButtons();
		}

		@Override
		public void bridgeError() {
			ksDown = true;
			updateDisplayedContent();
			checkButtons();
		}
	};

	/**
	 * Creates the wizard panel from the given step suppliers, the configuration supplier and the dock key of the view.
	 */
	InteractiveWizardPanel(List<Supplier<InteractiveWizardFrontendStep>> stepSuppliers,
						   Supplier<WizardConfiguration> configSupplier,
						   DockKey dockKey) {


		// Each supplier is called once, and each step receives the shared configuration before its
		// own GUI is built.
		ValidationUtilV2.requireNonEmptyList(stepSuppliers, "stepSuppliers");
		this.configuration = ValidationUtilV2.requireNonNull(configSupplier.get(), "configuration");
		this.steps = stepSuppliers.stream()
				.map(Supplier::get)
				.peek(s -> {
					s.getController().withConfiguration(configuration);
					s.initGUI();
				})
				.collect(Collectors.toCollection(ArrayList::new));
		this.dockKey = ValidationUtilV2.requireNonNull(dockKey, "dockKey");
		// Handed to every step controller in prepareSteps, letting a step refresh buttons, show a
		// message or advance as if Next were clicked.
		this.wizardCallbacks = new InteractiveWizardCallback() {
			@Override
			public void updateStepperButtons() {
				checkButtons();
			}

			@Override
			public void showMessage(MessageType messageType, Supplier<String> message) {
				showUserMessage(messageType, message);
			}

			public void advanceToNextStep() {
				// doClick runs NextAction, so an automatic advance goes through the same license,
				// last-step and canLeave checks as a user click.
				nextButton.doClick(0);
			}
		};

		// A wizard without a name takes the dock title; goToStep later copies the configuration
		// name back into the dock key when they differ.
		if (configuration.getName() == null) {
			configuration.setName(dockKey.getName());
		}

		// initGUI has to run first, because the listeners, updateDisplayedContent and goToStep all
		// use the buttons, panels and progress bar it creates.
		initGUI();
		prepareSteps();

		ProductConstraintManager.INSTANCE.registerLicenseManagerListener(licenseManagerListener);
		KSEngineBridge.INSTANCE.registerEngineBridgeListener(ksEngineBridgeListener);
		updateDisplayedContent();

		// Requests step 0 with START, then each following index with FORWARDS, continuing while
		// the incremented index is at most the configuration's current step and below the number
		// of steps.
		int i = 0;
		do {
			goToStep(getStep(i), i == 0 ? StepDirection.START : StepDirection.FORWARDS);
		} while (++i <= configuration.getCurrentStep() && i < steps.size());
	}

	public void disableAllActions() {
		// Wrapped in invokeLater because goToStep calls this from its ProgressThread; visibility
		// is left alone and checkButtons restores enablement afterwards.
		SwingTools.invokeLater(() -> {
			nextButton.setEnabled(false);
			prevButton.setEnabled(false);
			runButton.setEnabled(false);
			stopButton.setEnabled(false);
			restartButton.setEnabled(false);
			exportButton.setEnabled(false);
		});
	}

	void reset() {
		// START makes goToStep skip the canLeave check and the leave action of the step being
		// left; orElseThrow fails if no FIRST_SETTING step exists.
		goToStep(steps.stream().filter(step -> step.getStepType() == StepType.FIRST_SETTING).
				findFirst().orElseThrow(), StepDirection.START);
		steps.forEach(step -> step.getController().resetStep());
	}

	void freeResources() {
		// Removes both listeners registered in the constructor, then frees every step controller
		// and the configuration.
		ProductConstraintManager.INSTANCE.removeLicenseManagerListener(licenseManagerListener);
		KSEngineBridge.INSTANCE.unregisterEngineBridgeListener(ksEngineBridgeListener);
		steps.forEach(step -> step.getController().freeResources());
		configuration.freeResources();
	}

	private void prepareSteps() {
		// set callbacks
		steps.forEach(step -> step.getController().registerWizardCallbacks(wizardCallbacks));
	}

	/**
	 * Creates all components, then nests them: the progress bar and button row in the header, the
	 * cards or a static page in the center, and the message line at the bottom.
	 */
	private void initGUI() {

		// Create all UI elements first
		progressBar = new MultiStepProgressBar(steps.stream().map(step -> createStepName(step.getKey()))
				.toArray(String[]::new), Colors.SOLREVEX_X_TEAL);
		progressBar.setBackground(Color.WHITE);

		// buttons
		restartButton = new WebButton(new RestartAction());
		prevButton = new WebButton(new PrevAction());
		nextButton = new WebButton(new NextAction());
		// Stop, Run and Export start hidden; checkButtons shows them according to the current step
		// type.
		nextButton.setHighlighted(true);
		stopButton = new WebButton(new StopAction());
		stopButton.setVisible(false);
		runButton = new WebButton(new RunAction());
		runButton.setHighlighted(true);
		runButton.setVisible(false);
		exportButton = new WebButton(new ExportAction());
		exportButton.setShowBorder(true);
		exportButton.setVisible(false);

		// center panel of cards
		cardLayout = new CardLayout();
		// Each step's main panel becomes a card named by its step key, and goToStep shows the card
		// by that same key.
		mainPanel = new JPanel(cardLayout);
		mainPanel.setBackground(Color.WHITE);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		// Static alternatives to mainPanel; updateDisplayedContent puts one of the four into the
		// center of topLevelPanel.
		restrictionPanel = new JPanel(new BorderLayout());
		linuxPanel = new JPanel(new BorderLayout());
		ksBridgeDownPanel = new JPanel(new BorderLayout());

		// buildup top level panels
		setLayout(new BorderLayout());
		this.setBackground(Color.WHITE);

		// top level panel holding the header, the displayed content and the messages
		topLevelPanel = new JPanel(new BorderLayout());
		topLevelPanel.setBackground(Color.WHITE);
		add(topLevelPanel, BorderLayout.CENTER);

		// a panel with all wizard buttons
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 16, 10));

		// a north panel with the progress bar and the buttons
		JPanel progressBarHeaderPanel = new JPanel(new BorderLayout());
		progressBarHeaderPanel.setBackground(Color.WHITE);

		// a panel with the progress bar only
		JPanel progressBarPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		progressBarPanel.setBackground(Color.WHITE);
		progressBarPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 0, 10));
		progressBarPanel.add(progressBar);

		progressBarHeaderPanel.add(progressBarPanel, BorderLayout.NORTH);

		// layout:
		topLevelPanel.add(progressBarHeaderPanel, BorderLayout.NORTH);

		// static pages
		restrictionPanel.add(new LicenseRestrictionStep());
		linuxPanel.add(new LinuxUnsupportedStep());
		ksBridgeDownPanel.add(new KSBridgeDownStep());

		// add all frontend steps
		InteractiveWizardFrontendStep firstStep = null;
		// Adds every step as a card and remembers whether any step has type FIRST_SETTING; with
		// several such steps the last one is kept, but only a missing one matters.
		for (InteractiveWizardFrontendStep step : steps) {
			mainPanel.add(step.getMainPanel(), step.getKey());
			if (step.getStepType() == StepType.FIRST_SETTING) {
				firstStep = step;
			}
		}
		if (firstStep == null) {
			// Without a FIRST_SETTING step neither reset nor the first-step button rules would
			// have a target, so construction is stopped.
			throw new IllegalArgumentException("One step must be have FIRST_SETTING step type");
		}

		// add message panel at bottom
		JPanel messagePanel = new JPanel(new GridBagLayout());
		messagePanel.setBackground(Color.WHITE);
		// showUserMessage clears the label with a single space and EMPTY_ICON.
		messageLabel = new JLabel("B");
		messageLabel.setIconTextGap(10);
		messageLabel.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.CENTER;
		messagePanel.add(messageLabel, gbc);
		topLevelPanel.add(messagePanel, BorderLayout.SOUTH);

		// layout step buttons
		buttonPanel.add(restartButton);
		buttonPanel.add(prevButton);
		buttonPanel.add(stopButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(runButton);
		buttonPanel.add(Box.createHorizontalStrut(13));
		buttonPanel.add(exportButton);
		progressBarHeaderPanel.add(buttonPanel, BorderLayout.SOUTH);
	}

	private void goToStep(final InteractiveWizardFrontendStep newStep, StepDirection direction) {
		// Any earlier message is cleared first, so a refused move or a failure shows only its own
		// message.
		showUserMessage(null, null);
		final int newStepIndex = steps.indexOf(newStep);

		// Only forward moves out of an entered step are gated; a refusal shows a warning,
		// refreshes the buttons and leaves the wizard where it is.
		if (oldStepIndex >= 0 && direction == StepDirection.FORWARDS &&
				!getStep(oldStepIndex).getController().canLeave(direction)) {
			// not ready to leave yet but necessary requirements not met only, a warning is shown
			showUserMessage(MessageType.WARNING, () -> WizardTools.createGUILabel("step_not_completed.message"));
			checkButtons();
			return;
		}

		InteractiveWizardFrontendStep nextStep = getStep(newStepIndex);
		// Runs the leave and enter actions off the event thread, under a progress entry named
		// after the target step.
		ProgressThread pt = new ProgressThread("interactive_wizard.goto_step", false, createStepName(nextStep.getKey())) {
			public void run() {
				try {
					// The flag is set before disableAllActions so that a checkButtons already
					// queued does not enable buttons in the middle of the transition.
					ignoreEnableChecks = true;
					disableAllActions();
					// START is used for the first step and for reset, where no leave action runs.
					if (oldStepIndex >= 0 && direction != StepDirection.START) {
						getStep(oldStepIndex).getController().performStepLeaveAction(direction);
					}
					if (direction == StepDirection.FORWARDS) {
						// Only forward moves show the indeterminate subprocess on the target
						// step's segment of the progress bar.
						progressBar.startIndeterminateSubprocess(newStepIndex);
					}
					nextStep.getController().performStepEnterAction(direction);
					// The progress bar, the configuration, oldStepIndex and the shown card change
					// only after the enter action succeeded.
					progressBar.setCurrentStep(newStepIndex);
					configuration.setCurrentStep(newStepIndex);
					oldStepIndex = newStepIndex;
					SwingTools.invokeLater(() ->
							cardLayout.show(mainPanel, newStep.getKey()));
					// Keeps the dock title in line with the configuration name, which an entered
					// step may have changed.
					if (!dockKey.getName().equals(configuration.getName())) {
						dockKey.setName(configuration.getName());
					}
				} catch (StepLeaveException e) {
					// user likely is not interested in traceback, so show exception itself only
					LogService.getRoot().log(Level.SEVERE, "Leaving step failed: " + e.getMessage(), e);
					// A failed leave action skips the enter action, so the wizard stays on the old
					// step and shows a warning.
					showUserMessage(MessageType.WARNING, e::getMessage);
				} catch (StepEnterException e){
					// step failed to load, stop here and do not move to next step
					int fallbackStepIndex = oldStepIndex;
					if (oldStepIndex == -1 && newStepIndex == 0) {
						fallbackStepIndex = newStepIndex;
					}

					progressBar.setCurrentStep(fallbackStepIndex);
					progressBar.setCurrentStep(fallbackStepIndex);

					LogService.getRoot().log(Level.SEVERE, "Step preparation failed: " + e.getMessage(), e);
					showUserMessage(MessageType.ERROR, e::getMessage);
				} finally {
					// Runs whatever happened, so the buttons never stay disabled after a
					// transition.
					ignoreEnableChecks = false;
					checkButtons();
				}
			}
		};
		pt.setIndeterminate(true);
		pt.setCancelable(false);
		// Also set here, before the thread starts, so checkButtons calls queued between this point
		// and run are ignored as well.
		ignoreEnableChecks = true;
		pt.start();
	}

	/**
	 * Shows a message with the given message type. A call with both parameters as {@code null} removes toa shown
	 * messages.
	 *
	 * @param messageType
	 * 		the type of the message. Decides the visualization of the message.
	 * @param message
	 * 		the message string, can be {@code null} to hide a visible message
	 */
	private void showUserMessage(final MessageType messageType, final Supplier<String> message) {

		// All label changes run on the event thread, and the supplier is evaluated there when the
		// message is shown. A null message clears the label whatever the type; a non-null message
		// needs a non-null type, since switching on null throws NullPointerException.
		SwingTools.invokeLater(() -> {
			if (message == null) {
				messageLabel.setText(" ");
				messageLabel.setIcon(EMPTY_ICON);
				return;
			}
			switch (messageType) {
				case INFO:
					messageLabel.setIcon(INFO_ICON);
					break;
				case WARNING:
					messageLabel.setIcon(WARNING_ICON);
					break;
				case ERROR:
					messageLabel.setIcon(ERROR_ICON);
					break;
			}
			messageLabel.setText(message.get());
		});
	}

	/**
	 * Finds which of the four panels is showing and picks the one that should be: the restriction
	 * page when isSolreVexLicense is true, the cards when the bridge status is neither NOT_READY
	 * nor ERROR, the Linux page on systems other than Windows or macOS, otherwise the bridge-down
	 * page.
	 */
	private void updateDisplayedContent() {

		// first replace current if necessary
		JPanel shownPanel;
		if (restrictionPanel.isShowing()) {
			shownPanel = restrictionPanel;
		} else if (linuxPanel.isShowing()) {
			shownPanel = linuxPanel;
		} else if (ksBridgeDownPanel.isShowing()) {
			shownPanel = ksBridgeDownPanel;
		} else {
			// Before anything is displayed none of the panels is showing, so mainPanel is taken as
			// the current one.
			shownPanel = mainPanel;
		}
		JPanel newPanel;
		if (StudioConstraintsManager.isSolreVexLicense()) {
			newPanel = restrictionPanel;
		} else if (KSEngineBridge.INSTANCE.getBridgeStatus() != BridgeStatus.NOT_READY &&
				KSEngineBridge.INSTANCE.getBridgeStatus() != BridgeStatus.ERROR) {
			newPanel = mainPanel;
			// mainPanel is added right away on this branch, so the first call, which compares
			// mainPanel with itself and returns early, still places the cards in the center.
			topLevelPanel.add(mainPanel, BorderLayout.CENTER);
		} else if (notMacOrWindows()) {
			newPanel = linuxPanel;
		} else {
			newPanel = ksBridgeDownPanel;
		}

		// No swap is needed when the right panel is already in place.
		if (shownPanel == newPanel) {
			return;
		}

		JPanel finalShownPanel = shownPanel;
		JPanel finalNewPanel = newPanel;
		SwingTools.invokeLater(() -> {
			// The old panel is removed before the new one is added to the center, then revalidate
			// and repaint lay out and draw the new content.
			topLevelPanel.remove(finalShownPanel);
			topLevelPanel.add(finalNewPanel, BorderLayout.CENTER);

			topLevelPanel.revalidate();
			topLevelPanel.repaint();
		});
	}

	private InteractiveWizardFrontendStep getCurrentStep() {
		return getStep(configuration.getCurrentStep());
	}

	private InteractiveWizardFrontendStep getStep(final int index) {
		return steps.get(index);
	}

	private void checkButtons() {
		// Runs on the event thread. A down bridge disables Back, Next, Run and Restart even during
		// a transition; otherwise a running transition leaves everything untouched.
		SwingTools.invokeLater(() -> {
			if (ksDown) {
				// need bridge functionality for either part. All job, but mostly for generation,
				// requires KS work.
				prevButton.setEnabled(false);
				nextButton.setEnabled(false);
				runButton.setEnabled(false);
				restartButton.setEnabled(false);
				return;
			} else if (ignoreEnableChecks) {
				return;
			}
			// Defaults for a middle step, which the switch then adjusts per step type.
			prevButton.setVisible(true);
			prevButton.setEnabled(true);
			stopButton.setVisible(false);
			restartButton.setEnabled(true);
			exportButton.setVisible(false);
			exportButton.setEnabled(false);
			nextButton.setVisible(true);
			runButton.setVisible(false);
			nextButton.setEnabled(false);
			InteractiveWizardFrontendStep curStep = getCurrentStep();
			switch (curStep.getStepType()) {
				// The first step has nothing to go back to or restart from.
				case FIRST_SETTING:
					prevButton.setEnabled(false);
					restartButton.setEnabled(false);
					nextButton.setEnabled(!StudioConstraintsManager.isSolreVexLicense());
					break;
				// The last setting step offers Run in place of Next.
				case LAST_SETTING:
					nextButton.setVisible(false);
					runButton.setVisible(true);
					break;
				// The result step offers only Export, enabled when the configuration has an
				// exporter.
				case RESULT:
					nextButton.setVisible(false);
					runButton.setVisible(false);
					exportButton.setVisible(true);
					exportButton.setEnabled(configuration.getExporter() != null);
					break;
				default:
					// standard case
					nextButton.setEnabled(true);
					break;
			}
			// Next and Run finally take their enabled state from canLeave(FORWARDS) for every step
			// type, after the switch.
			nextButton.setEnabled(curStep.getController().canLeave(StepDirection.FORWARDS));
			runButton.setEnabled(curStep.getController().canLeave(StepDirection.FORWARDS));
		});
	}

	private void exportData() {
		Callable<IOObject> exporter = configuration.getExporter();
		// Without an exporter no dialog is opened.
		if (exporter != null) {
			// show dialog
			ExportDialog exportDialog = new ExportDialog(ApplicationFrame.getApplicationFrame(), exporter,
					configuration.getName(), null);
			exportDialog.setVisible(true);
		}
	}

	private static String createStepName(final String stepKey) {
		// For a step key "data" the label key is "interactive_wizard.step.data.label".
		return I18N.getGUILabel("interactive_wizard.step." + stepKey + ".label");
	}

	private static boolean notMacOrWindows() {
		// True for any operating system other than Windows or OSX, which selects the Linux page
		// when the bridge is not ready or failed.
		return !Set.of(
				SystemInfoUtilities.OperatingSystem.WINDOWS,
				SystemInfoUtilities.OperatingSystem.OSX
		).contains(SystemInfoUtilities.getOperatingSystem());
	}
}
