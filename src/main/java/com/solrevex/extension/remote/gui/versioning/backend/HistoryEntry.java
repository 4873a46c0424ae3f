/*
 * Turns a commit and its file changes into a JSON record for a version history view. The
 * constructor flattens the change groups into one list of per-file entries. Each entry is tagged
 * with a change type and carries paths in forward-slash form. The getters read the author, hash
 * and message from the commit when the record is serialized.
 */
package com.solrevex.extension.remote.gui.versioning.backend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.solrevex.git.FileChanges;
import com.solrevex.git.GitCommit;
import com.solrevex.git.GitUser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

/**
 * This class model cotains information about a commit including a list of all files in it with
 * their corresponding change type.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryEntry {

	/**
	 * One changed file, exposed to Jackson through its annotated private getters.
	 */
	private static class FileChangeWrapper {

		private enum ChangeType {
			ADD,
			RENAME,
			MODIFY,
			DELETE
		}

		private String name;
		private String oldLocation;
		private String newLocation;
		private ChangeType type;

		private FileChangeWrapper(String name, String oldLocation, String newLocation, ChangeType type) {
			this.name = name;
			this.oldLocation = oldLocation;
			this.newLocation = newLocation;
			this.type = type;
		}

		@JsonProperty
		private String getName() {
			return name;
		}

		/**
		 * Null for ADD and MODIFY entries, so the field is left out of their JSON.
		 */
		@JsonProperty
		@JsonInclude(JsonInclude.Include.NON_NULL)
		private String getOldLocation() {
			return oldLocation;
		}

		/**
		 * Null only for DELETE entries.
		 */
		@JsonProperty
		@JsonInclude(JsonInclude.Include.NON_NULL)
		private String getNewLocation() {
			return newLocation;
		}

		@JsonProperty
		private ChangeType getType() {
			return type;
		}
	}

	private GitCommit commit;
	private List<FileChangeWrapper> files;

	public HistoryEntry(GitCommit commit, FileChanges fileChanges) {
		this.commit = commit;
		// When fileChanges is null, files stays null and the NON_NULL rule drops it from the JSON
		// entirely, rather than emitting an empty list.
		if (fileChanges != null) {
			files = new ArrayList<>();
			// Copies count as additions at their new path; the list order is added and copied
			// first, then renamed, modified and removed.
			files.addAll(
					Stream.concat(fileChanges.getAdded().stream(), fileChanges.getCopied().stream().map(p -> p.getNewPath()))
							.map(p -> new FileChangeWrapper(p.getFileName().toString(), null,
									FilenameUtils.separatorsToUnix(p.toString()),
									FileChangeWrapper.ChangeType.ADD))
							.collect(Collectors.toList())
							);
			// The name comes from the new path: a\x.txt renamed to b\y.txt gives name y.txt, old
			// a/x.txt, new b/y.txt.
			files.addAll(
					fileChanges.getRenamed().stream()
							.map(p -> new FileChangeWrapper(p.getNewPath().getFileName().toString(),
									FilenameUtils.separatorsToUnix(p.getOldPath().toString()),
									FilenameUtils.separatorsToUnix(p.getNewPath().toString()),
									FileChangeWrapper.ChangeType.RENAME))
							.collect(Collectors.toList()));
			files.addAll(fileChanges.getModified().stream()
					.map(p -> new FileChangeWrapper(p.getFileName().toString(), null,
							FilenameUtils.separatorsToUnix(p.toString()),
							FileChangeWrapper.ChangeType.MODIFY))
					.collect(Collectors.toList()));
			files.addAll(fileChanges.getRemoved().stream()
					.map(p -> new FileChangeWrapper(p.getFileName().toString(),
							FilenameUtils.separatorsToUnix(p.toString()), null, FileChangeWrapper.ChangeType.DELETE))
					.collect(Collectors.toList()));
		}
	}

	// perform mapping of JSON properties to getters
	@JsonProperty
	public String getUser() {
		GitUser author = commit.getAuthor();
		// Falls back to the literal unknown when the commit has no author.
		return author != null ? author.getName() : "unknown";

	}

	@JsonProperty
	public String getHash() {
		return commit.getCommitHash();
	}

	@JsonProperty
	public String getMessage() {
		return commit.getCommitMessage();
	}

	@JsonProperty
	public Long getDate() {
		GitUser author = commit.getAuthor();
		// Epoch milliseconds of the author time, or null when there is no author.
		return author != null ? author.getTime().toInstant().toEpochMilli() : null;
	}

	@JsonProperty
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public List<FileChangeWrapper> getFiles() {
		return files;
	}

}
