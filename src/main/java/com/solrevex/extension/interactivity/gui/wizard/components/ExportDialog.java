/*
 * Guides the user through saving one data object to a repository in a three-step modal wizard:
 * choose a location, write, done. A CardLayout panel shows one step at a time, the
 * MultiStepProgressBar at the top mirrors it by index, and currentStep records which step is
 * active. NextAction drives the transitions: it reads the chosen location, switches to the writing
 * card and starts a background worker that asks before overwriting, obtains the data from the
 * supplied Callable and stores it. The worker's done method then either moves to the done card and
 * swaps Next for Close, or returns to the location card after a declined overwrite or an error.
 */
package com.solrevex.extension.interactivity.gui.wizard.components;

import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.extension.interactivity.gui.wizard.WebButton;
import com.solrevex.extension.interactivity.gui.wizard.action.IconAction;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A modal dialog guiding the user through exporting given data to a repository.
 */
public class ExportDialog extends JDialog {

  private static final long serialVersionUID = -6853069805884210848L;
  /**
   * Labels are resolved once when the class loads and shared by all dialogs.
   */
  private static final String CLOSE_BUTTON_LABEL = I18N.getGUILabel("interactive_wizard.export_dialog.close.label");
  private static final String NEXT_BUTTON_LABEL = I18N.getGUILabel("interactive_wizard.next.label");
  private static final String TITLE_LABEL = I18N.getGUILabel("interactive_wizard.export_dialog.title.label");
  private static final String RESOURCE_PREFIX = "com/solrevex/extension/resources/icons/256/";
  private static final Icon DONE_ICON;
  private static final String[] STEP_NAMES;

  static {
    // The done icon is loaded once from the 256 px icon folder and shared by all instances.
    URL imageURL = Tools.getResource(ExportDialog.class.getClassLoader(), RESOURCE_PREFIX, "done.png");
    DONE_ICON = new ImageIcon(imageURL);


    // One label per progress-bar step; their order matches the indexes 0, 1 and 2 later passed to
    // setCurrentStep.
    STEP_NAMES = new String[]{I18N.getGUILabel("interactive_wizard.export_dialog.select_step.label"),
        I18N.getGUILabel("interactive_wizard.export_dialog.writing_step.label"),
        I18N.getGUILabel("interactive_wizard.export_dialog.done_step.label")};
  }

  /**
   * Starts at the location step and is changed only by NextAction and its worker; the card shown
   * is always looked up from it.
   */
  private Steps currentStep = Steps.STEP1_REPO_LOCATION;
  /**
   * Called only inside the background worker, so producing the data does not run on the event
   * thread.
   */
  private final transient Callable<IOObject> dataSupplier;
  private final String dataName;
  private WebButton nextButton;
  private WebButton closeButton;
  private CardLayout cardLayout;
  private JPanel mainPanel;
  private MultiStepProgressBar progressBar;
  private RepositoryLocationChooser repoChooser;

  /**
   * Creates the dialog
   *
   * @param owner          the owner frame
   * @param ioObjectSupplier a supplier that returns the io object with the data to be exported
   * @param dataName       the name of the data to be exported
   * @param sourceLocation the location where this data was loaded from, if exists
   */
  public ExportDialog(JFrame owner, Callable<IOObject> ioObjectSupplier, String dataName,
                      RepositoryLocation sourceLocation) {
    // The title puts the data name in quotes, e.g. the title label followed by 'Results'.
    super(owner, TITLE_LABEL + " '" + dataName + "'", true);
    this.dataSupplier = ioObjectSupplier;
    this.dataName = dataName;
    initGUI(owner, sourceLocation);
  }

