package com.solrevex.extension.legacy.operator.io;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.postprocessing.Threshold;

/** Writes a threshold: its value and the classes below and above it. */
public class ThresholdWriter extends TextFileWriter<Threshold> {

	public ThresholdWriter(OperatorDescription description) {
		super(description, Threshold.class, "threshold_file", "thr");
	}

	@Override
	String toText(Threshold threshold) {
		return "threshold = " + threshold.getThreshold() + "\nzero_class = " + threshold.getZeroClass() + "\none_class = "
				+ threshold.getOneClass() + "\n";
	}
}
