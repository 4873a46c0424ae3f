// Stand-in for the SolreVex Studio core: how many commits the local branch is ahead of and behind its remote branch.
package com.solrevex.git;

public class TrackingStatus {

	private final int ahead;
	private final int behind;

	public TrackingStatus(int ahead, int behind) {
		this.ahead = ahead;
		this.behind = behind;
	}

	public int getAhead() {
		return ahead;
	}

	public int getBehind() {
		return behind;
	}
}
