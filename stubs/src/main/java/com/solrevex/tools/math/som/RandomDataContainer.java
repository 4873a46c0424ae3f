// Stand-in for the SolreVex Studio core: the training points of a self-organizing map, handed out in random order.
package com.solrevex.tools.math.som;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RandomDataContainer {

	private final List<double[]> data = new ArrayList<>();
	private final Random random = new Random(2001);

	public void addData(double[] point) {
		data.add(point);
	}

	public int countData() {
		return data.size();
	}

	public double[] get(int index) {
		return data.get(index);
	}

	public double[] getNext() {
		return data.get(random.nextInt(data.size()));
	}
}
