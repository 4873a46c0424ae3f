// Stand-in for the SolreVex Studio core: an observable that tells its observers, each on the thread it asked for.
package com.solrevex.tools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

public abstract class AbstractObservable<A> implements Observable<A> {

	private final List<Observer<A>> observers = new CopyOnWriteArrayList<>();
	private final List<Observer<A>> observersOnEDT = new CopyOnWriteArrayList<>();

	@Override
	public void addObserver(Observer<A> observer, boolean onEDT) {
		(onEDT ? observersOnEDT : observers).add(observer);
	}

	@Override
	public void removeObserver(Observer<A> observer) {
		observers.remove(observer);
		observersOnEDT.remove(observer);
	}

	/** Tells the observers with no argument. */
	protected void fireUpdate() {
		fireUpdate(null);
	}

	/** Tells every observer of the value: those on the event dispatch thread later, the others now. */
	protected void fireUpdate(A arg) {
		for (Observer<A> observer : observersOnEDT) {
			SwingUtilities.invokeLater(() -> {
				if (observersOnEDT.contains(observer)) {
					observer.update(this, arg);
				}
			});
		}
		for (Observer<A> observer : observers) {
			observer.update(this, arg);
		}
	}
}
