// Stand-in for the SolreVex Studio core: a renderer whose report is not a picture of its component.
package com.solrevex.gui.renderer;

import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

public abstract class NonGraphicalRenderer extends AbstractRenderer {

	public abstract Reportable createReportable(Object renderable, IOContainer ioContainer);

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return createReportable(renderable, ioContainer);
	}
}
