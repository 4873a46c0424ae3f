// Stand-in for the SolreVex Studio core: the git operations on a repository's working copy (JGit), signed in to the remote with the user's token.
package com.solrevex.versioning.repository;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;

import com.solrevex.git.FileChanges;
import com.solrevex.git.GitCommit;
import com.solrevex.git.GitStatus;
import com.solrevex.git.GitUser;
import com.solrevex.git.MergeConflict;
import com.solrevex.git.MergeSolution;
import com.solrevex.git.TrackingStatus;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitRemoteBranchMissingException;
import com.solrevex.git.exceptions.GitTransportException;
import com.solrevex.git.exceptions.InvalidRemoteUrlException;

public class Versioning {

	private final Git git;
	private final RepositoryUser user;

	Versioning(Git git, RepositoryUser user) {
		this.git = git;
		this.user = user;
	}

	/** The user's token as the password of the remote, where there is one. */
	static CredentialsProvider credentials(RepositoryUser user) {
		String token = user == null || user.getAuthenticator() == null ? null : user.getAuthenticator().getToken();
		return token == null ? null : new UsernamePasswordCredentialsProvider(user.getName() == null ? "token" : user.getName(), token);
	}

	private interface GitCall<T> {
		T call() throws GitAPIException, IOException;
	}

	private static <T> T run(String what, GitCall<T> call) throws GitException {
		try {
			return call.call();
		} catch (InvalidRemoteException e) {
			throw new InvalidRemoteUrlException(what + " failed: " + e.getMessage(), e);
		} catch (TransportException e) {
			throw new GitTransportException(what + " failed: " + e.getMessage(), e);
		} catch (GitAPIException | IOException | RuntimeException e) {
			throw new GitException(what + " failed: " + e.getMessage(), e);
		}
	}

	public GitStatus status() throws GitException {
		Status s = run("status", () -> git.status().call());
		return new GitStatus(s.getAdded(), s.getChanged(), s.getRemoved(), s.getMissing(), s.getModified(), s.getUntracked(), s.getConflicting());
	}

	public String shortBranchName() throws GitException {
		return run("branch", () -> git.getRepository().getBranch());
	}

	/** Fetches from origin, then counts the commits ahead of and behind the remote branch. */
	public TrackingStatus fetchAndGetBranchTrackingStatus() throws GitException {
		if (git.getRepository().getConfig().getString("remote", "origin", "url") == null) {
			throw new InvalidRemoteUrlException("The repository has no remote origin.", null);
		}
		run("fetch", () -> git.fetch().setCredentialsProvider(credentials(user)).call());
		String remoteBranch = remoteBranch();
		ObjectId remote = run("ref", () -> git.getRepository().resolve(remoteBranch));
		if (remote == null) {
			throw new GitRemoteBranchMissingException("The remote has no branch " + shortBranchName() + ".", null);
		}
		ObjectId head = run("ref", () -> git.getRepository().resolve(Constants.HEAD));
		if (head == null) {
			return new TrackingStatus(0, count(remote, null));
		}
		return new TrackingStatus(count(head, remote), count(remote, head));
	}

	/** The commits reachable from the first and not from the second. */
	private int count(ObjectId from, ObjectId notFrom) throws GitException {
		return run("count", () -> {
			int n = 0;
			for (RevCommit ignored : notFrom == null ? git.log().add(from).call() : git.log().addRange(notFrom, from).call()) {
				n++;
			}
			return n;
		});
	}

	private String remoteBranch() throws GitException {
		return Constants.R_REMOTES + "origin/" + shortBranchName();
	}

	public void addAll() throws GitException {
		run("add", () -> git.add().addFilepattern(".").call());
		run("add", () -> git.add().addFilepattern(".").setUpdate(true).call());
	}

	/** The staged changes against the last commit. */
	public FileChanges getChangedFilesForIndex() throws GitException {
		return toChanges(run("diff", () -> git.diff().setCached(true).call()));
	}

