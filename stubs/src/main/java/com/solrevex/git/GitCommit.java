// Stand-in for the SolreVex Studio core: one commit of a git repository.
package com.solrevex.git;

public class GitCommit {

	private final String commitHash;
	private final String commitMessage;
	private final GitUser author;

	public GitCommit(String commitHash, String commitMessage, GitUser author) {
		this.commitHash = commitHash;
		this.commitMessage = commitMessage;
		this.author = author;
	}

	public String getCommitHash() {
		return commitHash;
	}

	public String getCommitMessage() {
		return commitMessage;
	}

	public GitUser getAuthor() {
		return author;
	}
}
