// Stand-in for com.teamdev.jxbrowser, which no registry serves: the handle that removes a listener again.
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Subscription {

	void unsubscribe();
}
