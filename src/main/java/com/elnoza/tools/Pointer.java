package com.elnoza.tools;

/**
 * A cursor: the current element, or null past the end.
 */
public interface Pointer<T> {

    T get();

    void forward();
}
