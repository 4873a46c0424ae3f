package com.solrevex.extension.modelsimulator.operator.clustering;

import com.solrevex.tools.Tools;

import java.io.Serializable;

/**
 * Immutable to hold difference between the cluster centroid and the data set attribute mean
 *
 */
public class ClusterAttributeDifference implements Comparable<ClusterAttributeDifference>, Serializable {

	private static final long serialVersionUID = -3245605104206009673L;

	/** Name of the attribute */
	private String attributeName;

	/** Difference of the centroid value vs. the attribute mean */
	private double difference;

	/**
	 * No-arg constructor for JSON deserialization.
	 */
	private ClusterAttributeDifference() {
	}

	/**
	 * Constructs an object to hold the difference in the centroid vs. the attribute mean.
	 * <p>
	 * The difference will be the difference between the min-max normalized centroid and attribute mean,
	 * relative to the normalized attribute mean.
	 *
	 */
	ClusterAttributeDifference(final String name, final double attributeMean, final double minA, final double maxA, final double centroidValue) {
		// The range cancels out, so the result equals (centroidValue - attributeMean) /
		// (attributeMean - minA). Example: minA 0, maxA 10, mean 4, centroid 6 gives 0.6 and 0.4,
		// so a difference of 0.5.
		this.attributeName = name;

		// min-max normalize the values
		final double normCentroidValue = (centroidValue - minA) / (maxA - minA);
		final double normAttributeMean = (attributeMean - minA) / (maxA - minA);

		// When maxA equals minA, or the mean equals minA, this division gives NaN or an infinity
		// rather than an exception.
		this.difference = (normCentroidValue - normAttributeMean) / normAttributeMean;
	}


	String getAttributeName() {
		return attributeName;
	}

	double getDifference() {
		return difference;
	}

	/**
	 * The arguments are reversed, so sorting puts the largest absolute difference first; the sign
	 * is ignored.
	 */
	@Override
	public int compareTo(final ClusterAttributeDifference o) {
		return Double.compare(Math.abs(o.difference), Math.abs(this.difference));
	}

	@Override
	public String toString() {
		return attributeName + " (diff: " + Tools.formatIntegerIfPossible(difference) + ")";
	}

}
