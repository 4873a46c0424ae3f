/*
 * Lists five HTTP request methods: GET, POST, PATCH, DELETE and PUT.
 */
package com.solrevex.extension.admin.rest;

public enum RequestMethod {
	GET,
	POST,
	PATCH,
	DELETE,
	PUT
}
