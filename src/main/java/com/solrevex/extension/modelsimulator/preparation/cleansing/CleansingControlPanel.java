/*
 * Defines the cleansing group of transformations: eight transformation entries, a shared group
 * icon, a group name, the CLEANSE view, and one pre-transformation action that opens the auto
 * cleansing wizard. The list is filled before initGUI is called, so it is already complete if the
 * GUI setup reads it.
 */
package com.solrevex.extension.modelsimulator.preparation.cleansing;

import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.transformation.AbstractTransformationControlPanel;
import com.solrevex.extension.modelsimulator.preparation.transformation.TransformationListEntry;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Control panel displayed for cleansing.
 *
 */
public class CleansingControlPanel extends AbstractTransformationControlPanel {

	private static final long serialVersionUID = -869993805779200787L;

	/**
	 * Loaded once, in the static block, from the plugin resources through the class loader of
	 * IconAction, and shared by all instances.
	 */
	private static final Icon CLEANSING_ICON;

	static {
		URL imageURL;
		imageURL = Tools.getResource(IconAction.class.getClassLoader(),
				"com/solrevex/extension/modelsimulator/resources/turbo_prep/", "cleanse_icon_16.png");
		CLEANSING_ICON = new ImageIcon(imageURL);
	}

	/**
	 * Filled once in the constructor; the boolean passed with each entry is true for three of the
	 * eight entries. getTransformationList returns this same list instance, not a copy.
	 */
	private final List<TransformationListEntry> allTransformationTypes = new LinkedList<>();

	CleansingControlPanel() {
		allTransformationTypes.add(new TransformationListEntry(new RemoveLowQualityTransformation(), true));
		allTransformationTypes.add(new TransformationListEntry(new RemoveCorrelatedTransformation(), false));
		allTransformationTypes.add(new TransformationListEntry(new ReplaceMissingTransformation(), true));
		allTransformationTypes.add(new TransformationListEntry(new NormalizationTransformation(), false));
		allTransformationTypes.add(new TransformationListEntry(new DiscretizationTransformation(), false));
		allTransformationTypes.add(new TransformationListEntry(new DummyEncodingTransformation(), false));
		allTransformationTypes.add(new TransformationListEntry(new PCATransformation(), false));
		allTransformationTypes.add(new TransformationListEntry(new RemoveDuplicatesTransformation(), true));
		// Called last, after every entry has been added.
		initGUI(I18N.getGUILabel("turbo_prep.cleansing.title"));
	}

	@Override
	public String getTransformationGroupName() {
		return I18N.getGUILabel("turbo_prep.cleansing.group_name");
	}

	@Override
	public MainView.Views getTransformationGroupView() {
		return MainView.Views.CLEANSE;
	}

	@Override
	public Icon getTransformationGroupIcon() {
		return CLEANSING_ICON;
	}

	@Override
	public List<TransformationListEntry> getTransformationList() {
		return allTransformationTypes;
	}

	/**
	 * Each call builds a new list and a new AutoCleansingAction. The action receives this panel,
	 * so the wizard it opens acts on this panel.
	 */
	@Override
	public List<Action> getPreTransformationActions() {
		List<Action> actions = new LinkedList<>();
		actions.add(new AutoCleansingAction(this));
		return actions;
	}
}
