package com.solrevex.extension.remote.repository.versioned;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import com.solrevex.git.GitStatus;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.internal.remote.BaseServerClient;
import com.solrevex.repository.internal.remote.ServerQueueInformation;
import com.solrevex.repository.internal.remote.VersionedRepositoryInformation;
import com.solrevex.repository.internal.remote.VersionedRepositoryRequest;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.jwt.JwtClaim;
import com.solrevex.tools.container.Pair;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;

/**
 * Helpers for the versioned server repositories (projects): their names on the server, queues, encryption contexts,
 * permissions, status logging and the cleanup of a project that was reset on the server.
 */
public enum VersionedRepositoryUtils {

	INSTANCE;

	/** Stands for "the server gave no project information"; the caller goes on without it. */
	public static final VersionedRepositoryInformation NO_INFO = new VersionedRepositoryInformation();

	/** Shows the cleanup dialog and puts the user's choice into the result (0 cancel, 1 overwrite, 2 archive and overwrite). */
	@FunctionalInterface
	public interface CleanupDialogRunner {
		void show(GitStatus status, boolean archive, AtomicInteger result);
	}

	/** Shows a message (an error where error is set) by its GUI key. */
	@FunctionalInterface
	public interface MessageRunner {
		void show(String key, boolean error, Throwable e, Object[] arguments);
	}

	private static CleanupDialogRunner cleanupDialogRunner = (status, archive, result) -> result.set(0);
	private static MessageRunner messageRunner = (key, error, e, arguments) -> LogService.getRoot()
			.log(error ? Level.WARNING : Level.INFO, key, e);
	private static Consumer<VersionedServerRepository> historyRunner = repo -> {};

	/** Sets how the cleanup dialog, messages and a project's history are shown (the GUI does this at start). */
	public static void setupGUIRunners(CleanupDialogRunner cleanup, MessageRunner messages, Consumer<VersionedServerRepository> history) {
		cleanupDialogRunner = cleanup;
		messageRunner = messages;
		historyRunner = history;
	}

	public List<VersionedServerRepository> getAllVersionedRepositories() {
		return RepositoryManager.getInstance(null).getRepositories().stream().filter(VersionedServerRepository.class::isInstance)
				.map(VersionedServerRepository.class::cast).collect(Collectors.toList());
	}

	/** The names of the execution queues of the project's server. */
	public List<String> getQueueNames(VersionedServerRepository repository) throws RepositoryException, IOException {
		BaseServerClient client = repository instanceof VersionedRepositoryAdapter
				? ((VersionedRepositoryAdapter) repository).getClient(repository.getRMServerConfiguration()) : null;
		if (client == null) {
			throw new RepositoryException("Project " + repository.getName() + " is not connected to its server.");
		}
		List<String> names = new ArrayList<>();
		for (ServerQueueInformation queue : client.getAvailableQueues()) {
			names.add(queue.getName());
		}
		return names;
	}

	/** The repository name in a git address: its last path segment, without ".git" where removeSuffix is set. */
	public String getGitRepoName(String gitUrl, boolean removeSuffix) {
		if (gitUrl == null) {
			return "";
		}
		String path = gitUrl.replaceAll("/+$", "");
		String name = path.substring(path.lastIndexOf('/') + 1);
		return removeSuffix && name.endsWith(".git") ? name.substring(0, name.length() - 4) : name;
	}

	/** The context under which a project's encryption keyset is registered. */
	public String getEncryptionContextKey(VersionedRepositoryInformation repoInfo) {
		return "project:" + (repoInfo.getUid() != null ? repoInfo.getUid() : repoInfo.getName());
	}

	/** Whether the token's user (or one of its groups) holds at least the privilege in the project; administrators hold every one. */
	public boolean isPermissionGranted(JwtClaim claim, VersionedRepositoryInformation repoInfo,
			VersionedRepositoryRequest.RepositoryPrivilege privilege) {
		if (claim.isAdmin()) {
			return true;
		}
		if (repoInfo == null || repoInfo.getPermissions() == null) {
			return false;
		}
		Set<String> names = new HashSet<>();
		names.add(claim.getSub());
		if (claim.getGrp() != null) {
			names.addAll(claim.getGrp());
		}
		return repoInfo.getPermissions().stream().anyMatch(p -> names.contains(p.getName()) && p.getPrivilege() != null
				&& p.getPrivilege().ordinal() >= privilege.ordinal());
	}

	/** The number of changed files (each counted once, staged or not). */
	public int getTotalNumberOfChangedFiles(GitStatus status) {
		Set<String> files = new HashSet<>(status.getAdded());
		files.addAll(status.getChanged());
		files.addAll(status.getModified());
		files.addAll(status.getRemoved());
		files.addAll(status.getMissing());
		files.addAll(status.getUntracked());
		files.addAll(status.getConflicting());
		return files.size();
	}

