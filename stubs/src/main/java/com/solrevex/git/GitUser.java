// Stand-in for the SolreVex Studio core: the author or committer of a git commit, and when.
package com.solrevex.git;

import java.util.Date;

public class GitUser {

	private final String name;
	private final String email;
	private final Date time;

	public GitUser(String name, String email, Date time) {
		this.name = name;
		this.email = email;
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public Date getTime() {
		return time;
	}
}
