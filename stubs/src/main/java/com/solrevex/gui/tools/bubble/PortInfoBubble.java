// Stand-in for the SolreVex Studio core: a bubble about an operator port (here centred on its owner window); its title and text come from the GUI bundle (gui.bubble.KEY.title, .body).
package com.solrevex.gui.tools.bubble;

import java.awt.Window;

import javax.swing.JComponent;

import com.solrevex.operator.ports.Port;
import com.solrevex.tools.I18N;

public class PortInfoBubble extends BubbleWindow {

	private static final long serialVersionUID = 1L;

	private PortInfoBubble(PortBubbleBuilder builder) {
		super(builder.owner, builder.style, I18N.getGUIMessage("gui.bubble." + builder.i18nKey + ".title", builder.arguments),
				I18N.getGUIMessage("gui.bubble." + builder.i18nKey + ".body", builder.arguments),
				builder.additionalComponents);
	}

	public static class PortBubbleBuilder {

		private final Window owner;
		private final String i18nKey;
		private final Object[] arguments;
		private BubbleStyle style = BubbleStyle.WARNING;
		private JComponent[] additionalComponents;

		public PortBubbleBuilder(Window owner, Port port, String i18nKey, Object... arguments) {
			this.owner = owner;
			this.i18nKey = i18nKey;
			this.arguments = arguments;
		}

		public PortBubbleBuilder setStyle(BubbleStyle style) {
			this.style = style;
			return this;
		}

		public PortBubbleBuilder setAdditionalComponents(JComponent[] additionalComponents) {
			this.additionalComponents = additionalComponents;
			return this;
		}

		/** Whether the port is scrolled into view; there is no process view to scroll here. */
		public PortBubbleBuilder setEnsureVisible(boolean ensureVisible) {
			return this;
		}

		/** The side on which the bubble is shown; here it is centred on its owner. */
		public PortBubbleBuilder setAlignment(AlignedSide side) {
			return this;
		}

		public PortInfoBubble build() {
			return new PortInfoBubble(this);
		}
	}
}
