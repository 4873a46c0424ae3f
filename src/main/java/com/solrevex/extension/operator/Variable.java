package com.solrevex.extension.operator;

/**
 * One allocation of a transportation problem: the amount sent from a source to a destination.
 */
public class Variable {

	final int source;
	final int destination;
	final int amount;

	public Variable(int source, int destination, int amount) {
		this.source = source;
		this.destination = destination;
		this.amount = amount;
	}

	@Override
	public String toString() {
		return "Source " + (source + 1) + " to Destination " + (destination + 1) + ": " + amount;
	}
}
