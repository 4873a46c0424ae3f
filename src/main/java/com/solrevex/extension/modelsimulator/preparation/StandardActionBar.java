/*
 * Defines the catalogue of data actions and builds one action bar from it. Each enum constant
 * carries a display key, a single Action instance, a target segment (left, right or "More") and a
 * first-in-group flag. The constructor walks the constants in declaration order and adds each one
 * to its own ActionBar. It always skips DELETE_ALL, and adds OPEN_PROCESS only when the current
 * mode is FULL. The bar then sits at the top of a white BorderLayout panel, and callers reach it
 * through getActionBar.
 */
package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.extension.modelsimulator.SolreVexMode;
import com.solrevex.extension.modelsimulator.preparation.actions.CleanseAction;
import com.solrevex.extension.modelsimulator.preparation.actions.CopyDataPathAction;
import com.solrevex.extension.modelsimulator.preparation.actions.DeleteAction;
import com.solrevex.extension.modelsimulator.preparation.actions.DeleteAllAction;
import com.solrevex.extension.modelsimulator.preparation.actions.GenerateAction;
import com.solrevex.extension.modelsimulator.preparation.actions.MergeAction;
import com.solrevex.extension.modelsimulator.preparation.actions.ModelAction;
import com.solrevex.extension.modelsimulator.preparation.actions.OpenChartsAction;
import com.solrevex.extension.modelsimulator.preparation.actions.OpenProcessAction;
import com.solrevex.extension.modelsimulator.preparation.actions.PivotAction;
import com.solrevex.extension.modelsimulator.preparation.actions.RenameAction;
import com.solrevex.extension.modelsimulator.preparation.actions.SaveAction;
import com.solrevex.extension.modelsimulator.preparation.actions.ShowHistoryAction;
import com.solrevex.extension.modelsimulator.preparation.actions.TransformAction;
import com.solrevex.extension.modelsimulator.ui.ActionBar;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * The action bar container for the "standard" layout, with actions grouped into left, right and "More" segments.
 *
 */
class StandardActionBar extends JPanel {

	private static final long serialVersionUID = -4150440957523791026L;

	/**
	 * Declaration order sets the order of the entries within each segment. Each Action is created
	 * once per constant and shared by every StandardActionBar. The flag is true for TRANSFORM,
	 * MODEL, SAVE and RENAME, and the constructor here never reads it.
	 */
	public enum DataAction {TRANSFORM("Transform", new TransformAction(), ActionBar.Segment.LEFT, true),
		CLEANSE("Cleanse", new CleanseAction(), ActionBar.Segment.LEFT, false),
		GENERATE("Generate", new GenerateAction(), ActionBar.Segment.LEFT, false),
		PIVOT("Pivot", new PivotAction(), ActionBar.Segment.LEFT, false),
		MERGE("Merge", new MergeAction(), ActionBar.Segment.LEFT, false),
		MODEL("Model", new ModelAction(), ActionBar.Segment.RIGHT, true),
		OPEN_CHARTS("Charts", new OpenChartsAction(), ActionBar.Segment.RIGHT, false),
		OPEN_PROCESS("Process", new OpenProcessAction(), ActionBar.Segment.RIGHT, false),
		SHOW_HISTORY("History", new ShowHistoryAction(), ActionBar.Segment.RIGHT, false),
		SAVE("Save", new SaveAction(), ActionBar.Segment.MORE, true),
		RENAME("Rename", new RenameAction(), ActionBar.Segment.MORE, true),
		COPY("Copy", new CopyDataPathAction(), ActionBar.Segment.MORE, false),
		DELETE("Remove", new DeleteAction(), ActionBar.Segment.MORE, false),
		/**
		 * The constructor below skips this constant, so it never appears in this bar.
		 */
		DELETE_ALL("Remove All", new DeleteAllAction(), ActionBar.Segment.MORE, false);

		private final String key;
		private final Action action;
		private final ActionBar.Segment segment;
		private final boolean firstInGroup;

		DataAction(String key, Action action, ActionBar.Segment segment, boolean firstInGroup) {
			this.key = key;
			this.action = action;
			this.segment = segment;
			this.firstInGroup = firstInGroup;
		}

		public String getKey() {
			return key;
		}

		public Action getAction() {
			return action;
		}

		public ActionBar.Segment getSegment() {
			return segment;
		}

		public boolean isFirstInGroup() {
			return firstInGroup;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	/**
	 * The bar is created at field initialisation, so it already exists when the constructor body
	 * adds actions to it.
	 */
	private final ActionBar actionBar = new ActionBar(1000);

	/**
	 * Only constructor.
	 */
	StandardActionBar() {
		for (DataAction dataAction : DataAction.values()) {
			// Skipping DELETE_ALL here means the bar holds 13 actions in FULL mode and 12 in any
			// other mode.
			if (!DataAction.DELETE_ALL.equals(dataAction)) {
				if (DataAction.OPEN_PROCESS.equals(dataAction)) {
					// The mode is read once, at construction. A later mode change does not add or
					// remove the Process entry.
					if (SolreVexMode.FULL.equals(SolreVexMode.getCurrentMode())) {
						// This call is identical to the general branch below. It is only gated by
						// the mode check.
						this.actionBar.addAction(dataAction.getKey(), dataAction.getAction(), false, dataAction.getSegment());
					}
				} else {
					this.actionBar.addAction(dataAction.getKey(), dataAction.getAction(), false, dataAction.getSegment());
				}
			}
		}

		this.setLayout(new BorderLayout());
		this.setBackground(Color.WHITE);
		// In NORTH the bar keeps its preferred height, and the panel's white background fills any
		// remaining space.
		this.add(this.actionBar, BorderLayout.NORTH);
	}

	/**
	 * Returns this ActionBar.
	 *
	 * @return the ActionBar
	 */
	ActionBar getActionBar() {
		// Returns the same bar that was built and placed in this panel, so changes made through it
		// show directly in the UI.
		return this.actionBar;
	}

}
