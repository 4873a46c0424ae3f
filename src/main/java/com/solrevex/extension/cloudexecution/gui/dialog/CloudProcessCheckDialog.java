package com.solrevex.extension.cloudexecution.gui.dialog;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.OpenAction;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.I18N;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The {@link CloudProcessCheckDialog} is a {@link ButtonDialog} which is used to show information about all {@link Problem}s that were added to it.
 * It allows user to either abort the execution or to launch anyway.
 */
@SuppressFBWarnings("SE_BAD_FIELD_STORE")
public class CloudProcessCheckDialog extends ButtonDialog {

	/**
	 * Column widths below are fractions of the row width; icon, name, cause and message add up to
	 * 1.0, and the location row uses 0.95 after an indent of the icon width.
	 */
	private static final long serialVersionUID = 8198043171538913115L;

	private static final float WIDTH_ICON = 0.05f;
	private static final float WIDTH_PROCESS_LOCATION = 0.95f;
	private static final float WIDTH_PROCESS_NAME = 0.3f;
	private static final float WIDTH_CAUSE = 0.25f;
	private static final float WIDTH_MESSAGE = 0.40f;
	/**
	 * These heights drive both the row sizes in Problem and calculateProblemListHeight, so
	 * changing one changes the other.
	 */
	private static final int HEIGHT_LABEL = 30;
	private static final int HEIGHT_SECOND_LABEL = 15;
	private static final int HEIGHT_GAP = 10;

	private static final ImageIcon ICON_ERROR = SwingTools.createIcon("16/error.png");
	private static final ImageIcon ICON_WARNING = SwingTools.createIcon("16/sign_warning.png");

	private final JPanel mainPanel = new JPanel();

	private LinkLocalButton launchAnywayButton;
	private JPanel problemList;

	/**
	 * Cleared by any added error and never set back, so once an error is added the dialog can only
	 * abort.
	 */
	private boolean showLaunchButton = true;
	/**
	 * Stays false unless the 'Launch anyway' action runs; closing or aborting leaves it false.
	 */
	private boolean launchAnyway = false;

	private List<Problem> problems = new LinkedList<>();

	/**
	 * Creates a new instance of the {@link CloudProcessCheckDialog}
	 * 
	 */
	public CloudProcessCheckDialog() {
		super(ApplicationFrame.getApplicationFrame(), "cloud_process_check", Dialog.ModalityType.APPLICATION_MODAL);
		setResizable(false);
		mainPanel.setLayout(new BorderLayout(6, 0));
		launchAnywayButton = new LinkLocalButton(new ResourceAction(true, "cloud_process_check.launch_anyway") {

			private static final long serialVersionUID = -6725386765826715152L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Set before dispose so that isLaunchAnyway reports the choice once the modal
				// dialog returns to the caller.
				launchAnyway = true;
				dispose();
			}
		});

		JButton abortButton = makeCancelButton("cloud_process_check.abort_execution");
		// Abort is the default button, so pressing Enter never launches the process.
		getRootPane().setDefaultButton(abortButton);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(launchAnywayButton);
		buttonPanel.add(abortButton);

		layoutDefault(mainPanel, buttonPanel, 12);

