/*
 * Shared keys, placeholder hints, messages and the URL pattern for SMB connections.
 */
package com.solrevex.extension.smb.constants;

/**
 * This interface contains static constants and properties related to connection setup.
 *
 */
public interface SmbConstants {
	String TYPE = "smb:ntlm";
	String SETUP_GROUP = "basic";
	String KEY_URL = "url";
	String KEY_USERNAME = "username";
	String KEY_PASSWORD = "password";
	String URL_VALUE = "smb://<host-name>:[port]/<share-name>";
	String USERNAME_VALUE = "<domain-name>\\<username>";
	String SMB_FILE_STORAGE = "SMB File Storage";
	String MISSING_CONFIGURATION_VALUE =
			"Invalid URL. Missing server or share name. Please give the URL as per the requirements: smb://host-name/share-name";
	String URL_REGEX = "smb:\\/\\/(.+?)(:\\d+)?\\/((\\w+-?)+\\w)";
}
