package com.solrevex.extension.processdefined.dictionary.connection.gui;

import com.solrevex.connection.gui.DefaultConnectionGUIProvider;

/**
 * The edit GUI of dictionary connections: the plain connection GUI, which shows and edits the stored pairs.
 */
public class DictionaryGUIProvider extends DefaultConnectionGUIProvider {
}
