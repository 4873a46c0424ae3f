package com.solrevex.extension.piweb.operator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorProgress;
import com.solrevex.operator.ProcessStoppedException;

import java.util.function.DoubleConsumer;

/**
 * Wraps the operator progress object so that it can be used with java's {@link DoubleConsumer}.
 */
public class ProgressWrapper implements DoubleConsumer {

	/**
	 * Its total is set to 100 in the constructor, so completion is counted in percent.
	 */
	private final OperatorProgress progress;

	/**
	 * Creates a new instance. Sets the progress to a new total of 100.
	 *
	 * @param operator the operator for which to create the consumer
	 */
	public ProgressWrapper(Operator operator) {
		progress = operator.getProgress();
		progress.setTotal(100);
	}

	@Override
	public void accept(double value) {
		// NaN means progress is unknown; the bar switches to indeterminate rather than taking a
		// number.
		if (Double.isNaN(value)) {
			progress.setIndeterminate(true);
		} else {
			try {
				// Value is a fraction of the total; for example 0.25 times 100 rounds to 25.
				// DoubleConsumer cannot throw checked exceptions, so a stop is swallowed here.
				progress.setCompleted((int) Math.round(value * progress.getTotal()));
			} catch (ProcessStoppedException e) {
				// ignore
			}
		}
	}
}
