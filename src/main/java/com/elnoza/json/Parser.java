package com.elnoza.json;

/**
 * Placeholder for a parser state; the JSON documents are parsed by {@link com.elnoza.tools.JSONTools}.
 */
public class Parser {
}
