package com.solrevex.extension.saas_migration.migrationgui.cards;

import javax.swing.JPanel;

public interface Card {
	/**
	 * @return the JPanel of the current card
	 */
	JPanel getCard();

	/**
	 *
	 * @return the name of the card, it defaults to the class name
	 */
	default String getName(){
		// The Wizard looks cards up by this name, so every card class needs a distinct simple
		// name.
		return this.getClass().getSimpleName();
	}

	default void enterCard() {}

	default void exitCard() {}
}
