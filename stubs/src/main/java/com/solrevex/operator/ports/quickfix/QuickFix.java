// Stand-in for the SolreVex Studio core: an automatic repair offered for a setup problem.
package com.solrevex.operator.ports.quickfix;

public interface QuickFix extends Comparable<QuickFix> {

	int MAX_RATING = 10;
	int MIN_RATING = 1;

	void apply();

	int getRating();

	@Override
	default int compareTo(QuickFix o) {
		return Integer.compare(o.getRating(), getRating());
	}
}
