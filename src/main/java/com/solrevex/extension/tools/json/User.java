/*
 * Holds the profile of one person as bound by Jackson, either on its own or as a value inside the
 * createdBy and lastModifiedBy maps of a SharePoint entry. Every property except the phone list is
 * a single string, and absent keys leave null. The org.junit Ignore marks on most accessors are
 * not read by Jackson, so every field here binds.
 */
package com.solrevex.extension.tools.json;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.junit.Ignore;

/**
 *
 * User is a class to hold information about a user extracted from JSON
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

	public String id;
	public String displayName;
	/**
	 * This binds to the JSON key "businessPhone" or "businessPhones" and expects an array of
	 * strings. A key spelled any other way is dropped by ignoreUnknown.
	 */
	@JsonAlias("businessPhones")
	public List<String> businessPhone;
	/**
	 * Bound from the key "email" only. A key spelled differently, such as "mail", has no alias
	 * here and is dropped.
	 */
	public String email;
	public String givenName;
	public String jobTitle;
	/**
	 * This is a single string, unlike businessPhone. A JSON array under "mobilePhone" cannot be
	 * bound to it, and Jackson reports an error.
	 */
	public String mobilePhone;
	public String officeLocation;
	public String preferredLanguage;
	public String surname;
	public String userPrincipalName;

	@Ignore
	public List<String> getBusinessPhone() {
		return businessPhone;
	}

	@Ignore
	public void setBusinessPhone(final List<String> businessPhone) {
		this.businessPhone = businessPhone;
	}

	@Ignore
	public String getGivenName() {
		return givenName;
	}

	@Ignore
	public void setGivenName(final String givenName) {
		this.givenName = givenName;
	}

	@Ignore
	public String getJobTitle() {
		return jobTitle;
	}

	@Ignore
	public void setJobTitle(final String jobTitle) {
		this.jobTitle = jobTitle;
	}

	@Ignore
	public String getMobilePhone() {
		return mobilePhone;
	}

	@Ignore
	public void setMobilePhone(final String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	@Ignore
	public String getOfficeLocation() {
		return officeLocation;
	}

	@Ignore
	public void setOfficeLocation(final String officeLocation) {
		this.officeLocation = officeLocation;
	}

	@Ignore
	public String getPreferredLanguage() {
		return preferredLanguage;
	}

	@Ignore
	public void setPreferredLanguage(final String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}

	@Ignore
	public String getSurname() {
		return surname;
	}

	@Ignore
	public void setSurname(final String surname) {
		this.surname = surname;
	}

	@Ignore
	public String getUserPrincipalName() {
		return userPrincipalName;
	}

	@Ignore
	public void setUserPrincipalName(final String userPrincipalName) {
		this.userPrincipalName = userPrincipalName;
	}

	@Ignore
	public String getEmail() {
		return email;
	}

	@Ignore
	public void setEmail(final String email) {
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}
}
