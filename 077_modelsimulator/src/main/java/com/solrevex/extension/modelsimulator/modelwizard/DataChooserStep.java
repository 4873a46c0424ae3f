/*
 * Wizard step in which the user picks a repository entry; it shows details in DataChooserInfoPanel
 * and tracks whether the data may be used. Each chooser change runs updateDataInfo, which first
 * clears the valid flag and asks ModelWizardPanel to recheck the Next button. It then resolves the
 * location and, for example-set entries, reads metadata on a SwingWorker. The worker's done method
 * drops the result if the selection has changed. Otherwise it marks the data valid when no license
 * row violation exists and the row count is zero or at least MIN_ROWS. setRepositoryLocation
 * rebuilds the chooser and repeats this check.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.license.LicenseConstants;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.product.Product;
import com.solrevex.license.violation.LicenseConstraintViolation;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.studio.io.gui.internal.DataImportWizardBuilder;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Panel for choosing the location of the example data.
 *
 */
class DataChooserStep extends JPanel {
	
	private static final long serialVersionUID = 1507537928012671200L;

	/**
	 * Shared with DataChooserInfoPanel, which uses it in its too-few-rows warning.
	 */
	static final int MIN_ROWS = 50;
	
	
	private RepositoryLocationChooser chooser;
	private DataChooserInfoPanel infoPanel;
	private JPanel mainPanel;
	private ModelWizardPanel modelWizardPanel;
	
	/**
	 * Set to true only in the worker's done method; every new selection resets it to false first.
	 */
	private boolean isDataValid = false;
	

