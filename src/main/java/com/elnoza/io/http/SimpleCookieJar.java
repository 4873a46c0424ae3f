/*
 * Holds cookies in memory for OkHttp calls, grouped by the URL of the response that set them.
 * Storing a cookie first drops any cookie of the same name, domain and path under every URL, then
 * removes emptied groups. Loading drops expired cookies and returns the rest that match the
 * request URL, in the order the URLs were first stored. Every method locks the jar.
 */
package com.elnoza.io.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps the cookies of calls in memory, by the URL they were set for; a cookie replaces one of the same name, domain
 * and path. Requests get every stored cookie that matches their URL.
 */
public class SimpleCookieJar implements CookieJar, Cloneable {

    /**
     * Insertion-ordered, so the URL groups keep the order in which they were first stored.
     */
    private LinkedHashMap<HttpUrl, List<Cookie>> cookies = new LinkedHashMap<>();

    public synchronized void storeCookie(HttpUrl url, Cookie cookie) {
        for (List<Cookie> stored : cookies.values()) {
            stored.removeIf(c -> c.name().equals(cookie.name()) && c.domain().equals(cookie.domain()) && c.path().equals(cookie.path()));
        }
        cookies.computeIfAbsent(url, u -> new ArrayList<>()).add(cookie);
        cookies.values().removeIf(List::isEmpty);
    }

    public synchronized Map<HttpUrl, List<Cookie>> getStoredCookies() {
        // Returns the jar's own map, not a copy.
        return cookies;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> responseCookies) {
        for (Cookie cookie : responseCookies) {
            storeCookie(url, cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (List<Cookie> stored : cookies.values()) {
            // Expired cookies are dropped here as a side effect of each load.
            stored.removeIf(c -> c.expiresAt() < now);
            for (Cookie cookie : stored) {
                if (cookie.matches(url)) {
                    matching.add(cookie);
                }
            }
        }
        cookies.values().removeIf(List::isEmpty);
        return matching;
    }

    @Override
    public synchronized SimpleCookieJar clone() {
        SimpleCookieJar clone = new SimpleCookieJar();
        // Each URL gets a new list, so storing into the clone leaves this jar's lists unchanged;
        // the cookies themselves are shared.
        cookies.forEach((url, stored) -> clone.cookies.put(url, new ArrayList<>(stored)));
        return clone;
    }
}
