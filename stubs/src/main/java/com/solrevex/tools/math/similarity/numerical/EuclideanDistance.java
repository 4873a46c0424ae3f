// Stand-in for the SolreVex Studio core: the Euclidean distance of two examples over the regular attributes of the first.
package com.solrevex.tools.math.similarity.numerical;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;

public class EuclideanDistance implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public double calculateDistance(Example first, Example second) {
		double sum = 0;
		for (Attribute attribute : first.getAttributes()) {
			Attribute other = second.getAttributes().get(attribute.getName());
			double diff = first.getValue(attribute) - (other == null ? 0 : second.getValue(other));
			sum += diff * diff;
		}
		return Math.sqrt(sum);
	}
}
