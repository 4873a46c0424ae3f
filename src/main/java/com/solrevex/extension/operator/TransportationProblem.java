package com.solrevex.extension.operator;

import java.util.ArrayList;
import java.util.List;

/**
 * A transportation problem (stock at each source, requirement at each destination, cost per unit of each route),
 * given a feasible solution by the least cost rule.
 */
public class TransportationProblem {

	private final int[] stock;
	private final int[] required;
	private final int[][] cost;

	/** The allocations of the last {@link #leastCostRule()}, in the order they were made. */
	public List<Variable> feasible = new ArrayList<>();

	public TransportationProblem(int sources, int destinations) {
		stock = new int[sources];
		required = new int[destinations];
		cost = new int[sources][destinations];
	}

	public void setStock(int value, int i) {
		stock[i] = value;
	}

	public void setRequired(int value, int j) {
		required[j] = value;
	}

	public void setCost(int value, int i, int j) {
		cost[i][j] = value;
	}

	/**
	 * Fills the cheapest route that still has stock and requirement with as much as both allow (the first in row order
	 * among equally cheap routes), until the stock or the requirements are used up.
	 */
	public void leastCostRule() {
		int[] left = stock.clone();
		int[] open = required.clone();
		feasible = new ArrayList<>();
		while (true) {
			int bestI = -1;
			int bestJ = -1;
			for (int i = 0; i < left.length; i++) {
				for (int j = 0; j < open.length; j++) {
					if (left[i] > 0 && open[j] > 0 && (bestI < 0 || cost[i][j] < cost[bestI][bestJ])) {
						bestI = i;
						bestJ = j;
					}
				}
			}
			if (bestI < 0) {
				return;
			}
			int amount = Math.min(left[bestI], open[bestJ]);
			left[bestI] -= amount;
			open[bestJ] -= amount;
			feasible.add(new Variable(bestI, bestJ, amount));
		}
	}

	/** The total cost of the allocations. */
	public int getSolution() {
		int total = 0;
		for (Variable v : feasible) {
			total += v.amount * cost[v.source][v.destination];
		}
		return total;
	}
}
