package com.solrevex.extension.saas_migration.migrationgui;

import com.solrevex.extension.saas_migration.migration.CloudMigrationUtil;
import com.solrevex.extension.saas_migration.migration.client.response.ProjectInfoResponse;
import com.solrevex.extension.saas_migration.migration.dto.MigrationResult;
import com.solrevex.extension.saas_migration.migration.exception.FurtherActionRequiredException;
import com.solrevex.extension.saas_migration.migration.utils.ConfigReader;
import com.solrevex.extension.saas_migration.migrationgui.cards.Card;
import com.solrevex.extension.saas_migration.migrationgui.cards.FileOrProjectSelectionCard;
import com.solrevex.extension.saas_migration.migrationgui.cards.LoginCard;
import com.solrevex.extension.saas_migration.migrationgui.cards.MigrationProgressCard;
import com.solrevex.extension.saas_migration.migrationgui.cards.MigrationResultCard;
import com.solrevex.extension.saas_migration.migrationgui.cards.ProjectSelectionCard;
import com.solrevex.extension.saas_migration.migrationgui.cards.SingleFileMigrationCard;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Repository;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Creates a new wizard popup for migrations to SaaS
 * The Wizard class controls switching between the different cards in the wizard
 * and handles the migration start and restart. It also tracks the current step,
 * the tokens obtained from the user login, and the current migration to ensure
 * data is correctly shared across different steps.
 *
 */
public class Wizard extends JDialog {

	/**
	 * The order of the cards list is the wizard's order. showNextCard moves to index + 1, and
	 * currentCardIndex 0 is the login card.
	 */
	private final CardLayout cardLayout = new CardLayout();
	private final JPanel cardsPanel = new JPanel(cardLayout);
	private final List<Card> cards = new ArrayList<>();
	private int currentCardIndex = 0;

	/**
	 * Stays null until the login card sets it. restartMigration uses that null to decide whether
	 * to return to login.
	 */
	private Supplier<String> tokenSupplier;

	private LoginCard loginCard;
	private FileOrProjectSelectionCard fileOrProjectSelectionCard;
	private MigrationProgressCard progressCard;
	private MigrationResultCard migrationResultCard;
	private CloudMigrationUtil currentMigration;
	private final Entry initialEntry;

	public Wizard(Entry initialEntry) {
		super(ApplicationFrame.getApplicationFrame(), getDialogTitle(), ModalityType.APPLICATION_MODAL);
		this.initialEntry = initialEntry;
		initUI();
	}

	/**
	 * Displays the next card in the wizard based on the provided card name.
	 *
	 * @param callerCard the {@link Card} calling this method
	 * @param nextCardName the name of the card to show next
	 */
	public void showCard(Card callerCard, String nextCardName) {
		// Ensure the action can only happen if the user is on the correct page
		if (callerCard == cards.get(currentCardIndex)) {
			// When the name is made up of the class name, this is useful
			Optional<Card> nextCard = cards.stream().filter(card -> card.getName().equals(nextCardName)).findFirst();
			// Cards are matched by getName, and the first match wins. An unknown name leaves the
			// wizard on the current card.
			nextCard.ifPresent(card -> showCard(cards.indexOf(nextCard.get())));
		}
	}

	public void showNextCard(Card callerCard) {
		// Ensure the action can only happen if the user is on the correct page
		if (callerCard == cards.get(currentCardIndex)) {
			// Past the last card the index is out of range, and showCard(int) ignores it.
			showCard(currentCardIndex + 1);
		}
	}

	/**
	 * This overload does no caller check. The index is updated before enterCard, so a card whose
	 * enterCard redirects with showCard(this, ...) passes the caller check in the nested call.
	 * Because synchronized is reentrant, that nested call on the same thread does not block.
	 */
	private synchronized void showCard(final int nextIndex) {
		// Negative indexes and indexes past the last card are ignored silently, with no exit or
		// enter.
		if (nextIndex < 0 || nextIndex > cards.size() - 1) {
			return;
		}
		Card currentCard = this.cards.get(currentCardIndex);
		Card nextCard = this.cards.get(nextIndex);
		currentCard.exitCard();
		currentCardIndex = nextIndex;
		cardLayout.show(cardsPanel, nextCard.getName());
		nextCard.enterCard();
	}

