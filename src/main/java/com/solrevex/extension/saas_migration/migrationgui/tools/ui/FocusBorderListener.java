package com.solrevex.extension.saas_migration.migrationgui.tools.ui;

import com.solrevex.extension.saas_migration.migrationgui.tools.Colors;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * {@link FocusListener} to cover focus for components.
 * The listener changes borders based on the passed in {@link Supplier} methods. They are called on
 * focus gained and focus lost events.
 */
public class FocusBorderListener implements FocusListener {
	public static final Border FOCUS_BORDER = BorderFactory.createLineBorder(Colors.RM_FOCUS_BORDER_GRAY);
	public static final Border BORDER = BorderFactory.createLineBorder(Colors.RM_BORDER_GRAY);
	/**
	 * The suppliers are called on every focus event, so the border is chosen at event time.
	 */
	private final Supplier<Border> defaultBorder;
	private final Supplier<Border> focusBorder;

	/**
	 * Default constructor which uses gray borders in focused and normal state
	 */
	public FocusBorderListener() {
		this(() -> BORDER, () -> FOCUS_BORDER);
	}

	/**
	 * Creates a new FocusBorderListener with the given border Suppliers.
	 *
	 * @param defaultBorder the supplier for the default border when the component is not focused
	 * @param focusBorder   the supplier for the border when the component is focused
	 */
	public FocusBorderListener(final Supplier<Border> defaultBorder, final Supplier<Border> focusBorder) {
		// A null supplier becomes one that returns null. The border is then removed instead of an
		// exception being thrown.
		this.defaultBorder = defaultBorder == null ? () -> null : defaultBorder;
		this.focusBorder = focusBorder == null ? () -> null : focusBorder;
	}

	@Override
	public void focusGained(final FocusEvent e) {
		// Other components are ignored, since only JComponent has setBorder.
		if (e.getComponent() instanceof JComponent) {
			((JComponent) e.getComponent()).setBorder(focusBorder.get());
		}
	}

	@Override
	public void focusLost(final FocusEvent e) {
		if (e.getComponent() instanceof JComponent) {
			((JComponent) e.getComponent()).setBorder(defaultBorder.get());
		}
	}
}
