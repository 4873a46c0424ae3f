// Stand-in for the SolreVex Studio core: a view that can be printed or exported as a picture.
package com.solrevex.gui.actions.export;

import java.awt.Component;

public interface PrintableComponent {

	Component getExportComponent();

	String getExportName();
}
