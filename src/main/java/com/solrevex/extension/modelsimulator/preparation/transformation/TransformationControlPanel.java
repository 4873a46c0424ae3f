/*
 * Builds the transformation group for the transform view. The constructor creates one entry per
 * transformation type in a fixed order and also keeps the remove entry in its own field. It then
 * builds the UI under a localized title. The overrides return these entries together with a fixed
 * group name, the TRANSFORM view and an icon loaded once for the class.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A TransformationControlPanel represents the list of all possible transformations available.
 **/
public class TransformationControlPanel extends AbstractTransformationControlPanel {

	private static final long serialVersionUID = -4218701022569507110L;

	/**
	 * Loaded once in the static initializer through IconAction's class loader and shared by all
	 * instances.
	 */
	private static final Icon TRANSFORMATION_ICON;
	static {
		URL imageURL = Tools.getResource(IconAction.class.getClassLoader(),
				"com/solrevex/extension/modelsimulator/resources/turbo_prep/", "transform_icon_16.png");
		TRANSFORMATION_ICON = new ImageIcon(imageURL);
	}

	private TransformationListEntry removeTransformation;
	private List<TransformationListEntry> allTransformationTypes;

	TransformationControlPanel() {
		// The same instance is added to the list below, so getRemoveTransformation returns an
		// entry that is also part of the list.
		this.removeTransformation = new TransformationListEntry(new RemoveTransformation(), false);

		this.allTransformationTypes = new LinkedList<>();
		// The order of these adds is the order of the list that getTransformationList returns.
		this.allTransformationTypes.add(new TransformationListEntry(new RenameTransformation(), true));
		this.allTransformationTypes.add(new TransformationListEntry(new ChangeTypeTransformation(), false));
		this.allTransformationTypes.add(removeTransformation);
		this.allTransformationTypes.add(new TransformationListEntry(new CopyTransformation(), false));
		this.allTransformationTypes.add(new TransformationListEntry(new FilterTransformation(), true));
		this.allTransformationTypes.add(new TransformationListEntry(new FilterRangeTransformation(), false));
		this.allTransformationTypes.add(new TransformationListEntry(new SampleTransformation(), false));
		this.allTransformationTypes.add(new TransformationListEntry(new SortTransformation(), false));
		this.allTransformationTypes.add(new TransformationListEntry(new ReplaceTransformation(), true));
		this.allTransformationTypes.add(new TransformationListEntry(new SplitTransformation(), false));

		// Both fields are assigned before initGUI runs, so the getters return them rather than
		// null if they are called from there.
		initGUI(I18N.getGUILabel("turbo_prep.transformation.title"));
	}

	@Override
	public String getTransformationGroupName() {
		// A fixed literal, unlike the localized title passed to initGUI.
		return "Transformations";
	}

	@Override
	public MainView.Views getTransformationGroupView() {
		return MainView.Views.TRANSFORM;
	}

	@Override
	public Icon getTransformationGroupIcon() {
		return TRANSFORMATION_ICON;
	}

	@Override
	public List<TransformationListEntry> getTransformationList() {
		// Returns the live list itself, so changes made by a caller affect this panel.
		return allTransformationTypes;
	}

	@Override
	public TransformationListEntry getRemoveTransformation() {
		return removeTransformation;
	}

}
