package com.solrevex.extension.indatabase.exceptions;

/** The table does not exist in the database. */
public class DbTableException extends Exception {

	private static final long serialVersionUID = 4475431968004066549L;

	public DbTableException(String table) {
		super("Table does not exist: " + table);
	}
}
