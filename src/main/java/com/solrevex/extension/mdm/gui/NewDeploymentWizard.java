/*
 * Shows a modal dialog that asks for a deployment name and a model type and, on Ok, creates the
 * deployment under the given location. The content pane is a card layout that switches between the
 * form and a loading card. Ok checks the name length, shows the loading card and runs a worker.
 * The worker looks the name up and adds a deployment only when the lookup finds none and throws
 * nothing. The worker's done step goes back to the form, then either reports a failure or a taken
 * name, or stores the new deployment and closes the dialog. Callers read isFinished and
 * getDeployment afterwards.
 */
package com.solrevex.extension.mdm.gui;

import com.solrevex.extension.mdm.Deployment;
import com.solrevex.extension.mdm.DeploymentLocation;
import com.solrevex.extension.modelsimulator.modelwizard.results.AnalyticsProcess.ProcessType;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.modelsimulator.ui.GeneralLoadingPanel;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.FilterTextField;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Wizard to create a new {@link Deployment}.
 *
 */
public class NewDeploymentWizard extends JDialog {

	private static final long serialVersionUID = -5220534176219828136L;
    /**
     * Exclusive upper bound on the trimmed name length. Both the Ok handler and the key listener
     * accept 1 to 255 characters, so a 256-character name is rejected.
     */
    private static final int DEPLOYMENT_NAME_MAX_LENGTH = 256;

    /**
     * Card keys for mainLayout: the wait card is shown while the name check and the creation run,
     * and the content card is shown otherwise.
     */
    private static final String VIEW_WAIT = "wait";
    private static final String VIEW_CONTENT = "content";

	/**
	 * Set to true only in the worker's done step after a deployment was created. Cancel, the
	 * window close button and every failure leave it false.
	 */
	private boolean finished = false;
	/**
	 * Holds the created deployment, or null when the dialog closed without creating one.
	 */
	private Deployment finishedDeployment;

	private JTextField nameField;
	private JComboBox<ProcessType> modelTypes;

	private CardLayout mainLayout;

	/** deployment location under which the new deployment is added */
	private DeploymentLocation deploymentLocation;


	/**
	 * Creates a new dialog with which a new {@link Deployment} is defined
	 * @param owner Frame that owns this dialog.
     * @param deploymentLocation {@link DeploymentLocation}
	 */
	public NewDeploymentWizard(Frame owner, DeploymentLocation deploymentLocation) {
		// The third argument makes the dialog modal, so setVisible(true) blocks the caller until
		// the dialog is hidden.
		super(owner, "New Deployment", true);

		this.deploymentLocation = deploymentLocation;
		initGUI(owner);
	}

	private void initGUI(Frame owner) {
		SwingTools.setDialogIcon(this);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		mainLayout = new CardLayout();
		getContentPane().setLayout(mainLayout);

		GeneralLoadingPanel waitPanel = new GeneralLoadingPanel(getBackground());
		waitPanel.setTitle("Check for existing deployments...");
		getContentPane().add(waitPanel, VIEW_WAIT);

		JPanel contentPanel = new JPanel(new BorderLayout());
		getContentPane().add(contentPanel, VIEW_CONTENT);

		// Both cards are added before the form is filled in, and the form card is shown first so
		// the user starts at the input fields.
		mainLayout.show(getContentPane(), VIEW_CONTENT);

		JPanel headerPanel = new JPanel(new BorderLayout());
		JEditorPane introText = new JEditorPane("text/html", "<html>-</html>");
		introText.setEditable(false);
		ExtendedHTMLEditorKit hed = new ExtendedHTMLEditorKit();
		// The editor kit's stylesheet is passed through StylesheetProvider before the kit is
		// installed on the pane, so the intro text is rendered with those styles.
		hed.setStyleSheet(StylesheetProvider.updateStyleSheet(hed.getStyleSheet()));
		introText.setEditorKit(hed);
		introText.setContentType("text/html");
		introText.setText("<html>"
				+ "Please specify a name for this deployment (must be unique) as well as the model type:"
				+ "</html>");
		introText.setEditable(false);
		introText.setBackground(getBackground());
		introText.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		headerPanel.add(introText, BorderLayout.CENTER);

		contentPanel.add(headerPanel, BorderLayout.NORTH);

		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
		contentPanel.add(mainPanel, BorderLayout.CENTER);

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;

		c.insets = new Insets(10, 10, 10, 10);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weighty = 0;

		JLabel nameLabel = new JLabel("Deployment Name:");
		c.weightx = 0;
		// RELATIVE places the label next-to-last in its row and REMAINDER ends the row with the
		// input. This gives a two-column grid in which only the input column, with weightx 1,
		// grows.
		c.gridwidth = GridBagConstraints.RELATIVE;
		mainPanel.add(nameLabel, c);

		nameField = new FilterTextField(60);
		nameField.setToolTipText("Enter a name for this deployment here.");
		SwingTools.setPrompt("Enter Name", nameField);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		mainPanel.add(nameField, c);

		JLabel typeLabel = new JLabel("Model Type:");
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		mainPanel.add(typeLabel, c);

		modelTypes = new JComboBox<>();
		modelTypes.addItem(ProcessType.CLASSIFICATION);
		modelTypes.addItem(ProcessType.REGRESSION);
		modelTypes.setRenderer(new DefaultListCellRenderer() {

			private static final long serialVersionUID = 7680101585591414151L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				ProcessType modelType = (ProcessType) value;
				String modelTypeString = modelType == null ? "Unknown" : modelType.toString();
				// Keeps the first character as it is and lower-cases the rest, so a text such as
				// REGRESSION reads Regression. A null item reads Unknown.
				component.setText(modelTypeString.substring(0, 1) + modelTypeString.substring(1, modelTypeString.length()).toLowerCase());
				return component;
			}
		});
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		mainPanel.add(modelTypes, c);

