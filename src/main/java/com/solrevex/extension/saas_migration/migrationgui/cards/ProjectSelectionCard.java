/*
 * Lets the user pick a local repository and edit the cloud project name and description before the
 * migration starts. The form is built on the event thread. enterCard fetches, on a background
 * thread, the display names of existing projects the caller owns or can write, and completes a
 * shared future with them. Each edit of the name field starts a SwingWorker that waits on that
 * future and marks the field red, with a tooltip, when the name is already taken. The start button
 * passes the repository, trimmed name and description to the wizard, then shows the progress card.
 */
package com.solrevex.extension.saas_migration.migrationgui.cards;

import com.solrevex.extension.saas_migration.migration.client.response.ProjectInfoListResponse;
import com.solrevex.extension.saas_migration.migration.client.response.ProjectInfoResponse;
import com.solrevex.extension.saas_migration.migration.utils.RepositoryUtil;
import com.solrevex.extension.saas_migration.migrationgui.Wizard;
import com.solrevex.extension.saas_migration.migrationgui.cards.renderer.RepositoryListCellRenderer;
import com.solrevex.extension.saas_migration.migrationgui.tools.CommonComponents;
import com.solrevex.extension.saas_migration.migrationgui.tools.ui.FocusBorderListener;
import com.solrevex.repository.Repository;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The project selection panel of the migration wizard
 */
public class ProjectSelectionCard extends AbstractCard {

	/**
	 * Tracks the combo selection; the item listener uses the previous value to find the old name
	 * to replace.
	 */
	private Repository selectedRepository;
	private JTextField repositoryNameField;
	private JTextArea description;
	private JComboBox<Repository> repositoryComboBox;
	/**
	 * A CompletableFuture completes only once, so a later fetch from enterCard cannot replace the
	 * first list.
	 */
	private final CompletableFuture<List<String>> projectInfoResponse = new CompletableFuture<>();

	/**
	 * @param wizard the wizard this card is a part of
	 */
	public ProjectSelectionCard(Wizard wizard) {
		super(wizard);
	}

	@Override
	void initContentPanel(JPanel content) {
		// The fields set inside this task stay null until it runs, and they stay null when no
		// repository exists.
		SwingUtilities.invokeLater(() -> {
			List<Repository> repositories = RepositoryUtil.getRepositories();
			content.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets.bottom = 4;
			content.add(CommonComponents.createLabel(I18N.getGUILabel("saas_migration.migration_dialog.select_project.label")), c);
			// With no repositories, only a message is shown; selectedRepository stays null, so the
			// start button does nothing.
			if (repositories.isEmpty()) {
				content.add(CommonComponents.createLabel(I18N.getGUILabel("saas_migration.migration_dialog.no_repositories.label")), c);
				return;
			}
			// The first repository is preselected to match the combo box's default selection.
			selectedRepository = repositories.get(0);
			repositoryComboBox = CommonComponents.createStyledComboBox();
			repositoryComboBox.setModel(new DefaultComboBoxModel<>(repositories.toArray(new Repository[0])));
			repositoryComboBox.setRenderer(new RepositoryListCellRenderer());
			description = CommonComponents.createStyledTextArea();

			repositoryNameField = new JTextField();
			// The borders are held in references and read through suppliers, so the error colours
			// survive focus changes of the field.
			AtomicReference<Border> focusBorder = new AtomicReference<>(FocusBorderListener.FOCUS_BORDER);
			AtomicReference<Border> defaultBorder = new AtomicReference<>(FocusBorderListener.BORDER);
			repositoryNameField.addFocusListener(new FocusBorderListener(defaultBorder::get, focusBorder::get));
			repositoryNameField.setMinimumSize(new Dimension(200, 21));
			Border errorBorder = BorderFactory.createLineBorder(Color.RED);
			// The field is red when focused and pink when not focused while the name is taken.
			Border errorNonFocusBorder = BorderFactory.createLineBorder(Color.PINK);
			repositoryNameField.setText(selectedRepository.getName());

			repositoryNameField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					changed();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					changed();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					changed();
				}

				// doInBackground blocks until the project list arrives; done runs on the event
				// thread. If the fetch failed, get throws and the catch leaves the border
				// unchanged.
				private void changed() {
					new SwingWorker<List<String>, Void>() {
						@Override
						protected List<String> doInBackground() throws Exception {
							return projectInfoResponse.get();
						}

						@Override
						protected void done() {
							try {
								List<String> projectInfo = get();
								// The field's current text, read when the worker finishes, is
								// matched exactly and case-sensitively through List.contains.
								if (projectInfo.contains(repositoryNameField.getText())) {
									focusBorder.set(errorBorder);
									defaultBorder.set(errorNonFocusBorder);
									repositoryNameField.setBorder(errorBorder);
									repositoryNameField.setToolTipText(I18N.getGUILabel("saas_migration.migration_dialog.project_already_exists.tip"));
								} else {
									focusBorder.set(FocusBorderListener.FOCUS_BORDER);
									defaultBorder.set(FocusBorderListener.BORDER);
									repositoryNameField.setBorder(FocusBorderListener.FOCUS_BORDER);
									repositoryNameField.setToolTipText("");
								}
							} catch (Throwable e) {
								// ignore
							}
						}
					}.execute();
				}
			});
			description.setText(getDefaultDescription(selectedRepository.getName()));

