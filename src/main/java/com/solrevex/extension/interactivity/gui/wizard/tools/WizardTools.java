package com.solrevex.extension.interactivity.gui.wizard.tools;

import com.altair.ks_engine.models.KSTreeModelSettingsQuerySectionBuilder;
import com.solrevex.adaption.belt.IODataTable;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.components.StoppingCriteriaPanel;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.internal.db.DBRepository;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.text.NumberFormatter;

/**
 * Tools for all Wizards.
 *
 */
public enum WizardTools {

	/**
	 * An enum with no constants cannot be instantiated, so this type only holds static members.
	 */
	;

	public static final int FIELD_HEIGHT = 32;

	public static final Color NEGATIVE_COLOR = new Color(215, 35, 15);
	public static final Color POSITIVE_COLOR = new Color(0, 178, 86);
	/**
	 * RED_COLOR and GREEN_COLOR are the same instances as NEGATIVE_COLOR and POSITIVE_COLOR.
	 */
	public static final Color RED_COLOR = NEGATIVE_COLOR;
	public static final Color YELLOW_COLOR = new Color(255, 194, 30);
	public static final Color GREEN_COLOR = POSITIVE_COLOR;
	public static final Color NORMAL_COLOR = Colors.SOLREVEX_X_TEAL;
	public static final Color NORMAL_DIMMED_COLOR = Colors.SOLREVEX_X_TEAL_DARK;
	/**
	 * Same RGB as NEGATIVE_COLOR but a separate object. Compare it with equals, not ==.
	 */
	public static final Color WARNING_COLOR = new Color(215, 35, 15);
	public static final Color HIGHLIGHT_COLOR = Colors.SOLREVEX_X_TEAL_DARK;
	public static final Color HIGHLIGHT_LIGHT_COLOR = new Color(255, 225, 204);
	public static final Color NEUTRAL_COLOR = new Color(60, 60, 60);
	public static final Color NEUTRAL2_COLOR = new Color(140, 140, 140);
	public static final Color NEUTRAL3_COLOR = new Color(100, 100, 100);
	public static final Color NEUTRAL_LIGHT_COLOR = new Color(200, 200, 200);
	public static final Color NEUTRAL_LIGHTEST_COLOR = new Color(215, 215, 215);
	public static final Color NEUTRAL_LIGHTEST2_COLOR = new Color(230, 230, 230);
	public static final Color TABLE_HEADER_COLOR = new Color(74, 106, 149);
	public static final Color TABLE_HIGHLIGHT_COLOR = Colors.SOLREVEX_X_ORANGE_DARK;
	public static final Color TABLE_ALTERNATIVE1_COLOR = new Color(83, 117, 163);
	public static final Color TABLE_ALTERNATIVE3_COLOR = new Color(148, 107, 155);
	public static final Color HIGHLIGHTED_BACKGROUND_LIGHT_COLOR = new Color(245, 255, 235);


	/**
	 * Static fields initialize in textual order. These must stay below the Color constants,
	 * otherwise toHex receives null and class initialization fails.
	 */
	public static final String NEUTRAL_COLOR_HEX = toHex(NEUTRAL_COLOR);
	public static final String NEUTRAL2_COLOR_HEX = toHex(NEUTRAL2_COLOR);
	public static final String NEUTRAL3_COLOR_HEX = toHex(NEUTRAL3_COLOR);

	/** Rendering hints that are used when drawing to {@link java.awt.Graphics} objects */
	public static final RenderingHints HI_QUALITY_HINTS = new RenderingHints(null);
	static {
		HI_QUALITY_HINTS.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		HI_QUALITY_HINTS.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		HI_QUALITY_HINTS.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
	}

	/** Predicate that only accepts {@link Entry}s whose IOObject-Class is a data table and the DBRepository is not included */
	public static final Predicate<Entry> ONLY_DATA_TABLES = (e) -> {
		// A null entry fails every instanceof test and is rejected. The DBRepository check comes
		// first so nothing inside it can pass as a Folder.
		if (e instanceof DBRepository) {
			return false; // do not allow access to any db-repository
		} else if (e instanceof Folder && !((Folder) e).isSpecialConnectionsFolder()) {
			return true; // accept any folder that is not a database-connections folder. This case is checked before IOObjectEntry,
			// because an entry can be a Folder and an IOObjectEntry at the same time
		} else if (!(e instanceof IOObjectEntry)) {
			return false;
		} else {
			Class<?> clazz = ((IOObjectEntry) e).getObjectClass();
			// Entries that report no object class are rejected rather than throwing in
			// isAssignableFrom.
			if (clazz == null) {
				return false;
			}
			return IODataTable.class.isAssignableFrom(clazz);
		}
	};