		// The glue row takes all the extra height (weighty 1), which keeps the two input rows at
		// the top.
		c.weighty = 1;
		mainPanel.add(Box.createVerticalGlue(), c);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		JButton okButton = new JButton("Ok");
		// Stays disabled until the key listener sees a valid name.
		okButton.setEnabled(false);
		buttonPanel.add(okButton);
		okButton.addActionListener(e -> {
			String name = getDeploymentName();
			ProcessType modelType = getModelType();

			// Applies the same trimmed-length rule as the key listener, but the untrimmed text is
			// what gets looked up and stored. For example, three spaces trim to length 0 and go to
			// the else branch.
			if (name != null && name.trim().length() > 0 && name.trim().length() < DEPLOYMENT_NAME_MAX_LENGTH) {

				// The loading card hides the form, so Ok cannot be pressed again while the worker
				// runs.
				mainLayout.show(getContentPane(), VIEW_WAIT);

				MultiSwingWorker<Void, Void> checkWorker = new MultiSwingWorker<Void, Void>() {

				    // Written by doInBackground and read by done. exception marks a failed lookup
				    // or a failed creation.
				    private Deployment deploymentCandidate;
				    private Deployment newDeployment;
				    private Exception exception;

					@Override
					protected Void doInBackground() {
						try {
							deploymentCandidate = deploymentLocation.getDeployment(name);
						} catch (MalformedRepositoryLocationException ex) {
							LogService.getRoot().log(Level.WARNING,
									"Cannot determine if a deployment with this name has been used yet: " + name, ex);
							exception = ex;
						}
						// A deployment is only added if the lookup found no deployment with this name.
						if (deploymentCandidate == null && exception == null) {
							try {
								newDeployment = deploymentLocation.addDeployment(name, modelType);
							} catch (MalformedRepositoryLocationException | RepositoryException ex) {
								LogService.getRoot().log(Level.WARNING,
										"Cannot create a new deployment with this name: " + name, ex);
								exception = ex;
							}
						}
						return null;
					}

					@Override
					public void done() {
						mainLayout.show(getContentPane(), VIEW_CONTENT);

						// A failure and a taken name are reported separately. After a failure
						// newDeployment stays null, so the dialog stays open for another try.
						if (exception != null) {
							JOptionPane.showMessageDialog(
									NewDeploymentWizard.this,
									"Cannot check if deployment with this name is already existing, please check logs.",
									"Check Failed", JOptionPane.WARNING_MESSAGE);
						}
						if (deploymentCandidate != null) {
							JOptionPane.showMessageDialog(
									NewDeploymentWizard.this,
									"A deployment with this name is already existing, please use a different name.",
									"Name Used", JOptionPane.WARNING_MESSAGE);
						} else if (newDeployment != null) {
							// This is the only path that marks the dialog finished. The result
							// fields are set before dispose, so the caller sees them once
							// setVisible returns.
							finished = true;
							finishedDeployment = newDeployment;
							setVisible(false);
							dispose();
						}
					}
				};
				checkWorker.execute();

			} else {

                JOptionPane.showMessageDialog(
                        this,
                        "Name should not be empty and must have less than " + DEPLOYMENT_NAME_MAX_LENGTH + " characters.",
                        "Problematic Name", JOptionPane.WARNING_MESSAGE);
            }
        });

		JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		cancelButton.addActionListener(e -> {
            // Cancel leaves finishedDeployment at null, since it is set only on success.
            finished = false;
            setVisible(false);
            dispose();
        });

		nameField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				// Re-checks the name on every key release so the Ok button tracks the text. Enter
				// clicks Ok only when the name is valid, reusing the Ok handler's checks and
				// worker.
				boolean entryValid = nameField.getText().trim().length() > 0
                        && nameField.getText().trim().length() < DEPLOYMENT_NAME_MAX_LENGTH;
				okButton.setEnabled(entryValid);
				if (entryValid && e.getKeyCode() == KeyEvent.VK_ENTER) {
					okButton.doClick();
				}
			}
		});

		pack();
		// The explicit size replaces the packed size and fixes the dialog at 640 by 300.
		setSize(new Dimension(640, 300));
		setLocationRelativeTo(owner);
		nameField.requestFocusInWindow();
	}

	/**
	 * Returns if the dialog has been successfully finished.
	 * @return true if successful, else false
	 */
	public boolean isFinished() {
		return finished;
	}


	/**
	 * Returns the deployment
	 * @return new deployment or null if cancelled
	 */
	public Deployment getDeployment() {
		return finishedDeployment;
	}

	/**
	 * @return name of the new deployment
	 */
	private String getDeploymentName() {
	    return nameField.getText();
    }

	/**
	 * @return the model type of the new deployment
	 */
	private ProcessType getModelType() {
	    return (ProcessType) modelTypes.getSelectedItem();
    }
}
