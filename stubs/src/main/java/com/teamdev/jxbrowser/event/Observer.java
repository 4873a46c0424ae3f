// Stand-in for com.teamdev.jxbrowser, which no registry serves: a listener of one kind of event.
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Observer<E> {

	void on(E event);
}
