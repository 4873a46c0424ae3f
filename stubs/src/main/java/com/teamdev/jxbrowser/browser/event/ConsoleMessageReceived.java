// Stand-in for com.teamdev.jxbrowser, which no registry serves: the event of a page's console message (no script runs here, so none is fired).
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.js.ConsoleMessage;

public interface ConsoleMessageReceived {

	ConsoleMessage consoleMessage();
}
