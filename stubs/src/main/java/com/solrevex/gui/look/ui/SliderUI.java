// Stand-in for the SolreVex Studio core: the look of a slider; here Swing's basic one.
package com.solrevex.gui.look.ui;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class SliderUI extends BasicSliderUI {

	public SliderUI(JSlider slider) {
		super(slider);
	}
}