	/**
	 * The default constructor
	 * 
	 * @param modelWizardPanel
	 */
	DataChooserStep(ModelWizardPanel modelWizardPanel) {
		this.modelWizardPanel = modelWizardPanel;
		initGUI();
	}
	
	
	
	
	
	
	private void initGUI() {
		chooser = new RepositoryLocationChooser(null, null, "notExistingOnPurpose!", true, true, false, false, Color.WHITE);
		infoPanel = new DataChooserInfoPanel();
		mainPanel = new JPanel(new GridBagLayout());

		setLayout(new BorderLayout());
		setBackground(getBackground());
		
		
		
		// Opens the data import wizard as a dialog over the main frame and logs the usage. Its
		// icons are cleared so it appears as a plain text link that completes the intro sentence.
		Action importDataAction = new AbstractAction() {

			
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				DataImportWizardBuilder builder = new DataImportWizardBuilder();
				JDialog wizard = builder.build(SolreVexGUI.getMainFrame()).getDialog();
				SwingTools.setDialogIcon(wizard);
				wizard.setVisible(true);
				UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_DATA_IMPORT);
			}
				
		};
		importDataAction.putValue(Action.LARGE_ICON_KEY, null);
		importDataAction.putValue(Action.SMALL_ICON, null);
		importDataAction.putValue(Action.NAME, "import new data first.");
		importDataAction.putValue("isLinkBold", Boolean.FALSE);
		
		
		JPanel dataIntroPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JLabel introText = new JLabel("Select a data set from one of your repositories below.  You might need to");
		introText.setBorder(null);
		LinkLocalButton importLinkButton = new LinkLocalButton(importDataAction);
		importLinkButton.setBorder(null);
		dataIntroPanel.add(introText);
		dataIntroPanel.add(importLinkButton);
		dataIntroPanel.setBorder(BorderFactory.createEmptyBorder(8, 4, 12, 4));
		add(dataIntroPanel, BorderLayout.NORTH);
		
		
		add(mainPanel, BorderLayout.CENTER);
		addChooser(chooser);
	}
	
	
	
	/**
	 * Clears mainPanel first, so calling it again from setRepositoryLocation swaps in the new
	 * chooser. RELATIVE width with weight 0.9 lets the info panel take the rest of the row with
	 * weight 0.1.
	 */
	private void addChooser(RepositoryLocationChooser chooser) {
		mainPanel.removeAll();

		GridBagConstraints mainC = new GridBagConstraints();
		mainC.fill = GridBagConstraints.BOTH;
		mainC.weighty=1.0f;
		mainC.anchor = GridBagConstraints.NORTHWEST;
		mainC.insets = new Insets(5, 20, 0, 0);
		
		chooser.setBorder(null);
		mainC.weightx=0.9f;
		mainC.gridwidth=GridBagConstraints.RELATIVE;
		mainPanel.add(chooser, mainC);


		infoPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 70, 20));
		mainC.weightx=0.1f;
		mainC.gridwidth=GridBagConstraints.REMAINDER;
		mainPanel.add(infoPanel, mainC);


		// The listener is attached to whichever chooser is passed in, so each rebuilt chooser
		// drives updates.
		chooser.addChangeListener(e -> updateDataInfo());

	}
	
	boolean isDataValid() {
		return isDataValid;
	}
	
	private void updateDataInfo() {
		// Resetting before any lookup keeps Next disabled while loading and on every early return
		// or failure path.
		isDataValid = false;
		modelWizardPanel.checkNextEnabled();
		
		try {
			String locationString = getRepositoryLocation();
			if (locationString == null) {
				infoPanel.updateRepositoryLocation(null, null);
				return;
			}
			RepositoryLocation location = new RepositoryLocation(locationString);
			Entry entry = location.locateEntry();
			// Folders and other non-object entries fall back to the selection prompt.
			if (entry == null || !(entry instanceof IOObjectEntry)) {
				infoPanel.updateRepositoryLocation(null, null);
				return;
			}
			
			final IOObjectEntry ioObjectEntry = (IOObjectEntry)entry;
			Class<? extends IOObject> objectClass = ioObjectEntry.getObjectClass();
			if (objectClass == null) {
				infoPanel.showNoMetaDataText();
				return;
			}
			
			// Only example sets are inspected; any other object class shows the prompt.
			if (ExampleSet.class.isAssignableFrom(objectClass)) {
				infoPanel.showWaitText();
				
				SwingWorker<ExampleSetMetaData, Void> metaDataReader = new SwingWorker<ExampleSetMetaData, Void>() {

					@Override
					protected ExampleSetMetaData doInBackground() throws Exception {
						// Runs off the event thread because retrieving metadata may be slow.
						return (ExampleSetMetaData) ioObjectEntry.retrieveMetaData();
					}

					@Override
					public void done() {
						// ignore the result if another location has been selected meanwhile
						try {
							// Re-reads the current selection and compares it with this worker's
							// entry. For example, if the user picks B while A is still loading,
							// A's result is dropped.
							String locationString = getRepositoryLocation();
							RepositoryLocation location = new RepositoryLocation(locationString);
							if (!ioObjectEntry.getLocation().equals(location)) {
								return;
							}
						} catch (MalformedRepositoryLocationException e) {
							return;
						} 
	
						ExampleSetMetaData metaData = null;
						try {
							metaData = get();
						} catch (InterruptedException | ExecutionException e) {
							infoPanel.updateRepositoryLocation(null, null);
							LogService.getRoot().log(Level.SEVERE, "Cannot read meta data", e);
						}
						if (metaData == null) {
							infoPanel.updateRepositoryLocation(null, null);
						} else {
							int numberOfRows = (Integer)metaData.getNumberOfExamples().getNumber();
							Product product = ProductConstraintManager.INSTANCE.getProduct();
							final LicenseConstraintViolation<Integer, Integer> violation = LicenseManagerRegistry.INSTANCE.get()
									.checkConstraintViolation(product, LicenseConstants.DATA_ROW_CONSTRAINT, numberOfRows, false);
							// Zero means the count is unknown and is accepted. Otherwise, 49 rows
							// is rejected and 50 is accepted, and any license violation rejects
							// the data.
							if (violation == null && (numberOfRows == 0 || numberOfRows >= MIN_ROWS)) {
								isDataValid = true;
								modelWizardPanel.checkNextEnabled();
							}
							
							// The panel is updated even when the data is invalid, so the user can
							// see why Next stays disabled.
							infoPanel.updateRepositoryLocation(ioObjectEntry, metaData);
						}
					}
				};
				metaDataReader.execute();
			} else {
				infoPanel.updateRepositoryLocation(null, null);
			}
		} catch (RepositoryException | MalformedRepositoryLocationException e) {
			infoPanel.updateRepositoryLocation(null, null);
			LogService.getRoot().log(Level.SEVERE, "Cannot read data", e);
		}
	}
	
	void setRepositoryLocation(RepositoryLocation repositoryLocation) {
		// A new chooser preset to the absolute location replaces the old one instead of moving the
		// old one.
		chooser = new RepositoryLocationChooser(null, null, repositoryLocation.getAbsoluteLocation(), true, true, false, false, Color.WHITE);
		addChooser(chooser);
		updateDataInfo();
	}
	
	/**
	 * May return null when nothing is selected, which updateDataInfo handles as the prompt case.
	 */
	String getRepositoryLocation() throws MalformedRepositoryLocationException {
		return chooser.getRepositoryLocation();
	}
	
}