	/**
	 * Sets the token supplier, which provides the authentication token
	 * resulting from the user logging in.
	 *
	 * @param tokenSupplier a function that supplies the access token
	 */
	public void setToken(Supplier<String> tokenSupplier) {
		this.tokenSupplier = tokenSupplier;
	}

	/**
	 * Initializes the user interface components and adds them to the dialog.
	 * This method sets up the layout, size, and visual properties of the dialog.
	 */
	private void initUI() {
		setBackground(Color.WHITE);
		setSize(670, 480);
		setMinimumSize(new Dimension(670, 480));
		setLocationRelativeTo(ApplicationFrame.getApplicationFrame());
		add(cardsPanel);

		// Initialize the cards
		this.loginCard = new LoginCard(this);
		this.cards.add(this.loginCard);

		this.fileOrProjectSelectionCard = new FileOrProjectSelectionCard(this);
		this.cards.add(this.fileOrProjectSelectionCard);
		this.cards.add(new ProjectSelectionCard(this));
		this.cards.add(new SingleFileMigrationCard(this));
		this.progressCard = new MigrationProgressCard(this);
		this.cards.add(this.progressCard);
		this.migrationResultCard = new MigrationResultCard(this);
		this.cards.add(migrationResultCard);

		// Add to the panel which contains all cards
		cards.forEach(it -> cardsPanel.add(it.getCard(), it.getName()));

		// The first card is entered directly, so no exitCard runs before it.
		cards.get(currentCardIndex).enterCard();
	}

	private static String getDialogTitle() {
		String title = I18N.getGUILabel("saas_migration.migration_dialog.title");
		URL url;
		try {
			// If the configured URL is malformed, the title is shown without the host suffix.
			url = new URL(ConfigReader.INSTANCE.readOnce().getConnectionCatalogBackendUrl());
			title += " - " + url.getHost();
		} catch (MalformedURLException e) {
		}
		return title;
	}

	/**
	 * Starts the migration process by initializing a new {@link CloudMigrationUtil} instance
	 * and executing the migration in a separate thread. Updates the UI to reflect the
	 * migration result or any encountered errors.
	 *
	 * @param repository      the repository to migrate
	 * @param text            the text passed on to the migration
	 * @param descriptionText the description passed on to the migration
	 */
	public synchronized void startMigration(Repository repository, String text, String descriptionText) {
		// The previous run is detached before it is aborted, so its late progress never reaches
		// the shared progress card.
		if (this.currentMigration != null) {
			this.currentMigration.removeProgressListener(this.progressCard);
			this.currentMigration.abort();
		}
		try {
			this.currentMigration = new CloudMigrationUtil(tokenSupplier);
			this.currentMigration.addProgressListener(this.progressCard);
			final CloudMigrationUtil migration = this.currentMigration;
			new Thread(() -> {
				try {
					// The result is passed to the result card on the EDT through setResult. An
					// interrupt counts as a deliberate abort and is only logged.
					setResult(migration.runMigration(repository, text, descriptionText));
				} catch (InterruptedException e) {
					LogService.getRoot().log(Level.INFO, "Aborted successfully");
				} catch (Throwable e) {
					this.progressCard.setError();
					this.progressCard
							.setMessage(I18N.getGUILabel("saas_migration.migration_dialog.migration_failed.label", e.getMessage()));
					this.progressCard.complete();
				}
			}).start();
		} catch (IOException e) {
			// The progress card is shown even when the migration cannot be created, so the user
			// sees the error text.
			this.progressCard.setError();
			this.progressCard.setMessage(e.getMessage());
			this.progressCard.complete();
		}
	}

