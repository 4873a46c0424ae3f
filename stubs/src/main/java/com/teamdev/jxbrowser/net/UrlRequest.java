// Stand-in for com.teamdev.jxbrowser, which no registry serves: a request the engine is about to send.
package com.teamdev.jxbrowser.net;

@FunctionalInterface
public interface UrlRequest {

	String url();
}