			// Replaces each occurrence of the previous repository name in the name and
			// description; a blank field gets the default instead. For example, "Sales copy"
			// becomes "HR copy" when switching from Sales to HR. The listener also fires on
			// deselection, but that second pass only replaces the new name with itself.
			repositoryComboBox.addItemListener(e -> {
				String oldName = Objects.toString(repositoryNameField.getText(), "");
				Repository repository = (Repository) repositoryComboBox.getSelectedItem();
				if (repository != null) {
					if (oldName.isBlank()) {
						repositoryNameField.setText(repository.getName());
					} else {
						repositoryNameField.setText(oldName.replace(selectedRepository.getName(), repository.getName()));
					}
					String oldDescription = Objects.toString(description.getText(), "");
					if (oldDescription.isBlank()) {
						description.setText(getDefaultDescription(repository.getName()));
					} else {
						description.setText(description.getText().replace(selectedRepository.getName(), repository.getName()));
					}
				}
				// Updated after the text replacements so the next switch replaces this name.
				selectedRepository = repository;
			});
			c.insets.bottom = 20;
			content.add(repositoryComboBox, c);

			c.insets.bottom = 4;
			content.add(CommonComponents.createLabel(I18N.getGUILabel("saas_migration.migration_dialog.cloud_project_name.label")), c);

			c.insets.bottom = 20;
			content.add(repositoryNameField, c);

			c.insets.bottom = 4;
			content.add(CommonComponents.createLabel(I18N.getGUILabel("saas_migration.migration_dialog.cloud_project_description.label")), c);

			// The description area takes the remaining rows and the spare vertical space.
			c.gridheight = GridBagConstraints.REMAINDER;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.insets.bottom = 20;
			content.add(description, c);
		});
	}


	private String getDefaultDescription(String repositoryName) {
		return I18N.getGUILabel("saas_migration.migration_dialog.migrated_from.label", repositoryName);
	}

	@Override
	void initButtonPanel(JPanel buttonPanel) {
		JButton backButton = CommonComponents.createSecondaryStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.back.label"));
		// The back button is only added when the wizard was not opened on a repository.
		backButton.addActionListener(e -> getWizard().showCard(this, FileOrProjectSelectionCard.class.getSimpleName()));
		JButton button = CommonComponents.createStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.start_migration.label"));
		button.addActionListener(e -> {
			if (selectedRepository == null) {
				return;
			}
			String repositoryName = repositoryNameField.getText();
			String descriptionText = description.getText();

			// A blank name falls back to the repository name and a blank description to the
			// default text. Only the name is trimmed.
			repositoryName = repositoryName.isBlank() ? selectedRepository.getName() : repositoryName;
			descriptionText = descriptionText.isBlank() ? getDefaultDescription(selectedRepository.getName()) : descriptionText;

			if (selectedRepository == null || repositoryName == null || repositoryName.isBlank()) {
				return;
			}
			// The migration is started before the progress card is shown.
			getWizard().startMigration(selectedRepository, repositoryName.trim(), descriptionText);
			getWizard().showCard(this, MigrationProgressCard.class.getSimpleName());
		});
		if (!(getWizard().getInitialEntry() instanceof Repository)) {
			buttonPanel.add(backButton);
		}
		buttonPanel.add(button);
	}

	@Override
	public void enterCard() {
		// When the wizard was opened on a repository, that repository is selected and its default
		// description is set.
		if (getWizard().getInitialEntry() instanceof Repository) {
			selectedRepository = (Repository) getWizard().getInitialEntry();
			repositoryComboBox.setSelectedItem(selectedRepository);
			description.setText(getDefaultDescription(selectedRepository.getName()));
		}
		if (repositoryNameField != null) {
			// Resetting the name on each entry fires the document listener, so the duplicate check
			// runs again.
			repositoryNameField.setText(selectedRepository.getName());
		}
		// A new single-thread executor is created per entry; shutdown lets it finish the task and
		// then end its thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(() -> {
			try {
				final ProjectInfoListResponse projectInfoResponses = getWizard().getCurrentMigration().getProjectCatalogClient().listProjects();
				// Only projects where the caller's permission is OWNER or WRITE count as taken
				// names.
				List<String> list = projectInfoResponses.getContent().stream().filter(p -> p.getCallerPermission().equals("OWNER") || p.getCallerPermission().equals("WRITE")).map(ProjectInfoResponse::getDisplayName).collect(Collectors.toList());
				this.projectInfoResponse.complete(list);
			} catch (Exception e) {
				// On failure, waiting workers get an exception and leave the field unmarked.
				this.projectInfoResponse.completeExceptionally(e);
			}
			return null;

		});
		executor.shutdown();
		super.enterCard();
	}
}
