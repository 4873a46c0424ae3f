// Stand-in for the SolreVex Studio core: the progress an operator reports while it runs.
package com.solrevex.operator;

public class OperatorProgress {

	private final Operator operator;
	private int total;
	private int completed;
	private boolean indeterminate;
	private boolean checkForStop = true;

	public OperatorProgress(Operator operator) {
		this.operator = operator;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTotal() {
		return total;
	}

	public void setCompleted(int completed) throws ProcessStoppedException {
		this.completed = completed;
		if (checkForStop) {
			operator.checkForStop();
		}
	}

	public int getCompleted() {
		return completed;
	}

	public void step() throws ProcessStoppedException {
		setCompleted(completed + 1);
	}

	public void step(int steps) throws ProcessStoppedException {
		setCompleted(completed + steps);
	}

	public void complete() {
		completed = total;
	}

	public void reset() {
		completed = 0;
		total = 0;
		indeterminate = false;
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	public void setCheckForStop(boolean checkForStop) {
		this.checkForStop = checkForStop;
	}

	/** Completed share in percent. */
	public int getProgress() {
		return total <= 0 ? 0 : (int) (100L * completed / total);
	}
}