	/** A file's repository path ("/folder/name", the suffix dropped for the repository's own entries) and its entry type. */
	public Pair<String, Class<? extends DataEntry>> convertToRepositoryPath(VersionedRepositoryAdapter repo, Path file, boolean canEntryBeLocated) {
		String path = "/" + file.toString().replace('\\', '/');
		int dot = path.lastIndexOf('.');
		String suffix = dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
		Class<? extends DataEntry> type;
		switch (suffix) {
			case "rmp" -> type = ProcessEntry.class;
			case "ioo" -> type = IOObjectEntry.class;
			default -> {
				return new Pair<>(path, DataEntry.class);
			}
		}
		return new Pair<>(path.substring(0, dot), type);
	}

	/** The project's uid, else its name ("" for no project). */
	public String getLoggingUID(Repository repo) {
		if (repo == null) {
			return "";
		}
		String uid = repo instanceof VersionedRepositoryAdapter ? ((VersionedRepositoryAdapter) repo).getUid() : null;
		return uid != null && !uid.isEmpty() ? uid : repo.getName();
	}

	/** Logs an action on the project (its first argument) with the project's logging id and further arguments. */
	public void logUsageStats(Repository repo, String... arguments) {
		List<String> values = new ArrayList<>(List.of(arguments));
		String action = values.remove(0);
		values.add(0, getLoggingUID(repo));
		ActionStatisticsCollector.INSTANCE.log("versioned_project", action, String.join("|", values));
	}

	public void logProjectStatus(VersionedRepositoryAdapter repo) {
		logProjectStatus(repo, false);
	}

	/** Logs the project's status against its remote (at start where atStartup is set). */
	public void logProjectStatus(VersionedRepositoryAdapter repo, boolean atStartup) {
		VersionedRepositoryGitStatus status = repo.getStatus();
		logUsageStats(repo, atStartup ? "status_startup" : "status", "connected=" + status.isConnected(),
				"behind=" + status.getNumberOfCommitsBehind(), "ahead=" + status.getNumberOfCommitsAhead(),
				"changes=" + status.getNumberOfLocalChanges());
	}

	/** Logs the project's status after its first fetch. */
	public void logProjectStatusLater(VersionedRepositoryAdapter repo) {
		repo.markForStartup();
	}

	/** As {@link #checkForCleanup(VersionedRepositoryAdapter, VersionedRepositoryInformation, boolean)}, reading the project from the server. */
	public boolean checkForCleanup(VersionedRepositoryAdapter repo, boolean askUser) throws RepositoryException, IOException, GitException {
		BaseServerClient client = repo.getClient(repo.getRMServerConfiguration());
		if (client == null) {
			return false;
		}
		return checkForCleanup(repo, client.getProject(getGitRepoName(repo.getGitUrl().toString(), true)), askUser);
	}

	/**
	 * Whether the project was reset on the server (its cleanup date is after the one the repository knows). If so and
	 * askUser is set, the user chooses: cancel (nothing happens), overwrite (the local copy becomes the server's), or
	 * archive (a copy of the folder is kept beside it) and overwrite; true means the caller does nothing more.
	 */
	public boolean checkForCleanup(VersionedRepositoryAdapter repo, VersionedRepositoryInformation repoInfo, boolean askUser)
			throws RepositoryException, IOException, GitException {
		if (repoInfo == null || repoInfo.getCleanupDate() == null || repoInfo.getCleanupDate() <= repo.getCleanupTimeStamp()) {
			return false;
		}
		if (!askUser) {
			return true;
		}
		GitStatus status = repo.versioning().status();
		AtomicInteger choice = new AtomicInteger();
		cleanupDialogRunner.show(status, !status.isClean(), choice);
		if (choice.get() == 0) {
			return true;
		}
		if (choice.get() == 2) {
			Path archive = repo.getRoot().resolveSibling(repo.getRoot().getFileName() + "-archive-" + System.currentTimeMillis());
			FileUtils.copyDirectory(repo.getRoot().toFile(), archive.toFile(), f -> !f.getName().equals(".git"));
			messageRunner.show("versioning.cleanup_archived", false, null, new Object[] {archive});
		}
		repo.versioning().resetToRemote();
		repo.setCleanupTimeStamp(repoInfo.getCleanupDate());
		repo.getStatus().setNumberOfLocalChanges(0);
		repo.getStatus().setNumberOfCommitsAhead(0);
		repo.getStatus().setNumberOfCommitsBehind(0);
		messageRunner.show("versioning.cleanup_done", false, null, new Object[] {repo.getName()});
		historyRunner.accept(repo);
		return true;
	}
}
