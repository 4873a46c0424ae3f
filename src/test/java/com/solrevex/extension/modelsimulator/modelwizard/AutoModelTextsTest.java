package com.solrevex.extension.modelsimulator.modelwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import com.solrevex.extension.Launcher;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.modelwizard.modelselection.ModelSelectionStep;
import com.solrevex.gui.look.ui.MultiStepProgressBar;

/**
 * The wizard's steps show texts, not the keys they look up: behind the licence gate the test hands each step the
 * process model that the steps before would (a two-class prediction on a small CSV made here) and reads every label,
 * button, tip, text and table header shown.
 */
class AutoModelTextsTest {

	/** A key the bundle lacks comes back as itself (getGUILabel's with its "gui.label." prefix). */
	private static final Pattern KEY = Pattern.compile("(?<![\\w.])(?:gui|model_explorer|turbo_prep|model_wizard|result)(?:\\.[a-z0-9_]+){2,}");

	private static void collect(Container root, List<String> texts) {
		for (Component child : root.getComponents()) {
			if (child instanceof JComponent) {
				texts.add(((JComponent) child).getToolTipText());
			}
			if (child instanceof JLabel) {
				texts.add(((JLabel) child).getText());
			} else if (child instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) child;
				texts.add(button.getText());
				if (button.getAction() != null) {
					texts.add((String) button.getAction().getValue(Action.NAME));
					texts.add((String) button.getAction().getValue(Action.SHORT_DESCRIPTION));
				}
			} else if (child instanceof JTextComponent) {
				texts.add(((JTextComponent) child).getText());
			} else if (child instanceof JTable) {
				JTable table = (JTable) child;
				for (int column = 0; column < table.getColumnCount(); column++) {
					texts.add(table.getColumnName(column));
				}
			}
			if (child instanceof Container) {
				collect((Container) child, texts);
			}
		}
	}

	private static boolean hasRows(Container root) {
		for (Component child : root.getComponents()) {
			if (child instanceof JTable && ((JTable) child).getRowCount() > 0 || child instanceof Container && hasRows((Container) child)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void stepsShowTextsNotKeys() throws Exception {
		File csv = Files.createTempFile(Files.createDirectories(new File("target").toPath()), "texts", ".csv").toFile();
		Files.writeString(csv.toPath(), "x,y,kind\n1,2,no\n2,1,no\n8,9,yes\n9,8,yes\n1,1,no\n9,9,yes\n");
		ModelWizardProcessModel processModel = new ModelWizardProcessModel();
		processModel.setExampleSet(Launcher.readCsv(csv));
		processModel.setDataName("texts");
		processModel.setTaskType(TaskPanel.TaskType.PREDICT);
		processModel.setLabelName("kind");
		processModel.setPositiveClassDefined(true);
		processModel.setPositiveClass("yes");
		processModel.setNegativeClass("no");
		processModel.setAttributeSelection(new HashMap<>());
		processModel.setSelectedDateAttributes(Collections.emptyList());
		processModel.setSelectedTextAttributes(Collections.emptyList());
		processModel.setAutoIdentifiedTextAttributes(Collections.emptyList());
		processModel.setModelTypes(Collections.singletonList(ModelType.CLASSIFICATION_RF));

		List<Container> steps = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			ModelWizardPanel wizard = new ModelWizardPanel();
			PrepareTargetStep target = new PrepareTargetStep(wizard);
			target.updateProcessModel(processModel);
			SelectInputsStep inputs = new SelectInputsStep(wizard);
			inputs.updateProcessModel(processModel, new MultiStepProgressBar(new String[] { "a", "b" }, java.awt.Color.ORANGE), 1);
			ModelSelectionStep models = new ModelSelectionStep(wizard);
			models.updateProcessModel(processModel);
			Collections.addAll(steps, wizard, new DataChooserStep(wizard), new DefineTaskStep(wizard), target, inputs, models);
		});
		// the inputs' quality measures are worked out in the background, then fill the inputs' table
		for (int wait = 0; wait < 100 && !hasRows(steps.get(4)); wait++) {
			Thread.sleep(50);
		}

		List<String> texts = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> steps.forEach(step -> collect(step, texts)));
		TreeSet<String> keys = new TreeSet<>();
		for (String text : texts) {
			Matcher key = KEY.matcher(text == null ? "" : text);
			while (key.find()) {
				keys.add(key.group());
			}
		}
		assertEquals(new TreeSet<>(), keys);
	}
}