  /**
   * Creates the GUI
   */
  private void initGUI(JFrame owner, RepositoryLocation sourceLocation) {
    SwingTools.setDialogIcon(this);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setLayout(new BorderLayout());

    // create the check step progress bar, add at top
    progressBar = new MultiStepProgressBar(STEP_NAMES, WebButton.HIGHLIGHTED_BACKGROUND_COLOR);
    JPanel progressBarPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    progressBarPanel.setBorder(BorderFactory.createEmptyBorder(15, 20, 20, 20));
    progressBarPanel.add(progressBar);
    add(progressBarPanel, BorderLayout.NORTH);

    // step 1 of wizard - repository location selection
    boolean readOnly = true;
    try {
      if (sourceLocation != null) {
        readOnly = sourceLocation.getRepository().isReadOnly();
      }
    } catch (RepositoryException e) {
      // do nothing
    }

    // Colons are removed from the suggested name, so "data:1" becomes "data1".
    String initialName = dataName.replace(":", "");

    // separate creation in case data was already stored before
    if (readOnly) {
      // Read-only or unknown source: the suggestion is the absolute path "/" plus the name, with
      // no base location.
      repoChooser = new RepositoryLocationChooser(this, null, "/" + initialName, true, false,
          true, true, Color.WHITE);
    } else {
      // Writable source: the name is offered inside the parent folder of the source location.
      repoChooser = new RepositoryLocationChooser(this, sourceLocation.parent(), initialName, true, false,
          true, true, Color.WHITE);
      repoChooser.setResolveRelative(false);
    }
    // Next is enabled only while the chooser reports a selection; the lambda reads nextButton when
    // a change event arrives, not when it is registered.
    repoChooser.addChangeListener(e -> nextButton.setEnabled(repoChooser.hasSelection(false)));
    // Pressing Enter in a text field acts like clicking Next, but only while Next is enabled.
    ActionListener enterListener = e -> {
      if (nextButton.isEnabled()) {
        nextButton.doClick();
      }
    };
    // Registered after the chooser is built so its existing text fields are found; fields added to
    // it later would not get the listener.
    addEnterListener(repoChooser, enterListener);

    // step 2 of wizard - processing
    JPanel processingPanel = new JPanel(new GridBagLayout());
    GridBagConstraints prepC = new GridBagConstraints();
    prepC.fill = GridBagConstraints.BOTH;
    prepC.weightx = 1.0;
    // Glue weighted 0.45 above and 0.55 below places the label and spinner slightly above the
    // vertical center.
    prepC.weighty = 0.45;
    prepC.anchor = GridBagConstraints.NORTHWEST;
    prepC.gridwidth = GridBagConstraints.REMAINDER;
    prepC.insets = new Insets(0, 0, 1, 0);
    processingPanel.add(Box.createVerticalGlue(), prepC);

    prepC.weighty = 0;
    JLabel dataLoadingLabel = new JLabel(I18N.getGUILabel("interactive_wizard.export_dialog.writing.label"));
    dataLoadingLabel.setFont(dataLoadingLabel.getFont().deriveFont(Font.ITALIC));
    JPanel labelCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    labelCenterPanel.add(dataLoadingLabel);
    processingPanel.add(labelCenterPanel, prepC);

    JProgressBar indeterminateProgressBar = new JProgressBar();
    indeterminateProgressBar.setIndeterminate(true);
    JPanel barCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    barCenterPanel.add(indeterminateProgressBar);
    processingPanel.add(barCenterPanel, prepC);

    prepC.weighty = 0.55;
    processingPanel.add(Box.createVerticalGlue(), prepC);

    // step 3 of wizard - done
    JPanel donePanel = new JPanel();
    donePanel.setLayout(new BoxLayout(donePanel, BoxLayout.Y_AXIS));
    // Glue above and below the label centers the icon and text vertically.
    donePanel.add(Box.createVerticalGlue(), prepC);
    JLabel doneLabel = new JLabel(I18N.getGUILabel("interactive_wizard.export_dialog.finished.label"));
    doneLabel.setIcon(DONE_ICON);
    // The text sits under the icon and is centered with it.
    doneLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
    doneLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    doneLabel.setForeground(WizardTools.NEUTRAL3_COLOR);
    doneLabel.setFont(getFont().deriveFont(Font.BOLD, 24));
    doneLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
    donePanel.add(doneLabel);
    donePanel.add(Box.createVerticalGlue(), prepC);

    // add to card layout
    cardLayout = new CardLayout();
    mainPanel = new JPanel(cardLayout);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
    // Card names come from the Steps enum, so show(mainPanel, currentStep.layoutName) selects the
    // matching panel.
    mainPanel.add(repoChooser, Steps.STEP1_REPO_LOCATION.layoutName);
    mainPanel.add(processingPanel, Steps.STEP2_PROCESSING.layoutName);
    mainPanel.add(donePanel, Steps.STEP3_DONE.layoutName);
    add(mainPanel, BorderLayout.CENTER);

    // buttons at bottom: close/next button
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
    nextButton = new WebButton(new NextAction());
    nextButton.setHighlighted(true);
    // The initial state is taken from the chooser because the change listener reacts only to later
    // changes.
    nextButton.setEnabled(repoChooser.hasSelection(false));
    buttonPanel.add(nextButton);

    // Close hides and disposes the dialog; its button stays hidden until an export succeeds.
    class CloseAction extends IconAction {

      private static final long serialVersionUID = 7574122263663708017L;

      private CloseAction() {
        super(CLOSE_BUTTON_LABEL, "16/delete_icon.png", "16/delete_highlight_icon.png", "16/delete_disabled_icon.png",
            "16/delete_white_icon.png");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
        dispose();
      }
    }

    closeButton = new WebButton(new CloseAction());
    closeButton.setHighlighted(true);
    closeButton.setEnabled(true);
    closeButton.setVisible(false);
    buttonPanel.add(closeButton);
    add(buttonPanel, BorderLayout.SOUTH);

    // The fixed 800x600 size replaces the packed size, and the dialog is then centered over the
    // owner.
    pack();
    setSize(new Dimension(800, 600));
    setLocationRelativeTo(owner);
  }