	/**
	 * The width of 75 is a floor. The height matches FIELD_HEIGHT so that number rows line up.
	 */
	private static final Dimension MIN_SIZE_FIELDS = new Dimension(75, FIELD_HEIGHT);


	/**
	 * Based on {@link I18N#getErrorMessage(String, Object...)}.
	 * Assembles an i18n key for the given {@code stepKey} and {@code i18nKey} like
	 * {@code gui.error.interactive_wizard.step.[stepKey].[i18nKey].message} and returns the looked-up message.
	 * @param i18nKey
	 * 		the i18n-key without abbreviations
	 * @param stepKey
	 * 		the specific step key
	 * @param i18nArgs
	 * 		the formatting arguments of the message
	 * @return the generated message from I18N
	 */
	public static String createErrorMessage(String i18nKey, String stepKey, Object... i18nArgs) {
		// A null stepKey or i18nKey is formatted as the text "null" into the key. Example: step
		// "target", key "empty" gives gui.error.interactive_wizard.step.target.empty.message.
		return I18N.getErrorMessage(String.format("gui.error.interactive_wizard.step.%s.%s.message", stepKey, i18nKey), i18nArgs);
	}

	/**
	 * Based on {@link I18N#getGUILabel(String, Object...)}.
	 * Assembles an i18n key for the given {@code stepKey} and {@code i18nKey} like
	 * {@code interactive_wizard.step.[stepKey].[i18nKey]} and returns the looked-up label.
	 * @param i18nKey
	 * 		the i18n-key without abbreviations
	 * @param stepKey
	 * 		the specific step key
	 * @param i18nArgs
	 * 		the formatting arguments of the message
	 * @return the generated label from I18N
	 */
	public static String createGUILabelForStep(String i18nKey, String stepKey, Object... i18nArgs) {
		return I18N.getGUILabel(String.format("interactive_wizard.step.%s.%s", stepKey, i18nKey), i18nArgs);
	}

	/**
	 * Based on {@link I18N#getGUILabel(String, Object...)}.
	 * Assembles an i18n key like {@code interactive_wizard.[i18nKey]} and returns the looked-up label.
	 * @param i18nKey
	 * 		the i18n-key without abbreviations
	 * @param i18nArgs
	 * 		the formatting arguments of the message
	 * @return the generated label from I18N
	 */
	public static String createGUILabel(String i18nKey, Object... i18nArgs) {
		return I18N.getGUILabel(String.format("interactive_wizard.%s", i18nKey), i18nArgs);
	}

	/**
	 * Creates an GUI element to input integer values between provided minimum and maximum values.
	 *
	 * @param parentPanel the parent panel on which the GUI element will be added
	 * @param componentCollection a collection the created components are added to; can be null
	 * @param min minimum of the input range (nullable)
	 * @param max maximum of the input range (nullable)
	 * @param valueSupplier supplier of the initial value
	 * @param valueConsumer consumer to take action on value changes
	 * @param i18nBaseKey base-key for i18n
	 * @param suffix a suffix label which is added to the GUI element (can be null)
	 * @return the text field of the newly created GUI element
	 */
	public static JFormattedTextField createIntegerInput(JPanel parentPanel, Collection<JComponent> componentCollection, Integer min,
															  Integer max, Supplier<Integer> valueSupplier, Consumer<Integer> valueConsumer, String i18nBaseKey, String suffix) {
		// The cast is sound because createNumberField with isDouble false uses an Integer value
		// class. Passing a Double min or max here would fail the casts inside.
		return createNumberField(parentPanel, componentCollection, min, max, valueSupplier::get, newVal -> valueConsumer.accept((Integer) newVal), i18nBaseKey, suffix, false);
	}

