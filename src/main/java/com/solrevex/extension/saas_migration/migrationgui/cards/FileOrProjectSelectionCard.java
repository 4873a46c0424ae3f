/*
 * Wizard card asking whether to migrate a single file or a whole project, which can skip itself on
 * entry depending on the type of the wizard's initial entry. Both the skip and the buttons call
 * Wizard.showCard with the target's simple class name, which matches the default Card.getName. The
 * wizard ignores such a request unless this card is the current one.
 */
package com.solrevex.extension.saas_migration.migrationgui.cards;

import com.solrevex.extension.saas_migration.migrationgui.Wizard;
import com.solrevex.extension.saas_migration.migrationgui.tools.CommonComponents;
import com.solrevex.extension.saas_migration.migrationgui.tools.Fonts;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.Repository;
import com.solrevex.tools.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Card used for the page where the user selects either a migration for a single file
 * or a project. Dynamically shows this card to the user, if required, when entering this
 * card.
 *
 */
public class FileOrProjectSelectionCard extends AbstractCard {

    public FileOrProjectSelectionCard(Wizard wizard) {
        super(wizard);
    }

    @Override
    public void enterCard() {
        // A Repository entry jumps to project selection and a Folder keeps this card for the user
        // to choose; any other entry, including null, goes to single-file migration.
        Entry initialEntry = this.getWizard().getInitialEntry();
        if (initialEntry instanceof Repository) {
            // This passes the wizard's current-card check because enterCard runs only after the
            // wizard has made this card current; the nested switch then calls exitCard here and
            // enterCard on the target.
            this.getWizard().showCard(this,
                    ProjectSelectionCard.class.getSimpleName());
        } else if (initialEntry instanceof Folder) {
            // Do nothing
        } else {
            this.getWizard().showCard(this,
                    SingleFileMigrationCard.class.getSimpleName());
        }
    }

    @Override
    void initContentPanel(JPanel content) {
        // Default GridBagConstraints put the bold heading in a single cell, centred in the content
        // area.
        content.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        JLabel mainLabel = CommonComponents
                .createBigLabel(I18N.getGUILabel("saas_migration.migration_dialog.project_or_file.label"));
        Fonts.setBoldFont(mainLabel);
        content.add(mainLabel, constraints);
    }

    @Override
    void initButtonPanel(JPanel buttonPanel) {
        JButton projectButton = CommonComponents
                .createStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.select_project.label"));
        JButton fileButton = CommonComponents
                .createStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.select_file.label"));
        // Clicks use the same name-based navigation, so they take effect only while this card is
        // current.
        projectButton.addActionListener(e -> getWizard().showCard(this, ProjectSelectionCard.class.getSimpleName()));
        fileButton.addActionListener(e -> getWizard().showCard(this, SingleFileMigrationCard.class.getSimpleName()));
        buttonPanel.add(projectButton);
        buttonPanel.add(fileButton);
    }
}
