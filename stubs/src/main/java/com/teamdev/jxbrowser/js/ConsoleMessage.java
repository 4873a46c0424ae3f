// Stand-in for com.teamdev.jxbrowser, which no registry serves: a message a page wrote to its console.
package com.teamdev.jxbrowser.js;

public interface ConsoleMessage {

	String source();

	int lineNumber();

	String message();
}
