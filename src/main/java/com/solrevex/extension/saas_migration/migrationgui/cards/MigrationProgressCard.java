package com.solrevex.extension.saas_migration.migrationgui.cards;

import com.solrevex.extension.saas_migration.migrationgui.Wizard;
import com.solrevex.extension.saas_migration.migrationgui.tools.Colors;
import com.solrevex.extension.saas_migration.migrationgui.tools.CommonComponents;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ProgressListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Card that shows progress during the migration.
 */
public class MigrationProgressCard extends AbstractCard implements ProgressListener {

	private JProgressBar bar;
	private JButton completed;
	private JButton cancel;
	private JLabel messageLabel;

	private boolean hasError = false;

	/**
	 * Creates a new card
	 *
	 * @param wizard the container
	 */
	public MigrationProgressCard(Wizard wizard) {
		super(wizard);
	}

	@Override
	void initButtonPanel(JPanel buttonPanel) {
		completed = CommonComponents.createStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.complete.label"));
		completed.addActionListener(e -> getWizard().showNextCard(this));
		completed.setVisible(false);
		buttonPanel.add(completed);
		cancel = CommonComponents.createStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.cancel.label"));
		cancel.addActionListener(e -> {
			// Clears the message and error flag before the migration restarts.
			cleanup();
			getWizard().restartMigration();
		});
		buttonPanel.add(cancel);
	}

	@Override
	void initContentPanel(final JPanel card) {
		card.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Zero insets let the bar fill its cell without border padding.
		bar = new JProgressBar() {
			@Override
			public Insets getInsets() {
				return new Insets(0, 0, 0, 0);
			}
		};
		bar.setBackground(Colors.ALTAIR_LIGHT_BLUE);
		bar.setForeground(Colors.ALTAIR_DARK_BLUE);
		// A fixed basic UI replaces the one from the installed look and feel.
		bar.setUI(new BasicProgressBarUI());
		bar.setStringPainted(true);
		c.insets.bottom = 20;
		card.add(bar, c);
		messageLabel = CommonComponents.createLabel("");
		card.add(messageLabel, c);
		c.gridx += 1;
	}

	/**
	 * This method sets the number of ticks needed to finish the process
	 *
	 * @param total loosely relative to the number of objects that need to be moved
	 */
	@Override
	public void setTotal(int total) {
		SwingTools.invokeLater(() -> {
			bar.setMaximum(total);
		});
	}

	/**
	 * This method sets the number of completed ticks
	 *
	 * @param completed less or equal to the number set by {@link ProgressListener#setTotal(int)}
	 */
	@Override
	public void setCompleted(int completed) {
		// A maximum of 6 marks a single-file migration. That run has 3 fixed steps before the
		// files and 5 in all, versus 5 and 8 otherwise. For example, a maximum of 18 means 10
		// files, and completed = 9 shows "4 / 10".
		boolean singleFileMigration = bar.getMaximum() == 6;
		int fixedStepsBefore = singleFileMigration ? 3 : 5;
		int fixedSteps = singleFileMigration ? 5 : 8;
		int totalFiles = bar.getMaximum() - fixedSteps;
		int currentFile = completed - fixedStepsBefore;
		// Clamped to 0..totalFiles, so fixed steps before or after the files never show an
		// out-of-range file number.
		currentFile = Math.max(currentFile, 0);
		currentFile = Math.min(currentFile, totalFiles);
		// A single space, not null, so the bar does not fall back to painting a percentage.
		String status = totalFiles <= 0 ? " " : (currentFile) + " / " + totalFiles;
		SwingTools.invokeLater(() -> {
			bar.setValue(completed);
			bar.setString(status);
		});
	}

	/**
	 * This method will finish the progress bar
	 */
	@Override
	public void complete() {
		SwingTools.invokeLater(() -> {
			// The completion button appears only if setError was called before this queued task
			// runs. Otherwise cancel stays visible.
			if (!hasError) {
				completed.setVisible(true);
				cancel.setVisible(false);
			}
			bar.setValue(bar.getMaximum());
		});
	}

	/**
	 * Reset changes and take cleanup steps, resets the progress bar when exiting the card
	 */
	@Override
	public void exitCard() {
		// The bar is emptied on exit so the next migration starts from zero.
		SwingTools.invokeLater(() -> {
			completed.setVisible(false);
			cancel.setVisible(true);
			bar.setValue(0);
			bar.setMaximum(0);
			bar.setString(" ");
		});
	}

	/**
	 * Sets an alternative progress message
	 *
	 * @param message an alternative message
	 */
	@Override
	public void setMessage(String message) {
		SwingTools.invokeLater(() -> messageLabel.setText("<html>" + message + "</html>"));
	}

	/**
	 * Marks an error, so the complete button is not shown on completion
	 */
	public void setError() {
		// Cleared again only by cleanup.
		this.hasError = true;
	}

	/**
	 * Clears the message and the error state
	 */
	public void cleanup() {
		SwingTools.invokeLater(() -> {
			messageLabel.setText(null);
			this.hasError = false;
		});
	}
}
