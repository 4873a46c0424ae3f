// Stand-in for the SolreVex Studio core: a combo box renderer that shows each item through a function, and a default text for null.
package com.solrevex.gui.tools;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public final class AdvancedCBRenderer<T> extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	private final transient Function<T, String> text;
	private final String nullDefault;

	private AdvancedCBRenderer(Function<T, String> text, String nullDefault) {
		this.text = text;
		this.nullDefault = nullDefault;
	}

	public static <T> Builder<T> builder(Function<T, String> text) {
		return new Builder<>(text);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		String shown = value == null ? nullDefault : text.apply((T) value);
		return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
	}

	public static final class Builder<T> {

		private final Function<T, String> text;
		private String nullDefault = "";

		private Builder(Function<T, String> text) {
			this.text = text;
		}

		public Builder<T> withNullDefault(String nullDefault) {
			this.nullDefault = nullDefault;
			return this;
		}

		public AdvancedCBRenderer<T> build() {
			return new AdvancedCBRenderer<>(text, nullDefault);
		}
	}
}
