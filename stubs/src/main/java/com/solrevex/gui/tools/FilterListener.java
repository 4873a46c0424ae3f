// Stand-in for the SolreVex Studio core: told the text of a filter field whenever it changes.
package com.solrevex.gui.tools;

@FunctionalInterface
public interface FilterListener {

	void valueChanged(String value);
}
