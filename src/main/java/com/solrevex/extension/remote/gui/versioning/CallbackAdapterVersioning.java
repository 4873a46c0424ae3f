package com.solrevex.extension.remote.gui.versioning;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.extension.remote.gui.versioning.backend.HistoryEntry;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.git.GitCommit;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.tools.LogService;
import com.solrevex.versioning.repository.Versioning;
import com.teamdev.jxbrowser.js.JsAccessible;

/**
 * The Java object that the history page reaches as "rm_api": it reads the selected project's commits and tells the
 * panel which commit and which page the user looks at.
 */
@JsAccessible
public class CallbackAdapterVersioning {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Supplier<VersionedServerRepository> selectedRepository;
	private Consumer<String> displayedHash;
	private Consumer<String> displayedPage;

	public CallbackAdapterVersioning(Supplier<VersionedServerRepository> selectedRepository, Consumer<String> displayedHash,
			Consumer<String> displayedPage) {
		this.selectedRepository = selectedRepository;
		this.displayedHash = displayedHash;
		this.displayedPage = displayedPage;
	}

	/** The selected project's name, or "" where none is selected. */
	public String getProjectName() {
		VersionedServerRepository repository = repository();
		return repository == null ? "" : repository.getName();
	}

	/** The selected project's commits, newest first, each with the files it changes, as a JSON array ("[]" where none). */
	public String getHistory() {
		VersionedServerRepository repository = repository();
		List<HistoryEntry> entries = new ArrayList<>();
		try {
			Versioning versioning = repository == null ? null : repository.versioning();
			if (versioning != null) {
				for (GitCommit commit : versioning.log()) {
					entries.add(new HistoryEntry(commit, versioning.getChangesOfCommit(commit.getCommitHash())));
				}
			}
			return MAPPER.writeValueAsString(entries);
		} catch (GitException | JsonProcessingException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot read the history of project " + getProjectName(), e);
			return "[]";
		}
	}

	/** The page shows the commit (null: the overview). */
	public void showCommit(String hash) {
		Consumer<String> consumer = displayedHash;
		if (consumer != null) {
			consumer.accept(hash);
		}
	}

	/** The page shows the page of that id. */
	public void showPage(String pageId) {
		Consumer<String> consumer = displayedPage;
		if (consumer != null) {
			consumer.accept(pageId);
		}
	}

	/** Drops the panel's callbacks; the page's later calls change nothing. */
	public void destroy() {
		selectedRepository = null;
		displayedHash = null;
		displayedPage = null;
	}

	private VersionedServerRepository repository() {
		Supplier<VersionedServerRepository> supplier = selectedRepository;
		return supplier == null ? null : supplier.get();
	}
}
