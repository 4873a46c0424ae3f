/*
 * Holds the signed-in user's account data as read from the server's JSON reply.
 * CloudClient.updateUserInfo fills it through JacksonUtilities, whose mapper sets the private
 * fields directly because the class has no setters, and the getters only read them back.
 */
package com.solrevex.extension.cloudexecution.repository.entity;

import com.solrevex.extension.cloudexecution.job.entity.Hardware;

import java.util.List;

/**
 * The signed-in user: name, storage quota (bytes) and its use, credits, repositories, hardware and allowed operators.
 */
public class UserInfo {

	private String displayName;
	private long quota;
	private int quotaPercentage;
	private int currentCredits;
	private RepositoryEntry[] repositories;
	private List<Hardware> suggestedHardware;
	/**
	 * Hardware names, compared with Hardware.getName() by CloudClient.isUserSubscribedToHardware.
	 */
	private List<String> subscribedHardware;
	private List<String> operatorWhitelist;
	private String broadcastMessage;

	public String getDisplayName() {
		return displayName;
	}

	public long getQuota() {
		return quota;
	}

	public int getQuotaPercentage() {
		return quotaPercentage;
	}

	public int getCurrentCredits() {
		return currentCredits;
	}

	public RepositoryEntry[] getRepositories() {
		// Returns the array itself, so a caller's changes show in this object.
		return repositories;
	}

	public List<Hardware> getSuggestedHardware() {
		return suggestedHardware;
	}

	public List<String> getSubscribedHardware() {
		return subscribedHardware;
	}

	public List<String> getOperatorWhitelist() {
		return operatorWhitelist;
	}

	public String getBroadcastMessage() {
		return broadcastMessage;
	}

}