	/**
	 * Creates an GUI element to input double values between provided minimum and maximum values.
	 *
	 * @param parentPanel the parent panel on which the GUI element will be added
	 * @param componentCollection a collection the created components are added to; can be null
	 * @param min minimum of the input range (nullable)
	 * @param max maximum of the input range (nullable)
	 * @param valueSupplier supplier of the initial value
	 * @param valueConsumer consumer to take action on value changes
	 * @param i18nBaseKey base-key for i18n
	 * @param suffix a suffix label which is added to the GUI element (can be null)
	 * @return the text field of the newly created GUI element
	 */
	public static JFormattedTextField createDoubleInput(JPanel parentPanel, Collection<JComponent> componentCollection, Double min,
														 Double max, Supplier<Double> valueSupplier, Consumer<Double> valueConsumer, String i18nBaseKey, String suffix) {
		return createNumberField(parentPanel, componentCollection, min, max, valueSupplier::get, newVal -> valueConsumer.accept((Double) newVal), i18nBaseKey, suffix, true);
	}

	/**
	 * Displays a modal dialog to let the user decide whether the tree should be grown again, without growing it.
	 * @param config
	 * 		the tree configuration
	 * @param parent
	 * 		the parent component
	 * @param settingsQueryBuilder
	 * 		the settings-text-builder, which is populated by the user's input
	 * @param hasChildren
	 * 		whether the selected node has children -> if false, the "keep_splits" checkbox is disabled
	 * @return whether the user has confirmed the operation
	 */
	public static boolean askUserForAutoGrow(DecisionTreeConfiguration config, JComponent parent, KSTreeModelSettingsQuerySectionBuilder settingsQueryBuilder, boolean hasChildren) {
		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		JPanel maxDepthPanel = new JPanel();
		// A stored depth of 1 is shown as 2; any other value is shown as stored. Example: 1 gives
		// 2, 5 gives 5.
		Supplier<Integer> growMaxDepthSupplier = () -> (config.getGrowAutomaticMaxDepth() != 1 ? config.getGrowAutomaticMaxDepth() : 2);
		// The consumer does nothing because the depth is read from the field only after the dialog
		// is confirmed. The minimum is 0 and there is no maximum.
		JFormattedTextField maxDepthField = createIntegerInput(maxDepthPanel, null, 0, null, growMaxDepthSupplier, newVal -> {}, "auto_grow.max_tree_depth",null);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(10, 10, 25, 5);
		mainPanel.add(maxDepthPanel, gbc);

		gbc.gridy += 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 10, 5, 5);
		StoppingCriteriaPanel growPanel = new StoppingCriteriaPanel(config.isStoppingCriteriaAsPercentage(),
				config.getGrowAutomaticStopSizePercentage(), config.getMinWeightPercentage(),
				config.getGrowAutomaticStopSizeNumber(), config.getMinWeightNumber());
		mainPanel.add(growPanel, gbc);

		JCheckBox keepSplits = new JCheckBox(createGUILabel("auto_grow.keep_splits.label"));
		keepSplits.setToolTipText(createGUILabel("auto_grow.keep_splits.tip"));
		keepSplits.setSelected(false);
		// Keeping splits is always off initially, and it cannot be turned on when the node has no
		// children.
		keepSplits.setEnabled(hasChildren);
		gbc.gridy += 1;
		gbc.insets = new Insets(25, 10, 5, 5);
		mainPanel.add(keepSplits, gbc);

		JDialog dialog = new JDialog(ApplicationFrame.getApplicationFrame());
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(mainPanel, BorderLayout.CENTER);

