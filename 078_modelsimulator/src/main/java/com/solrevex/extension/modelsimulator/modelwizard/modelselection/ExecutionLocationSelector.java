package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.modelsimulator.ui.InfoBox;
import com.solrevex.extension.modelsimulator.ui.switches.SwitchComponent;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.tree.TreeSelectionModel;

/**
 * GUI to select the execution location.
 */
public class ExecutionLocationSelector extends SwitchComponent {

	private static final long serialVersionUID = -1152934963749053905L;

	/** String displayed when there are no queues in the selected repository */
	private static final String NO_QUEUES_LABEL = I18N.getGUILabel("run_now_remote_dialog.no_queues");

	/** String displayed when the queues are loading */
	private static final String LOADING_QUEUES_LABEL = I18N.getGUILabel("run_now_remote_dialog.loading_queues");

	public static final String SWITCH_ID = "Execution Location Switch";

	/** ComboBox used to select the execution/storage location */
	private JComboBox<Repository> locationSelector;

	/** Label for the queue selection */
	private JLabel queueLabel;

	/** ComboBox used to select the queue name to execute the process on */
	private JComboBox<String> queueComboBox;

	/** Model keeping the selectable queue names */
	private DefaultComboBoxModel<String> queueModel;

	/** Flag indicating if the selected AI Hub has no SolreVex Server queues */
	private boolean emptyQueue = true;

	/** Tree showing the repository to choose a storage folder in */
	private RepositoryTree repositoryTree;

	/** Info box displaying information about the selected folder */
	private InfoBox bottomInfoBox;

	/** Reference to the panel this component is contained in */
	private final ModelSelectionStep modelSelectionStep;

	ExecutionLocationSelector(ModelSelectionStep modelSelectionStep) {
		this.modelSelectionStep = modelSelectionStep;
		initGUI();
	}

