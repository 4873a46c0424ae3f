// Stand-in for the SolreVex Studio core: the learning rate and neighbourhood radius of a self-organizing map, falling exponentially from their start to their end values over the training rounds (after Ritter).
package com.solrevex.tools.math.som;

public class RitterAdaptation {

	private double adaptationRadiusStart = 5;
	private double adaptationRadiusEnd = 1;
	private double learnRateStart = 0.8;
	private double learnRateEnd = 0.01;

	public void setAdaptationRadiusStart(double value) {
		adaptationRadiusStart = value;
	}

	public void setAdaptationRadiusEnd(double value) {
		adaptationRadiusEnd = value;
	}

	public void setLearnRateStart(double value) {
		learnRateStart = value;
	}

	public void setLearnRateEnd(double value) {
		learnRateEnd = value;
	}

	/** The node's new weights, moved towards the point by the learning rate times the neighbourhood at that distance. */
	public double[] adapt(double[] point, double[] weights, double gridDistance, int round, int rounds) {
		double share = rounds <= 1 ? 1 : (double) round / (rounds - 1);
		double radius = adaptationRadiusStart * Math.pow(adaptationRadiusEnd / adaptationRadiusStart, share);
		double rate = learnRateStart * Math.pow(learnRateEnd / learnRateStart, share);
		double factor = rate * Math.exp(-gridDistance * gridDistance / (2 * radius * radius));
		double[] adapted = weights.clone();
		for (int i = 0; i < adapted.length; i++) {
			if (!Double.isNaN(point[i])) {
				adapted[i] += factor * (point[i] - adapted[i]);
			}
		}
		return adapted;
	}
}
