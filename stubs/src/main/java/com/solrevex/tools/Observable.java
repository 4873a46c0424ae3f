// Stand-in for the SolreVex Studio core: a value source that tells its observers of changes.
package com.solrevex.tools;

public interface Observable<A> {

	/** Adds an observer; onEDT: it is told on the event dispatch thread. */
	void addObserver(Observer<A> observer, boolean onEDT);

	void removeObserver(Observer<A> observer);
}