	/**
	 * Initializes the GUI.
	 */
	private void initGUI() {
		setLayout(new GridBagLayout());
		setBackground(Color.WHITE);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.anchor = GridBagConstraints.NORTHWEST;

		JLabel locationSelectionLabel = new JLabel("Execute on:   ");
		locationSelectionLabel.setFont(locationSelectionLabel.getFont().deriveFont(Font.BOLD));
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		constraints.weightx = 0;
		constraints.weighty = 0;
		add(locationSelectionLabel, constraints);

		locationSelector = new JComboBox<>();

		// get all new versioned repositories
		RepositoryManager repositoryManager = RepositoryManager.getInstance(null);
		List<Repository> newVersionedRepositories = repositoryManager.getRepositories(RepositoryManager.RepositoryType.VERSIONED_NEW, true);
		ArrayList<VersionedRepositoryAdapter> repositories = new ArrayList<>();
		for (Repository newVersionedRepository : newVersionedRepositories) {
			if (newVersionedRepository instanceof VersionedRepositoryAdapter) {
				repositories.add((VersionedRepositoryAdapter) newVersionedRepository);
			}
		}

		DefaultComboBoxModel<Repository> repoModel = new DefaultComboBoxModel<>(
				repositories.toArray(new VersionedRepositoryAdapter[]{}));
		// Index 0 is always the local entry and every later entry is a VersionedRepositoryAdapter.
		// All the "index == 0 means local" checks and the casts to VersionedRepositoryAdapter rely
		// on this order.
		repoModel.insertElementAt(new DummyLocalRepository(), 0);
		locationSelector.setModel(repoModel);
		// add custom renderer to visualize the repository URL
		locationSelector.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = -886468303676251724L;

			@Override
			public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
														  final boolean isSelected, final boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof Repository) {
					Repository repo = (Repository) value;
					label.setText("<html>" + repo.getName() + //
							"<br/><small style=\"color:gray\">(this machine)</small></html>");
				}
				// A VersionedRepositoryAdapter is also a Repository, so the first branch runs too.
				// This second branch must come after it so the base URL replaces "(this machine)".
				if (value instanceof VersionedRepositoryAdapter) {
					VersionedRepositoryAdapter repo = (VersionedRepositoryAdapter) value;
					label.setText("<html>" + repo.getName() + //
							"<br/><small style=\"color:gray\">(" + repo.getBaseUrl() + ")</small></html>");
				}
				return label;
			}
		});
		// Index 0 is the local entry, so local execution is the default.
		locationSelector.setSelectedIndex(0); // use local execution by default
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1;
		constraints.weighty = 0;
		add(locationSelector, constraints);

		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1;
		constraints.weighty = 0;
		add(Box.createVerticalStrut(15), constraints);

		// add queue selection, by default disabled
		queueModel = new DefaultComboBoxModel<>();
		queueComboBox = new JComboBox<>(queueModel);
		queueComboBox.setEnabled(false);
		// This starts with the "no queues" placeholder, so emptyQueue is true until a hub reports
		// queues.
		updateQueueComoboxModel(null);
		queueLabel = new JLabel("Queue:   ");
		queueLabel.setFont(queueLabel.getFont().deriveFont(Font.BOLD));
		queueLabel.setLabelFor(queueComboBox);
		queueLabel.setEnabled(false);
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		constraints.weightx = 0;
		constraints.weighty = 0;
		add(queueLabel, constraints);

		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1.0;
		constraints.weighty = 0;
		add(queueComboBox, constraints);

		// add location selection
		JLabel storageLocationLabel = new JLabel("Select Folder for Storing Results");
		storageLocationLabel.setFont(storageLocationLabel.getFont().deriveFont(Font.BOLD));
		storageLocationLabel.setBorder(BorderFactory.createEmptyBorder(15, 0, 6, 0));
		storageLocationLabel.setEnabled(false);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1;
		constraints.weighty = 1;
		add(storageLocationLabel, constraints);

		String storageInfoText = "<html>"
				+ "<p style=\"color: " + ChartTools.NEUTRAL3_COLOR_HEX + "" + "font-size: 7px\"" + ">The results of this run will be stored in the folder selected below. " +
				" We recommend to use an empty folder in the selected AI Hub repository.</p>" + "</html>";
		// Preferred, minimum and maximum size are fixed at 250 x 72 so the GridBagLayout neither
		// stretches nor squeezes the text.
		JEditorPane storageInfo = new JEditorPane("text/html", "<html>-</html>") {
			private static final long serialVersionUID = -2874512255245284717L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(250, 72);
			}

			@Override
			public Dimension getMinimumSize() {
				return new Dimension(250, 72);
			}

			@Override
			public Dimension getMaximumSize() {
				return new Dimension(250, 72);
			}

		};
		storageInfo.setEditable(false);
		ExtendedHTMLEditorKit editorKit = new ExtendedHTMLEditorKit();
		editorKit.setStyleSheet(StylesheetProvider.updateStyleSheet(editorKit.getStyleSheet()));
		storageInfo.setEditorKit(editorKit);
		storageInfo.setBackground(Color.WHITE);
		storageInfo.setContentType("text/html");
		storageInfo.setBorder(BorderFactory.createEmptyBorder(0, 1, 8, 0));
		storageInfo.setText(storageInfoText);
		storageInfo.setEnabled(false);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1;
		constraints.weighty = 0;
		add(storageInfo, constraints);

		repositoryTree = new RepositoryTree(null, false, true, false, Color.WHITE);
		repositoryTree.setToolTipText(
				"Select a folder in the repository of the AI Hub selected above.  You can create new folders by right-clicking on a folder.");
		// Single selection keeps getSelectedEntry tied to exactly one folder.
		repositoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		repositoryTree.setEnabled(false);
		// The tree pane is fixed at 250 x 350 in the same way, so the folder list keeps a stable
		// height.
		ExtendedJScrollPane repositoryTreePane = new ExtendedJScrollPane(repositoryTree) {
			private static final long serialVersionUID = -2874512255245284717L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(250, 350);
			}

			@Override
			public Dimension getMinimumSize() {
				return new Dimension(250, 350);
			}

			@Override
			public Dimension getMaximumSize() {
				return new Dimension(250, 350);
			}

		};
		repositoryTreePane.setBackground(Color.WHITE);
		repositoryTreePane.getViewport().setBackground(Color.WHITE);
		repositoryTreePane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ChartTools.NEUTRAL_LIGHT_COLOR));
		repositoryTreePane.setEnabled(false);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1;
		constraints.weighty = 1;
		add(repositoryTreePane, constraints);

		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1;
		constraints.weighty = 0;
		add(Box.createVerticalStrut(8), constraints);

		bottomInfoBox = new InfoBox("");
		bottomInfoBox.setSize(new Dimension(230, 50));
		bottomInfoBox.setVisible(false);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1;
		constraints.weighty = 0;
		add(bottomInfoBox, constraints);

		// Any change of folder can change whether the step is valid, so the Next button is checked
		// again.
		repositoryTree.addTreeSelectionListener(e -> modelSelectionStep.checkNextButtonEnablement());

		locationSelector.addItemListener(e -> {
			// emptyQueue is reset on every location change, so a previous hub's queues do not
			// carry over.
			emptyQueue = true;
			updateExecutionQueueComboBox((Repository) locationSelector.getSelectedItem());
			// With local execution there is nothing to store remotely and no queue to pick, so
			// every remote control is disabled.
			if (locationSelector.getSelectedIndex() == 0) {
				storageLocationLabel.setEnabled(false);
				repositoryTree.setEnabled(false);
				repositoryTreePane.setEnabled(false);
				storageInfo.setEnabled(false);
				enableQueueSelection(false);
			} else {
				storageLocationLabel.setEnabled(true);
				repositoryTree.setEnabled(true);
				repositoryTreePane.setEnabled(true);
				storageInfo.setEnabled(true);
				enableQueueSelection(true);
				// ensure the selected repository is expanded (if it exists)
				VersionedRepositoryAdapter selectedRepo = (VersionedRepositoryAdapter) locationSelector.getSelectedItem();
				if (selectedRepo != null) {
					// The chosen hub's repository is expanded in the tree so its folders can be
					// picked straight away.
					repositoryTree.expandAndSelectIfExists(selectedRepo.getLocation());
				}
			}
			modelSelectionStep.checkNextButtonEnablement();
		});
	}

	/**
	 * Updates the queues available in the queue combobox.
	 *
	 * @param selected Selected repository
	 */
	private void updateExecutionQueueComboBox(Repository selected) {
		if (selected != null) {
			if (selected instanceof VersionedRepositoryAdapter) {
				final VersionedRepositoryAdapter versionedRepo = (VersionedRepositoryAdapter) selected;
				// The loading placeholder fills the combo box until the background lookup replaces
				// it.
				updateQueueComoboxModel(Collections.singletonList(LOADING_QUEUES_LABEL));
				// Fetching queue names is a repository call, so it runs on a ProgressThread to
				// keep the event thread free. Results are handed back through invokeLater because
				// the Swing models may only be changed on the event thread.
				new ProgressThread("schedule_process") {

					@Override
					public void run() {
						try {
							List<String> processQueueNames = VersionedRepositoryUtils.INSTANCE.getQueueNames(versionedRepo);
							SwingTools.invokeLater(() -> {
								updateQueueComoboxModel(processQueueNames);
								// Queue selection is enabled only when at least one queue name
								// came back. A null or empty list falls back to the "no queues"
								// placeholder.
								enableQueueSelection(processQueueNames != null && !processQueueNames.isEmpty());
							});

						} catch (RepositoryException | IOException e) {
							SwingTools.invokeLater(() -> {
								enableQueueSelection(false);
								updateQueueComoboxModel(null);
							});
						}
					}
				}.start();
			} else {
				enableQueueSelection(false);
				updateQueueComoboxModel(null);
			}
		} else {
			enableQueueSelection(false);
			updateQueueComoboxModel(null);
		}
		// This runs right away, before any background lookup finishes. The Next button is checked
		// again once the queue model is replaced.
		modelSelectionStep.checkNextButtonEnablement();
	}

	/**
	 * Updates the queue names available in the queue combobox model.
	 *
	 * @param queueNames list of queue names
	 */
	private void updateQueueComoboxModel(List<String> queueNames) {
		queueModel.removeAllElements();
		if (queueNames != null && !queueNames.isEmpty()) {
			for (String queueName : queueNames) {
				queueModel.addElement(queueName);
			}
			emptyQueue = false;
		} else {
			queueModel.addElement(NO_QUEUES_LABEL);
			emptyQueue = true;
		}
		// The model always holds at least one element, either queue names or the placeholder, so
		// index 0 is always valid. emptyQueue records which of the two it holds.
		queueComboBox.setSelectedIndex(0);
	}

	/**
	 * If enabled is set to be {@code true} the queue selection will be enabled. Otherwise,
	 * the queue selection will be disabled.
	 *
	 * @param enable flag indicating if the queue selection should be enabled
	 */
	private void enableQueueSelection(boolean enable) {
		queueLabel.setEnabled(enable);
		queueComboBox.setEnabled(enable);
	}

	/**
	 * Returns the selected remote repository.
	 *
	 * @return - the name of the selected remote repository in the selection box
	 * - {@code null}if the local repository is selected.
	 */
	String getSelectedRemoteRepository() {
		if (locationSelector.getSelectedIndex() == 0) {
			return null;
		}
		VersionedRepositoryAdapter remoteRepository = (VersionedRepositoryAdapter) locationSelector.getSelectedItem();
		if (remoteRepository != null) {
			return remoteRepository.getName();
		}
		return null;
	}

	/**
	 * Returns the selected remote repository storage location.
	 *
	 * @return - the name of the selected remote repository folder in the tree
	 * - {@code null}if the local repository is selected.
	 */
	String getSelectedStorageFolder() {
		if (locationSelector.getSelectedIndex() == 0) {
			return null;
		}
		RepositoryLocation repositoryLocation = repositoryTree.getSelectedEntry().getLocation();
		return repositoryLocation.getAbsoluteLocation();
	}

	/**
	 * Returns the name of the selected queue.
	 *
	 * @return - the name of the selected remote queue
	 * - {@code null} if the selected AI Hub has no queues
	 * - {@code null}if the local repository is selected.
	 */
	String getQueueName() {
		if (locationSelector.getSelectedIndex() == 0) {
			return null;
		}
		// This returns null rather than the placeholder text, so callers never get "no queues" as
		// a queue name.
		if (emptyQueue) {
			return null;
		}
		return (String) queueComboBox.getSelectedItem();
	}

	/**
	 * Returns {@code true} if local execution has been selected.
	 *
	 * @return {@code true} if SolreVex Studio has been selected for execution, {@code false} if remote execution has been selected
	 */
	boolean isLocalExecution() {
		return locationSelector.getSelectedIndex() == 0;
	}

	/**
	 * Returns {@code true} if a valid remote execution location has been selected.
	 *
	 * @return - {@code true} if Studio has been selected for execution
	 * - {@code true} if the AI Hub has been selected for execution and a writable repository folder has been selected
	 * - {@code false} if the AI Hub has been selected for execution and no writable repository folder has been selected
	 */
	boolean isRemoteExecutionProperlyDefined() {
		// Any earlier warning is cleared first. Each check below stops at the first failure, so at
		// most one message is shown.
		bottomInfoBox.setText("");
		bottomInfoBox.setVisible(false);
		if (locationSelector.getSelectedIndex() == 0) {
			return true;
		}
		if (emptyQueue) {
			return false;
		}
		Entry entry = repositoryTree.getSelectedEntry();
		if (entry == null) {
			return false;
		}

		RepositoryLocation repositoryLocation = entry.getLocation();
		//verify if it is the location of the correct repository
		VersionedRepositoryAdapter selectedRepo = (VersionedRepositoryAdapter) locationSelector.getSelectedItem();
		if (selectedRepo == null) {
			return false;
		}
		try {
			// The tree lists every repository, so the folder must belong to the hub chosen in the
			// combo box.
			if (!repositoryLocation.getRepository().equals(selectedRepo)) {
				bottomInfoBox.setColors(InfoBox.DEFAULT_WARNING_TEXT_COLOR, InfoBox.DEFAULT_WARNING_BACKGROUND_COLOR);
				bottomInfoBox.setText("Please select a folder in the repository of the selected AI Hub.");
				bottomInfoBox.setVisible(true);
				return false;
			}
		} catch (RepositoryException e1) {
			return false;
		}

		try {
			// A location equal to its repository's own location is the root, which is not accepted
			// as a storage folder.
			if (entry.getLocation().equals(entry.getLocation().getRepository().getLocation())) {
				bottomInfoBox.setColors(InfoBox.DEFAULT_WARNING_TEXT_COLOR, InfoBox.DEFAULT_WARNING_BACKGROUND_COLOR);
				bottomInfoBox.setText("Please select a folder instead of the repository root.");
				bottomInfoBox.setVisible(true);
				return false;
			}
		} catch (RepositoryException e) {
			return false;
		}
		if (entry.isReadOnly()) {
			bottomInfoBox.setColors(InfoBox.DEFAULT_WARNING_TEXT_COLOR, InfoBox.DEFAULT_WARNING_BACKGROUND_COLOR);
			bottomInfoBox.setText("Please select a folder in which you can write.");
			bottomInfoBox.setVisible(true);
			return false;
		}
		// Entries that are not of type "folder" are rejected here even when they are writable.
		if (!"folder".equals(entry.getType())) {
			bottomInfoBox.setColors(InfoBox.DEFAULT_WARNING_TEXT_COLOR, InfoBox.DEFAULT_WARNING_BACKGROUND_COLOR);
			bottomInfoBox.setText("Please select a folder.");
			bottomInfoBox.setVisible(true);
			return false;
		}
		if (entry instanceof Folder) {
			Folder folder = (Folder) entry;
			try {
				// A non-empty folder is only a notice shown in neutral colors. The method still
				// returns true, so results may overwrite existing entries.
				if (folder.getDataEntries().size() + folder.getSubfolders().size() > 0) {
					bottomInfoBox.setColors(InfoBox.DEFAULT_TEXT_COLOR, InfoBox.DEFAULT_BACKGROUND_COLOR);
					bottomInfoBox.setText("Folder is not empty and content may be overwritten.");
					bottomInfoBox.setVisible(true);
				}
			} catch (RepositoryException e) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Object getSwitchID() {
		return SWITCH_ID;
	}

	@Override
	public Map<String, String> getParameters() {
		// Location and queue are read through the dedicated getters, not through parameters, so
		// this returns null.
		return null;
	}

	@Override
	public boolean isSelected() {
		// Execution always needs a location, so this component counts as permanently selected.
		return true;
	}

	@Override
	public void initializeSelectionState(ModelWizardProcessModel processModel) {

	}

	@Override
	public void clearErrorLabel() {
	}
}
