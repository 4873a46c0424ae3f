// Stand-in for the SolreVex Studio core: a view holding printable views.
package com.solrevex.gui.actions.export;

import java.awt.Component;
import java.util.List;

public interface PrintableComponentContainer {

	Component getResultViewComponent();

	List<PrintableComponent> getPrintableComponents();
}