		//i18n: Auto Grow Dialog Title
		dialog.setTitle(createGUILabel("auto_grow.dialog.title"));
		// A holder is needed because the anonymous actions can only capture effectively final
		// locals.
		AtomicBoolean confirmed = new AtomicBoolean(false);
		//i18n: Auto Grow Dialog Ok
		JButton okButton = new JButton(new ResourceAction(false, "interactive_wizard.auto_grow.dialog.ok") {
			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				confirmed.set(true);
				dialog.dispose();
			}
		});
		//i18n: Auto Grow Dialog Cancel
		JButton cancelButton = new JButton(new ResourceAction(false, "interactive_wizard.auto_grow.dialog.cancel") {
			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				confirmed.set(false);
				dialog.dispose();
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(Box.createHorizontalGlue());
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Modality must be set before setVisible(true). The call then blocks until dispose, and
		// the code after it depends on the dialog being closed.
		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		//When the user presses ESCAPE, close the dialog.
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "CLOSE");
		dialog.getRootPane().getActionMap().put("CLOSE", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		SwingTools.setDialogIcon(dialog);
		dialog.setSize(400, 400);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);

		// On cancel, neither the builder nor config is modified.
		if (!confirmed.get()) {
			return false;
		}
		settingsQueryBuilder
				.setSettingsType(KSTreeModelSettingsQuerySectionBuilder.KSSettingsType.ALTER)
				.setGrowAutomaticMaxDepth((Integer) maxDepthField.getValue())
				.setGrowAutomaticStopSize(growPanel.isPercentage() ? growPanel.getNonTerminalPercentage() : growPanel.getNonTerminalNumber())
				.setMinWeight(growPanel.isPercentage() ? growPanel.getTerminalPercentage() : growPanel.getTerminalNumber())
				.setAsPercent(growPanel.isPercentage())
				.setKeepRootSplits(keepSplits.isSelected())
				.setKeepSubSplits(keepSplits.isSelected());
		config.setStoppingCriteriaAsPercentage(growPanel.isPercentage());
		config.setGrowAutomaticStopSizePercentage(growPanel.getNonTerminalPercentage());
		config.setGrowAutomaticStopSizeNumber(growPanel.getNonTerminalNumber());
		config.setMinWeightPercentage(growPanel.getTerminalPercentage());
		config.setMinWeightNumber(growPanel.getTerminalNumber());
		config.setGrowAutomaticMaxDepth((Integer) maxDepthField.getValue());
		return true;
	}

	/**
	 * Creates a check box (labelled from i18nBaseKey + ".label") for a boolean value in the parent panel.
	 *
	 * @param parentPanel the parent panel on which the check box will be added
	 * @param componentCollection a collection the created components are added to; can be null
	 * @param valueSupplier supplier of the initial value
	 * @param valueConsumer consumer to take action on value changes
	 * @param i18nBaseKey base-key for i18n
	 * @return the check box
	 */
	public static JCheckBox createBooleanInput(JPanel parentPanel, Collection<JComponent> componentCollection,
											   Supplier<Boolean> valueSupplier, Consumer<Boolean> valueConsumer, String i18nBaseKey) {
		JCheckBox checkBox = new JCheckBox(createGUILabel(i18nBaseKey + ".label"), valueSupplier.get());
		checkBox.setOpaque(false);
		checkBox.addItemListener(e -> valueConsumer.accept(checkBox.isSelected()));
		if (componentCollection != null) {
			componentCollection.add(checkBox);
		}
		parentPanel.add(checkBox);
		return checkBox;
	}

	/**
	 * Creates a label (from i18nBaseKey + ".label") and a combo box of the values, shown by the labeler, in the parent
	 * panel.
	 *
	 * @param parentPanel the parent panel on which the GUI element will be added
	 * @param componentCollection a collection the created components are added to; can be null
	 * @param valuesSupplier supplier of the values offered
	 * @param valueSupplier supplier of the initial value
	 * @param valueConsumer consumer to take action on value changes
	 * @param labeler the text shown for a value
	 * @param i18nBaseKey base-key for i18n
	 * @return the combo box
	 */
	public static <T> javax.swing.JComboBox<T> createSelectionInput(JPanel parentPanel, Collection<JComponent> componentCollection,
			Supplier<java.util.Vector<T>> valuesSupplier, Supplier<T> valueSupplier, Consumer<T> valueConsumer,
			java.util.function.Function<T, String> labeler, String i18nBaseKey) {
		JLabel label = new JLabel(createGUILabel(i18nBaseKey + ".label"));
		javax.swing.JComboBox<T> comboBox = new javax.swing.JComboBox<>(valuesSupplier.get());
		comboBox.setSelectedItem(valueSupplier.get());
		comboBox.setRenderer(new javax.swing.DefaultListCellRenderer() {

			@Override
			@SuppressWarnings("unchecked")
			public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, value == null ? "" : labeler.apply((T) value), index,
						isSelected, cellHasFocus);
			}
		});
		comboBox.addActionListener(e -> valueConsumer.accept(comboBox.getItemAt(comboBox.getSelectedIndex())));
		if (componentCollection != null) {
			componentCollection.add(label);
			componentCollection.add(comboBox);
		}
		parentPanel.add(label);
		parentPanel.add(comboBox);
		return comboBox;
	}

	private static JFormattedTextField createNumberField(JPanel parentPanel, Collection<JComponent> componentCollection, Number min, Number max,
														  Supplier<Number> valueSupplier, Consumer<Number> valueConsumer, String i18nBaseKey, String suffix, boolean isDouble) {
		// Replaces the parent's layout. Label, field and optional suffix are placed as columns 0,
		// 1 and 2 of row 0.
		parentPanel.setLayout(new GridBagLayout());
		parentPanel.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 5, 0, 5);
		JLabel numberLabel = new JLabel(createGUILabel(i18nBaseKey + ".label"));
		numberLabel.setFont(numberLabel.getFont().deriveFont(Font.BOLD));
		if (componentCollection != null) {
			componentCollection.add(numberLabel);
		}
		parentPanel.add(numberLabel, gbc);
		gbc.gridx++;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.insets = new Insets(0, 5, 0, 0);

		NumberFormatter formatter;
		if (isDouble) {
			// double case (for percentages)
			NumberFormat percentFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
			percentFormat.setMinimumFractionDigits(2);
			percentFormat.setMaximumFractionDigits(2);
			formatter = new NumberFormatter(percentFormat);
			formatter.setValueClass(Double.class);
			// Any text may be typed. It becomes the value only once it parses and lies within min
			// and max.
			formatter.setAllowsInvalid(true);
			if (min != null) {
				// The min and max casts require the caller's bounds to match isDouble, otherwise a
				// ClassCastException is thrown.
				formatter.setMinimum((Double) min);
			}
			if (max != null) {
				formatter.setMaximum((Double) max);
			}
		} else {
			// The integer instance parses only the integer part, so typing "2.7" yields 2.
			// Grouping follows the default locale.
			NumberFormat integerFormat = NumberFormat.getIntegerInstance();
			formatter = new NumberFormatter(integerFormat);
			formatter.setValueClass(Integer.class);
			formatter.setAllowsInvalid(true);
			if (min != null) {
				formatter.setMinimum((Integer) min);
			}
			if (max != null) {
				formatter.setMaximum((Integer) max);
			}
		}
		final JFormattedTextField numberField = new JFormattedTextField(formatter);
		numberField.setMinimumSize(MIN_SIZE_FIELDS);
		numberField.setColumns(10);
		numberField.setToolTipText(createGUILabel(i18nBaseKey + ".tip"));
		// The listener is added after the initial value, so the consumer does not see the initial
		// value.
		numberField.setValue(valueSupplier.get());
		numberField.addPropertyChangeListener("value", evt -> {
			try {
				if (isDouble) {
					// The new value is re-parsed so the consumer always gets the formatter's value
					// class. A null or unparsable value throws ParseException, which is ignored,
					// and the consumer is not called.
					valueConsumer.accept((Double) formatter.stringToValue(String.valueOf(evt.getNewValue())));
				} else {
					valueConsumer.accept((Integer) formatter.stringToValue(String.valueOf(evt.getNewValue())));
				}

			} catch (ParseException e) {
				// ignore
			}
		});
		if (componentCollection != null) {
			componentCollection.add(numberField);
		}
		// The strut shares the field's cell and keeps the row at least FIELD_HEIGHT pixels tall.
		parentPanel.add(Box.createVerticalStrut(FIELD_HEIGHT), gbc);
		parentPanel.add(numberField, gbc);
		if (suffix != null) {
			// The suffix inherits the field's vertical fill and insets.
			gbc.gridx++;
			JLabel suffixLabel = new JLabel(suffix);
			if (componentCollection != null) {
				componentCollection.add(suffixLabel);
			}
			parentPanel.add(suffixLabel, gbc);
		}
		return numberField;
	}

	private static String toHex(Color color) {
		// The mask drops the alpha bits. The loop restores leading zeros that toHexString omits.
		// Example: Color(0, 0, 15) gives "f", padded to "#00000f"; NEUTRAL_COLOR (60, 60, 60)
		// gives "#3c3c3c".
		StringBuilder hex = new StringBuilder(Integer.toHexString(color.getRGB() & 0xffffff));
		while (hex.length() < 6) {
			hex.insert(0, "0");
		}
		return "#" + hex;
	}

}
