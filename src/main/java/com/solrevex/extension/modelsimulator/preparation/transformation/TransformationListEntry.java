package com.solrevex.extension.modelsimulator.preparation.transformation;

/**
 * A transformation in the list of a control panel; the first of a group is set apart from the one before it.
 */
public class TransformationListEntry {

	private final Transformation transformation;
	private final boolean firstInGroup;

	public TransformationListEntry(Transformation transformation, boolean firstInGroup) {
		this.transformation = transformation;
		this.firstInGroup = firstInGroup;
	}

	public Transformation getTransformation() {
		return transformation;
	}

	public boolean isFirstInGroup() {
		return firstInGroup;
	}
}
