// Stand-in for the SolreVex Studio core: a picture for a report, drawn onto the graphics a report stream gives.
package com.solrevex.report;

import java.awt.Graphics;

public interface Renderable extends Reportable {

	void prepareRendering();

	void finishRendering();

	/** The width it is drawn at, given the width the report asks for. */
	int getRenderWidth(int preferredWidth);

	int getRenderHeight(int preferredHeight);

	void render(Graphics graphics, int width, int height);
}