	private static FileChanges toChanges(List<DiffEntry> diffs) {
		List<Path> added = new ArrayList<>();
		List<FileChanges.PathPair> copied = new ArrayList<>();
		List<FileChanges.PathPair> renamed = new ArrayList<>();
		List<Path> modified = new ArrayList<>();
		List<Path> removed = new ArrayList<>();
		for (DiffEntry d : diffs) {
			switch (d.getChangeType()) {
				case ADD -> added.add(Paths.get(d.getNewPath()));
				case COPY -> copied.add(new FileChanges.PathPair(Paths.get(d.getOldPath()), Paths.get(d.getNewPath())));
				case RENAME -> renamed.add(new FileChanges.PathPair(Paths.get(d.getOldPath()), Paths.get(d.getNewPath())));
				case MODIFY -> modified.add(Paths.get(d.getNewPath()));
				case DELETE -> removed.add(Paths.get(d.getOldPath()));
			}
		}
		return new FileChanges(added, copied, renamed, modified, removed);
	}

	/** Unstages everything; the working copy stays. */
	public void resetAll() throws GitException {
		run("reset", () -> git.reset().call());
	}

	/** Drops every local change: the working copy becomes the last commit, new files are deleted. */
	public void resetHardAndClean() throws GitException {
		run("reset", () -> git.reset().setMode(ResetCommand.ResetType.HARD).call());
		run("clean", () -> git.clean().setCleanDirectories(true).call());
	}

	/** Fetches and makes the local branch and working copy those of the remote branch. */
	public void resetToRemote() throws GitException {
		fetchAndGetBranchTrackingStatus();
		String remote = remoteBranch();
		run("reset", () -> git.reset().setMode(ResetCommand.ResetType.HARD).setRef(remote).call());
		run("clean", () -> git.clean().setCleanDirectories(true).call());
	}

