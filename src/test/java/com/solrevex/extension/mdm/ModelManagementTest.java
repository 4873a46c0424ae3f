package com.solrevex.extension.mdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.mdm.tools.Settings;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;

/**
 * Model deployment and monitoring: deployment locations in a repository on disk, monitored in the loopback PostgreSQL
 * that .ci/run starts (database, user and password "solrevex_test").
 */
class ModelManagementTest {

	static String repository;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		repository = "mdm_" + UUID.randomUUID().toString().substring(0, 8);
		Path repo = Files.createDirectories(dir.resolve("repo"));
		RepositoryManager.getInstance(null).addRepository(new LocalRepository(repository, repo.toFile()));
	}

	static RepositoryLocation folder(String path) throws Exception {
		RepositoryLocation location = new RepositoryLocation("//" + repository + "/" + path);
		location.createFoldersRecursively();
		return location;
	}

	@Test
	void settingsAreStoredInTheFolderAndReadBack() throws Exception {
		RepositoryLocation folder = folder("settings");
		Settings settings = new Settings(folder, "Settings");
		Date created = new Date(1_000_000_000_000L);
		settings.put("name", "first");
		settings.put("count", 3);
		settings.put("created", created);
		// a missing key gives the default and keeps it
		assertTrue(settings.getBoolean("active", true));

		Settings read = new Settings(folder, "Settings");
		assertEquals("first", read.get("name", null));
		assertEquals(3, read.getInt("count", -1));
		assertEquals(created, read.getDate("created", null));
		assertTrue(read.isDefined("active"));
		assertFalse(read.isDefined("other"));
		read.deleteSettings();
		assertFalse(new Settings(folder, "Settings").isDefined("name"));
	}
}
