package com.solrevex.extension.saas_migration.migrationgui.cards;

import com.solrevex.extension.saas_migration.migrationgui.Wizard;
import com.solrevex.extension.saas_migration.migrationgui.tools.CommonComponents;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * An abstract base class for creating a card in a migration wizard. This class handles
 * the basic layout of the panel, including the SolreVex banner, button panel, and content panel.
 * Subclasses must implement methods to customize the content and button panels.
 *
 */
abstract class AbstractCard implements Card {

    /**
     * The root panel returned by getCard. The Wizard registers it under getName.
     */
    private final JPanel panel;
    private final Wizard wizard;

    public AbstractCard(Wizard wizard) {
        this.panel = new JPanel();
        this.wizard = wizard;
        this.panel.setLayout(new BorderLayout());
        // Layout: the banner goes at the top, the content in the center and the buttons at the
        // bottom. The empty border is 40 top, 40 left, 30 bottom and 40 right.
        panel.add(CommonComponents.createSolreVexBanner(), BorderLayout.NORTH);
        panel.setBorder(BorderFactory.createEmptyBorder(40, 40, 30, 40));

        JPanel contentPanel = new JPanel();
        contentPanel.setBackground(Color.WHITE);
        // Called from the super constructor, so subclass fields are not yet assigned here.
        // Overrides must not rely on them. getWizard already works.
        initContentPanel(contentPanel);
        this.panel.add(contentPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(Color.WHITE);
        // Same constraint as initContentPanel: this runs before the subclass constructor body.
        initButtonPanel(buttonPanel);
        this.panel.add(buttonPanel, BorderLayout.SOUTH);

        panel.setBackground(Color.WHITE);
    }

    /**
     * Initializes the content panel. This method should be implemented by subclasses
     * to add the main UI components of the card to the content panel.
     *
     * @param contentPanel The panel where the content should be added.
     */
    abstract void initContentPanel(JPanel contentPanel);

    /**
     * Initializes the button panel. This method should be implemented by subclasses
     * to add buttons or other UI components to the button panel.
     *
     * @param buttonPanel The panel where buttons should be added.
     */
    abstract void initButtonPanel(JPanel buttonPanel);

    /**
     * Returns the JPanel that represents this card.
     *
     * @return The panel representing this card.
     */
    @Override
    public JPanel getCard() {
        return this.panel;
    }

    public Wizard getWizard() {
        return wizard;
    }

}