	private void setResult(MigrationResult migrationResult) {
		// Result card updates run on the EDT because runMigration finishes on a worker thread.
		SwingUtilities.invokeLater(() -> this.migrationResultCard.setMigrationResult(migrationResult));
	}

	/**
	 * Restarts the migration process by resetting the current state of the migration.
	 * It removes any existing progress listeners, aborts the ongoing migration, and clears
	 * the progress card. Finally, it navigates to the appropriate card based on the presence
	 * of a token supplier. Runs the required steps on the EDT
	 */
	public synchronized void restartMigration() {
		if (this.currentMigration != null) {
			this.currentMigration.removeProgressListener(this.progressCard);
			this.currentMigration.abort();
			this.progressCard.cleanup();
		}
		// Returns to login only if no token has been supplied yet. Otherwise it returns to the
		// file-or-project choice.
		SwingUtilities.invokeLater(() -> showCard(tokenSupplier == null ? cards.indexOf(loginCard) :
				cards.indexOf(fileOrProjectSelectionCard)));
	}

	/**
	 * Created lazily. If CloudMigrationUtil fails with an IOException, the warning is logged and
	 * null is returned.
	 */
	public CloudMigrationUtil getCurrentMigration() {
		if (this.currentMigration == null) {
			try {
				this.currentMigration = new CloudMigrationUtil(tokenSupplier);
			} catch (IOException e) {
				LogService.getRoot().log(Level.WARNING, "Cloud migration util creation failed.", e);
			}
		}
		return currentMigration;
	}

	public void startMigration(DataEntry selectedEntry, ProjectInfoResponse project) {
		if (this.currentMigration != null) {
			this.currentMigration.removeProgressListener(this.progressCard);
			this.currentMigration.abort();
		}
		try {
			this.currentMigration = new CloudMigrationUtil(tokenSupplier);
			this.currentMigration.addProgressListener(this.progressCard);
			final CloudMigrationUtil migration = this.currentMigration;
			new Thread(() -> {
				try {
					setResult(migration.runSingleFileMigration(selectedEntry, project));
				} catch (InterruptedException e) {
					LogService.getRoot().log(Level.INFO, "Aborted successfully");
				} catch (FurtherActionRequiredException actionRequiredException) {
					// The confirm dialog must run on the EDT, so it is posted there from the
					// worker thread.
					SwingUtilities.invokeLater(() -> {
						if (SwingTools.showConfirmDialog(this, actionRequiredException.getDialogKey(), JOptionPane.YES_NO_OPTION)
								== JOptionPane.YES_OPTION) {
							// After the user confirms, the follow-up action counts as a successful
							// "Connection" result, and the wizard moves one card past the current
							// one.
							actionRequiredException.runAction(migration);
							setResult(MigrationResult.builder()
									.successful("Connection").build());
							progressCard.complete();
							// This skips the caller check. It is meant to advance from the
							// progress card to the result card.
							showCard(currentCardIndex + 1);
						} else {
							// If the user declines, the progress card shows an aborted message
							// instead of a failure.
							this.progressCard.setError();
							this.progressCard
									.setMessage(I18N.getGUILabel("saas_migration.migration_dialog.migration_aborted.label"));
							this.progressCard.complete();
						}
					});
				} catch (Throwable e) {
					LogService.getRoot().log(Level.WARNING, "Migration failed.", e);
					this.progressCard.setError();
					this.progressCard
							.setMessage(I18N.getGUILabel("saas_migration.migration_dialog.migration_failed.label", e.getMessage()));
					this.progressCard.complete();
				}
			}).start();
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Migration failed.", e);
			this.progressCard.setError();
			this.progressCard.setMessage(e.getMessage());
			this.progressCard.complete();
		}
	}

	public Entry getInitialEntry() {
		return this.initialEntry;
	}
}