	public void commit(String message) throws GitException {
		PersonIdent ident = new PersonIdent(user.getName() == null ? "unknown" : user.getName(),
				user.getEmail() == null ? "" : user.getEmail());
		run("commit", () -> git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).call());
	}

	public void push() throws GitException {
		String branch = shortBranchName();
		run("push", () -> git.push().setRemote("origin").add(branch).setCredentialsProvider(credentials(user)).call());
	}

	/** Fetches and merges the remote branch; the files changed on both sides where the merge conflicts (the merge then waits for {@link #resolve}), else null. */
	public MergeConflict pull() throws GitException {
		fetchAndGetBranchTrackingStatus();
		String remoteBranch = remoteBranch();
		ObjectId remote = run("ref", () -> git.getRepository().resolve(remoteBranch));
		MergeResult result = run("merge", () -> git.merge().include(remote).setMessage("Merge remote changes").call());
		if (result.getMergeStatus() == MergeResult.MergeStatus.CONFLICTING) {
			return new MergeConflict(result.getConflicts().keySet().stream().map(Paths::get).toList());
		}
		if (!result.getMergeStatus().isSuccessful()) {
			throw new GitException("Merge failed: " + result.getMergeStatus(), null);
		}
		return null;
	}

	/** Ends a conflicting merge: each file takes the chosen side's version, then the merge is committed. */
	public void resolve(Map<Path, MergeSolution> solutions) throws GitException {
		for (Map.Entry<Path, MergeSolution> solution : solutions.entrySet()) {
			String path = solution.getKey().toString().replace('\\', '/');
			run("checkout", () -> git.checkout().setStage(solution.getValue() == MergeSolution.OURS
					? org.eclipse.jgit.api.CheckoutCommand.Stage.OURS : org.eclipse.jgit.api.CheckoutCommand.Stage.THEIRS).addPath(path).call());
			run("add", () -> git.add().addFilepattern(path).call());
		}
		commit("Merge remote changes");
	}

	/** Drops a conflicting merge: back to the last local commit. */
	public void abortMerge() throws GitException {
		run("reset", () -> git.reset().setMode(ResetCommand.ResetType.HARD).call());
		run("merge state", () -> {
			git.getRepository().writeMergeHeads(null);
			git.getRepository().writeMergeCommitMsg(null);
			return null;
		});
	}

	/** The commits of the current branch, newest first. */
	public List<GitCommit> log() throws GitException {
		List<GitCommit> commits = new ArrayList<>();
		for (RevCommit c : run("log", () -> git.log().call())) {
			commits.add(toCommit(c));
		}
		return commits;
	}

	/** The files that the commit changes against its first parent (all its files for the first commit). */
	public FileChanges getChangesOfCommit(String hash) throws GitException {
		return run("diff", () -> {
			org.eclipse.jgit.lib.Repository repository = git.getRepository();
			RevCommit commit = repository.parseCommit(repository.resolve(hash));
			org.eclipse.jgit.treewalk.AbstractTreeIterator parent = commit.getParentCount() == 0
					? new org.eclipse.jgit.treewalk.EmptyTreeIterator()
					: treeOf(repository, repository.parseCommit(commit.getParent(0)));
			return toChanges(git.diff().setOldTree(parent).setNewTree(treeOf(repository, commit)).call());
		});
	}

	private static org.eclipse.jgit.treewalk.AbstractTreeIterator treeOf(org.eclipse.jgit.lib.Repository repository, RevCommit commit)
			throws IOException {
		org.eclipse.jgit.treewalk.CanonicalTreeParser parser = new org.eclipse.jgit.treewalk.CanonicalTreeParser();
		try (org.eclipse.jgit.lib.ObjectReader reader = repository.newObjectReader()) {
			parser.reset(reader, commit.getTree().getId());
		}
		return parser;
	}

	/** The remote commits that the local branch lacks, newest first. */
	public List<GitCommit> remoteCommitsSinceHead() throws GitException {
		List<GitCommit> commits = new ArrayList<>();
		ObjectId head = run("ref", () -> git.getRepository().resolve(Constants.HEAD));
		String remoteBranch = remoteBranch();
		ObjectId remote = run("ref", () -> git.getRepository().resolve(remoteBranch));
		if (remote != null) {
			for (RevCommit c : run("log", () -> head == null ? git.log().add(remote).call() : git.log().addRange(head, remote).call())) {
				commits.add(toCommit(c));
			}
		}
		return commits;
	}

	private static GitCommit toCommit(RevCommit c) {
		PersonIdent a = c.getAuthorIdent();
		return new GitCommit(c.getName(), c.getFullMessage(), new GitUser(a.getName(), a.getEmailAddress(), Date.from(a.getWhenAsInstant())));
	}

	/** Makes the working copy the state of the commit (files it lacks are deleted); the change stays uncommitted. */
	public void restoreCommit(String hash) throws GitException {
		ObjectId commit = run("ref", () -> git.getRepository().resolve(hash + "^{commit}"));
		if (commit == null) {
			throw new GitException("No commit " + hash, null);
		}
		resetHardAndClean();
		run("remove", () -> {
			try (TreeWalk walk = new TreeWalk(git.getRepository())) {
				walk.addTree(git.getRepository().parseCommit(git.getRepository().resolve(Constants.HEAD)).getTree());
				walk.setRecursive(true);
				while (walk.next()) {
					if (TreeWalk.forPath(git.getRepository(), walk.getPathString(), git.getRepository().parseCommit(commit).getTree()) == null) {
						java.nio.file.Files.deleteIfExists(git.getRepository().getWorkTree().toPath().resolve(walk.getPathString()));
					}
				}
			}
			return null;
		});
		run("checkout", () -> git.checkout().setStartPoint(hash).setAllPaths(true).call());
		run("reset", () -> git.reset().call());
	}

	public void close() {
		git.close();
	}
}
