// Stand-in for the SolreVex Studio core: is told of the new value of an observable.
package com.solrevex.tools;

public interface Observer<A> {

	void update(Observable<A> observable, A arg);
}