		// Starts with a BoxLayout, which refresh replaces with a GridBagLayout.
		problemList = new JPanel();
		problemList.setLayout(new BoxLayout(problemList, BoxLayout.Y_AXIS));
		problemList.setBackground(Color.WHITE);
		ExtendedJScrollPane problemPane = new ExtendedJScrollPane(problemList);
		problemPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));

		mainPanel.add(problemPane, BorderLayout.CENTER);
	}

	/**
	 * Adds a new warning {@link Problem} to the {@link CloudProcessCheckDialog}
	 * 
	 * @param processName
	 *            the name of the process where the problem occurred
	 * @param cause
	 *            the cause of the problem (is shown when the cause button is clicked)
	 * @param message
	 *            the problem message
	 * @param processLocation
	 *            the location of the process
	 * 
	 */
	public void addWarning(String processName, String cause, String message, String processLocation) {
		// Entries with a null or empty process name or message are silently dropped.
		if (processName != null && !processName.isEmpty() && message != null && !message.isEmpty()) {
			problems.add(new Problem(processName, cause, message, processLocation, false));
		}
	}

	/**
	 * Adds a new warning {@link Problem} to the {@link CloudProcessCheckDialog}
	 * 
	 * @param processName
	 *            the name of the process where the warning occurred
	 * @param message
	 *            the warning message
	 */
	public void addWarning(String processName, String message) {
		addWarning(processName, null, message, null);
	}

	/**
	 * Adds a new warning {@link Problem} to the {@link CloudProcessCheckDialog}
	 * 
	 * @param processName
	 *            the name of the process where the warning occurred
	 * @param cause
	 *            the cause of the warning (is shown when the cause button is clicked)
	 * @param message
	 *            the warning message
	 */
	public void addWarning(String processName, String cause, String message) {
		// This overload adds nothing when the cause is null or empty; the two-argument overload
		// adds a warning without a cause.
		if (cause != null && !cause.isEmpty()) {
			addWarning(processName, cause, message, null);
		}

	}

	/**
	 * Adds a new error {@link Problem} to the {@link CloudProcessCheckDialog}
	 * 
	 * @param processName
	 *            the name of the process where the error occurred
	 * @param cause
	 *            the cause of the error (is shown when the cause button is clicked)
	 * @param message
	 *            the error message
	 * @param processLocation
	 *            the location of the process
	 * 
	 */
	public void addError(String processName, String cause, String message, String processLocation) {
		if (processName != null && !processName.isEmpty() && message != null && !message.isEmpty()) {
			problems.add(new Problem(processName, cause, message, processLocation, true));
			// Any error hides the 'Launch anyway' button, but only on the next refresh.
			showLaunchButton = false;
		}
	}

	/**
	 * Adds a new error {@link Problem} to the {@link CloudProcessCheckDialog}
	 * 
	 * @param processName
	 *            the name of the process where the error occurred
	 * @param cause
	 *            the cause of the error (is shown when the cause button is clicked)
	 * @param message
	 *            the error message
	 */
	public void addError(String processName, String cause, String message) {
		// This overload adds nothing when the cause is null or empty; the two-argument overload
		// adds an error without a cause.
		if (cause != null && !cause.isEmpty()) {
			addError(processName, cause, message, null);
		}
	}

	/**
	 * Adds a new error {@link Problem} to the {@link CloudProcessCheckDialog}
	 * 
	 * @param processName
	 *            the name of the process where the error occurred
	 * @param message
	 *            the error message
	 * 
	 */
	public void addError(String processName, String message) {
		addError(processName, null, message, null);
	}

	/**
	 * @return {@code true} if the cloud process execution should be launched, {@code false} otherwise
	 */
	public boolean isLaunchAnyway() {
		return launchAnyway;
	}

	/**
	 * Refreshes the {@link CloudProcessCheckDialog} and updates all {@link Problem} entries (also hides the 'Launch anyway' button if there are errors in the found {@link Problem}s)
	 * 
	 */
	public void refresh() {
		// Only ever hides the button; it is never shown again after an error.
		if (!showLaunchButton && launchAnywayButton.isVisible()) {
			launchAnywayButton.setVisible(false);
		}
		// Collections.sort is stable, so errors come first and each group keeps its insertion
		// order.
		Collections.sort(problems, PROBLEM_COMPARATOR);
		// Rows are rebuilt from scratch, so calling refresh repeatedly does not duplicate entries.
		problemList.removeAll();
		problemList.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;

		int heightProblemList = calculateProblemListHeight();
		// Width is the main panel width minus 20, the same width each Problem uses in setSizes;
		// the height is fixed to the sum of the row heights.
		problemList.setMinimumSize(new Dimension(mainPanel.getSize().width - 20, heightProblemList));
		problemList.setPreferredSize(new Dimension(mainPanel.getSize().width - 20, heightProblemList));
		problemList.setMaximumSize(new Dimension(mainPanel.getSize().width - 20, heightProblemList));

		for (Problem currentProblem : problems) {
			problemList.add(currentProblem, gbc);
			gbc.gridy++;
		}
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		// An empty filler with weighty 1.0 takes up any extra vertical space, so the rows stay
		// packed at the top.
		problemList.add(new JLabel(), gbc);
		// Needed after removeAll and add so the new rows get laid out.
		revalidate();
	}

	/**
	 * Example: two embedded problems and one plain one give 2 * (30 + 15 + 10) + 30 = 140, plus 3
	 * for the correction, so 143.
	 */
	private int calculateProblemListHeight() {
		int height = 0;
		for (Problem currentProblem : problems) {
			if (currentProblem.processIsEmbedded) {
				height += HEIGHT_LABEL;
				height += HEIGHT_SECOND_LABEL;
				height += HEIGHT_GAP;
			} else {
				height += HEIGHT_LABEL;
			}
		}
		// correct values to prevent rounding errors
		int roundingErrorsCorrection = problems.size();
		height += roundingErrorsCorrection;
		return height;
	}

	/**
	 * Orders errors before warnings and treats problems of the same kind as equal, which leaves
	 * their relative order to the stable sort.
	 */
	private Comparator<Problem> PROBLEM_COMPARATOR = new Comparator<CloudProcessCheckDialog.Problem>() {

		@Override
		public int compare(CloudProcessCheckDialog.Problem o1, CloudProcessCheckDialog.Problem o2) {
			if (o1.isError() == o2.isError()) {
				return 0;
			} else if (o1.isError() && !o2.isError()) {
				return -1;
			} else {
				return 1;
			}
		}
	};

	/**
	 * This class is a panel which represents a problem and displays it with process name, cause, message and process location.
	 */
	private class Problem extends JPanel {

		private static final long serialVersionUID = -6867227755470346127L;

		private String processName;
		private String cause;
		private String message;
		private String processLocation;
		private boolean processIsEmbedded;
		private boolean isError;

		private ImageIcon icon;
		private JLabel iconLabel;
		private JLabel processNameLabel;
		private LinkLocalButton causeButton;
		private JLabel causeLabel;
		private JLabel messageLabel;
		private JLabel locationLabel;
		private JPanel gapPanel;
		private JLabel gapLabel;

		private MouseListener dispatchMouseEnterExitListener;
		private MouseListener hoverMouseListener;

		/**
		 * Highlight color shown while the mouse is over the row; white otherwise.
		 */
		private Color background = new Color(225, 225, 225);

		/**
		 * Creates a new instance of this {@link Problem}.
		 * 
		 * @param processName
		 *            the name of the operator/process where the problem occurred
		 * @param cause
		 *            the cause of the problem. If this parameter is {@code null} the cause is hidden
		 * @param message
		 *            the message string
		 * @param processLocation
		 *            the location of the process
		 * @param isError
		 *            whether the problem is an error or a warning
		 */
		public Problem(String processName, String cause, String message, String processLocation, boolean isError) {
			this.processName = processName;
			this.cause = cause;
			this.message = message;
			// A given location marks the problem as embedded and adds a second row showing it;
			// otherwise the location of the process open in the main frame is used and no second
			// row is shown.
			if (processLocation != null) {
				this.processIsEmbedded = true;
				this.processLocation = processLocation;
			} else {
				this.processIsEmbedded = false;
				this.processLocation = SolreVexGUI.getMainFrame().getProcess().getProcessLocation().toString();
			}
			this.isError = isError;

			// The child components swallow enter and exit events, so they forward them to this
			// panel through the dispatch listener.
			addMouseListener(createOrGetHoverMouseListener());

			createPanel();

			setSizes();
		}

		/**
		 * Creates the listener lazily and returns the same instance on every call.
		 */
		private MouseListener createOrGetHoverMouseListener() {
			if (hoverMouseListener == null) {
				hoverMouseListener = new MouseAdapter() {

					@Override
					public void mouseExited(MouseEvent e) {
						// Ignores exits into a child component so the highlight stays while moving
						// across the row.
						if (!SwingTools.isMouseEventExitedToChildComponents(Problem.this, e)) {
							Problem.this.setBackground(Color.WHITE);
						}
					}

					@Override
					public void mouseEntered(MouseEvent e) {
						Problem.this.setBackground(background);

					}
				};
			}
			return hoverMouseListener;
		}

		private MouseListener createOrGetDispatchMouseEnterExitListener() {
			if (dispatchMouseEnterExitListener == null) {
				dispatchMouseEnterExitListener = new MouseAdapter() {

					@Override
					public void mouseEntered(MouseEvent e) {
						// Re-targets the child's event to this panel so the hover listener sees it
						// in panel coordinates.
						Problem.this.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, Problem.this));
					}

					@Override
					public void mouseExited(MouseEvent e) {
						Problem.this.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, Problem.this));
					}
				};
			}
			return dispatchMouseEnterExitListener;
		}

		private void createPanel() {
			setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
			setOpaque(true);

			this.icon = isError ? ICON_ERROR : ICON_WARNING;
			this.iconLabel = new JLabel(icon);
			this.processNameLabel = new JLabel(processName);
			processNameLabel.setToolTipText(processName);
			processNameLabel.addMouseListener(createOrGetDispatchMouseEnterExitListener());

			// Without a cause, an empty label takes the cause column so the message column stays
			// aligned.
			if (cause != null) {
				causeButton = new LinkLocalButton(new ResourceAction(true, "cloud_process_check.problem.cause", cause) {

					private static final long serialVersionUID = -33940255819424577L;

					@Override
					public void actionPerformed(ActionEvent e) {
						MainFrame mainFrame = SolreVexGUI.getMainFrame();
						ProgressThread selectOperatorProgressThread = new ProgressThread("select_operator") {

							@Override
							public void run() {
								SwingUtilities.invokeLater(new Runnable() {

									@Override
									public void run() {
										// Runs on the Swing event thread because selecting an
										// operator changes the GUI; the cause string is used as
										// the operator name to look up.
										SolreVexGUI.getMainFrame().selectOperator(SolreVexGUI.getMainFrame().getProcess().getOperator(cause));
									}
								});

							}
						};
						// Makes the selection wait until the "open_file" task has opened the
						// process.
						selectOperatorProgressThread.addDependency("open_file");

						// Opens the problem's process first when it is not the one currently
						// shown; otherwise the operator is selected straight away.
						if (!mainFrame.getProcess().getProcessLocation().toString().equals(processLocation)) {
							OpenAction.open(processLocation, false);
							selectOperatorProgressThread.start();
						} else {
							mainFrame.selectOperator(mainFrame.getProcess().getOperator(cause));
						}
					}
				});
				causeButton.setToolTipText(cause);
				causeButton.addMouseListener(createOrGetDispatchMouseEnterExitListener());
			} else {
				causeLabel = new JLabel("");
				causeLabel.addMouseListener(createOrGetDispatchMouseEnterExitListener());
			}
			this.messageLabel = new JLabel(message);
			messageLabel.setHorizontalAlignment(SwingConstants.LEFT);
			messageLabel.setToolTipText(message);
			messageLabel.addMouseListener(createOrGetDispatchMouseEnterExitListener());

			this.locationLabel = new JLabel(processLocation);
			locationLabel.setToolTipText(processLocation);
			locationLabel.addMouseListener(createOrGetDispatchMouseEnterExitListener());
			locationLabel.setForeground(Color.GRAY);

			this.gapPanel = new JPanel();
			gapPanel.setOpaque(false);

			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			setBackground(Color.white);

			JPanel problemPanel = new JPanel();
			problemPanel.setLayout(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.CENTER;
			c.weightx = WIDTH_ICON;
			problemPanel.add(iconLabel, c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = WIDTH_PROCESS_NAME;
			problemPanel.add(processNameLabel, c);
			c.gridx++;
			c.weightx = WIDTH_CAUSE;
			if (causeButton != null) {
				problemPanel.add(causeButton, c);
			} else {
				problemPanel.add(causeLabel, c);
			}
			c.gridx++;
			c.weightx = WIDTH_MESSAGE;
			problemPanel.add(messageLabel, c);
			problemPanel.setOpaque(false);
			add(problemPanel);
			// Embedded problems get a second row where the location is indented by a label of the
			// icon width and followed by a gap of HEIGHT_GAP.
			if (processIsEmbedded) {
				c.gridy++;
				JPanel locationPanel = new JPanel();
				locationPanel.setLayout(new BoxLayout(locationPanel, BoxLayout.Y_AXIS));
				JPanel innerLocationPanel = new JPanel();
				innerLocationPanel.setLayout(new GridBagLayout());
				gapLabel = new JLabel();
				gapLabel.addMouseListener(createOrGetDispatchMouseEnterExitListener());
				c.gridx = 0;
				c.anchor = GridBagConstraints.CENTER;
				c.weightx = 0.0;
				innerLocationPanel.add(gapLabel, c);
				c.gridx++;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1.0;
				innerLocationPanel.add(locationLabel, c);
				innerLocationPanel.setOpaque(false);
				locationPanel.add(innerLocationPanel);
				locationPanel.add(gapPanel);
				locationPanel.setOpaque(false);
				add(locationPanel);
			} else {
				// Plain problems are capped at a single label height, which matches
				// calculateProblemListHeight.
				setMaximumSize(new Dimension(getMaximumSize().width, HEIGHT_LABEL));
			}
		}

		/**
		 * Example with a row width of 600: icon 30, name 180, cause 150, message 240 and location
		 * 570 pixels, all 30 high except the location row at 15.
		 */
		private void setSizes() {
			int mainPanelWidth = mainPanel.getSize().width - 20;
			iconLabel.setSize(new Dimension((int) (WIDTH_ICON * mainPanelWidth), HEIGHT_LABEL));
			iconLabel.setMinimumSize(new Dimension((int) (WIDTH_ICON * mainPanelWidth), HEIGHT_LABEL));
			iconLabel.setPreferredSize(new Dimension((int) (WIDTH_ICON * mainPanelWidth), HEIGHT_LABEL));
			iconLabel.setMaximumSize(new Dimension((int) (WIDTH_ICON * mainPanelWidth), HEIGHT_LABEL));

			// Text wider than its column is shortened to fit; the full text stays available in the
			// tooltip.
			if (SwingTools.getStringWidth(processNameLabel, processName) > (int) (WIDTH_PROCESS_NAME * mainPanelWidth)) {
				processNameLabel.setText(SwingTools.getStrippedJComponentText(processNameLabel, processName, (int) (WIDTH_PROCESS_NAME * mainPanelWidth), 10));
			}
			processNameLabel.setSize(new Dimension((int) (WIDTH_PROCESS_NAME * mainPanelWidth), HEIGHT_LABEL));
			processNameLabel.setMinimumSize(new Dimension((int) (WIDTH_PROCESS_NAME * mainPanelWidth), HEIGHT_LABEL));
			processNameLabel.setPreferredSize(new Dimension((int) (WIDTH_PROCESS_NAME * mainPanelWidth), HEIGHT_LABEL));
			processNameLabel.setMaximumSize(new Dimension((int) (WIDTH_PROCESS_NAME * mainPanelWidth), HEIGHT_LABEL));

			if (causeButton != null) {
				if (SwingTools.getStringWidth(causeButton, cause) > (int) (WIDTH_CAUSE * mainPanelWidth)) {
					// The cause is shortened to 10 pixels less than the column and then wrapped in
					// the label text of the cause action.
					causeButton.setText(I18N.getMessage(I18N.getGUIBundle(), "gui.action.cloud_process_check.problem.cause.label",
							SwingTools.getStrippedJComponentText(causeButton, cause, (int) (WIDTH_CAUSE * mainPanelWidth - 10), 10)));
				}
				causeButton.setSize(new Dimension((int) (WIDTH_CAUSE * mainPanelWidth), HEIGHT_LABEL));
				causeButton.setMinimumSize(new Dimension((int) (WIDTH_CAUSE * mainPanelWidth), HEIGHT_LABEL));
				causeButton.setPreferredSize(new Dimension((int) (WIDTH_CAUSE * mainPanelWidth), HEIGHT_LABEL));
				causeButton.setMaximumSize(new Dimension((int) (WIDTH_CAUSE * mainPanelWidth), HEIGHT_LABEL));
			} else {
				causeLabel.setSize(new Dimension((int) (WIDTH_CAUSE * mainPanelWidth), HEIGHT_LABEL));
				causeLabel.setMinimumSize(new Dimension((int) (WIDTH_CAUSE * mainPanelWidth), HEIGHT_LABEL));
				causeLabel.setPreferredSize(new Dimension((int) (WIDTH_CAUSE * mainPanelWidth), HEIGHT_LABEL));
				causeLabel.setMaximumSize(new Dimension((int) (WIDTH_CAUSE * mainPanelWidth), HEIGHT_LABEL));
			}
			messageLabel.setSize(new Dimension((int) (WIDTH_MESSAGE * mainPanelWidth), HEIGHT_LABEL));
			messageLabel.setMinimumSize(new Dimension((int) (WIDTH_MESSAGE * mainPanelWidth), HEIGHT_LABEL));
			messageLabel.setMaximumSize(new Dimension((int) (WIDTH_MESSAGE * mainPanelWidth), HEIGHT_LABEL));
			messageLabel.setPreferredSize(new Dimension((int) (WIDTH_MESSAGE * mainPanelWidth), HEIGHT_LABEL));

			if (processIsEmbedded) {
				gapLabel.setSize(new Dimension((int) (WIDTH_ICON * mainPanelWidth), HEIGHT_SECOND_LABEL));
				gapLabel.setMinimumSize(new Dimension((int) (WIDTH_ICON * mainPanelWidth), HEIGHT_SECOND_LABEL));
				gapLabel.setPreferredSize(new Dimension((int) (WIDTH_ICON * mainPanelWidth), HEIGHT_SECOND_LABEL));
				gapLabel.setMaximumSize(new Dimension((int) (WIDTH_ICON * mainPanelWidth), HEIGHT_SECOND_LABEL));
				locationLabel.setMinimumSize(new Dimension((int) (WIDTH_PROCESS_LOCATION * mainPanelWidth), HEIGHT_SECOND_LABEL));
				locationLabel.setPreferredSize(new Dimension((int) (WIDTH_PROCESS_LOCATION * mainPanelWidth), HEIGHT_SECOND_LABEL));
				locationLabel.setMaximumSize(new Dimension((int) (WIDTH_PROCESS_LOCATION * mainPanelWidth), HEIGHT_SECOND_LABEL));
				gapPanel.setMinimumSize(new Dimension(20, HEIGHT_GAP));
				gapPanel.setPreferredSize(new Dimension(20, HEIGHT_GAP));
				gapPanel.setMaximumSize(new Dimension(20, HEIGHT_GAP));
			}
		}

		/**
		 * Used by PROBLEM_COMPARATOR to put errors first.
		 */
		private boolean isError() {
			return this.isError;
		}
	}

}