  /**
   * Adds an ActionListener for enter presses to all text fields in component and its subcomponents
   */
  private void addEnterListener(Component component, ActionListener listener) {
    // Recursive walk: text fields get the listener, and the children of every container are
    // visited, including nested panels.
    if (component instanceof JTextField) {
      ((JTextField) component).addActionListener(listener);
    }
    if (component instanceof Container) {
      Container container = (Container) component;
      for (Component c : container.getComponents()) {
        addEnterListener(c, listener);
      }
    }
  }

  /**
   * Steps 1-3 as enum with layout names
   */
  private enum Steps {
    /**
     * Each constant's layoutName doubles as the CardLayout card name.
     */
    STEP1_REPO_LOCATION("repo_location"), STEP2_PROCESSING("processing"), STEP3_DONE("done");

    private final String layoutName;

    Steps(String layoutName) {
      this.layoutName = layoutName;
    }

    @Override
    public String toString() {
      return layoutName;
    }
  }

  /**
   * Action moving from state 1 (repo location entry) to state 2 (processing) and then automatically to state 3 (done).
   * In case of failure, warns user and goes back to state 1.
   */
  private class NextAction extends IconAction {

    /**
     * Serial number
     */
    private static final long serialVersionUID = -8826283696247447401L;

    NextAction() {
      super(NEXT_BUTTON_LABEL, "16/next_icon.png", "16/next_highlight_icon.png", "16/next_disabled_icon.png",
          "16/next_white_icon.png");
      putValue(SHORT_DESCRIPTION, I18N.getGUILabel("interactive_wizard.next.tip"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Only the location step does any work; from any other step Next just moves the progress bar
      // to the last index.
      if (currentStep == Steps.STEP1_REPO_LOCATION) {
        String repositoryLocation = null;
        try {
          // A malformed location is logged and leaves the value null, which leads to the
          // invalid-location message below.
          repositoryLocation = repoChooser.getRepositoryLocation();
        } catch (MalformedRepositoryLocationException ex) {
          LogService.getRoot().log(Level.SEVERE, "Cannot write to repository location in model export.", ex);
        }
        // An unchanging copy so the anonymous worker can use it.
        String finalRepoLoc = repositoryLocation;
        if (repositoryLocation != null) {
          // The view switches to the writing card before the worker starts, and Next is disabled
          // so a second export cannot start meanwhile.
          nextButton.setEnabled(false);
          progressBar.setCurrentStep(1);
          currentStep = Steps.STEP2_PROCESSING;
          cardLayout.show(mainPanel, currentStep.layoutName);
          new MultiSwingWorker<Void, Void>() {
            // Set in doInBackground and read in done to choose between retry, success and error.
            private Exception exception;
            private boolean selectAgain;

            @Override
            protected Void doInBackground() {
              try {
                // The chosen text is parsed as an absolute location that expects a data entry of
                // IO object type.
                RepositoryLocation saveLocation = new RepositoryLocationBuilder()
                    .withExpectedDataEntryType(IOObjectEntry.class)
                    .buildFromAbsoluteLocation(finalRepoLoc);

                DataEntry dataEntry = saveLocation.locateData();
                // If an entry already exists, the user is asked to confirm from the background
                // method; any answer other than yes sets selectAgain and skips the store.
                if (dataEntry != null) {
                  int choice = SwingTools.showConfirmDialog(ExportDialog.this, "interactive_analysis.export_overwrite",
                      JOptionPane.YES_NO_OPTION, saveLocation.getName());
                  if (choice != JOptionPane.YES_OPTION) {
                    selectAgain = true;
                    return null;
                  }
                }
                // The data is produced only here; exceptions from parsing, the supplier or the
                // store all end up in exception.
                RepositoryManager.getInstance(null).store(dataSupplier.call(), saveLocation, null);
              } catch (Exception ex) {
                exception = ex;
              }
              return null;
            }

            @Override
            public void done() {
              // Declined overwrite: back to step one without an error message, with Next disabled
              // until the chooser changes again.
              if (selectAgain) {
                progressBar.setCurrentStep(0);
                currentStep = Steps.STEP1_REPO_LOCATION;
                cardLayout.show(mainPanel, currentStep.layoutName);
                nextButton.setVisible(true);
                nextButton.setEnabled(false);
                closeButton.setVisible(false);
              } else if (exception == null) {
                UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IDT_RESULTS_EXPORT);

                progressBar.setCurrentStep(2);
                currentStep = Steps.STEP3_DONE;
                cardLayout.show(mainPanel, currentStep.layoutName);
                nextButton.setVisible(false);
                closeButton.setVisible(true);
                closeButton.requestFocusInWindow();
                SwingUtilities.getRootPane(closeButton).setDefaultButton(closeButton);
              } else {
                // Failure: the exception is counted, logged and shown with its message, then the
                // dialog returns to step one as after a declined overwrite.
                UsageStatisticsInteractivity.logInteractiveAnalysisException(UsageStatisticsInteractivity.IDT_EXCEPTION_EXPORT, exception);

                LogService.getRoot().log(Level.SEVERE, "Cannot save data: ", exception);
                JOptionPane.showMessageDialog(ApplicationFrame.getApplicationFrame(),
                    I18N.getGUILabel("interactive_wizard.export_dialog.export_cannot.label", exception.getMessage()),
                    I18N.getGUILabel("interactive_wizard.export_dialog.export_error.title"),
                    JOptionPane.ERROR_MESSAGE);
                progressBar.setCurrentStep(0);
                currentStep = Steps.STEP1_REPO_LOCATION;
                cardLayout.show(mainPanel, currentStep.layoutName);
                nextButton.setVisible(true);
                nextButton.setEnabled(false);
                closeButton.setVisible(false);
              }
            }
          }.execute();
        } else {
          // With no location the dialog stays on step one and only shows the error.
          LogService.getRoot().log(Level.SEVERE, "Cannot save data: repository location is null");
          JOptionPane.showMessageDialog(ApplicationFrame.getApplicationFrame(),
              I18N.getGUILabel("interactive_wizard.export_dialog.export_invalid.label"),
              I18N.getGUILabel("interactive_wizard.export_dialog.export_error.title"),
              JOptionPane.ERROR_MESSAGE);
        }
      } else {
        progressBar.setCurrentStep(2);
      }
      // Shows the card for currentStep; after a started export this is already the writing card,
      // otherwise it keeps step one in view.
      cardLayout.show(mainPanel, currentStep.layoutName);
    }
  }
}
