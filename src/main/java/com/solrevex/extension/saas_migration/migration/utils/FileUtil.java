/*
 * Creates temporary folders and zip archives for a migration and schedules each path it creates
 * for deletion when the JVM shuts down. getZipFile packs the non-hidden top-level entries of a
 * folder into a new zip4j archive in the system temp directory.
 */
package com.solrevex.extension.saas_migration.migration.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * File utility.
 *
 */
public enum FileUtil {
    ;


    public static Path createTempFolder() {
        try {
            // A failure to create the folder becomes an unchecked IllegalArgumentException that
            // keeps the IOException as its cause.
            return deleteOnShutdown(Files.createTempDirectory("solrevex-migration"));
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to create temp folder.", e);
        }
    }


    public static ZipFile getZipFile(Path projectsFolder, UUID projectId) throws IOException {
        if (projectsFolder == null) {
            return null;
        }

        Path projectZip = Files.createTempFile("project" + projectId, ".zip");
        deleteOnShutdown(projectZip);
        // The temp file serves only to reserve a unique name; removing it lets ZipFile build a new
        // archive at that path, and the shutdown hook still deletes whatever ends up there.
        projectZip.toFile().delete();

        ZipFile zipFile = new ZipFile(projectZip.toFile());
        File[] files = projectsFolder.toFile().listFiles();
        // Hidden top-level entries are skipped. A folder that is empty or cannot be listed returns
        // null, as a null folder does, so null means no archive.
        if (files != null && files.length > 0) {
            for (File aFile : files) {
                if(!aFile.isHidden()) {
                    if (aFile.isDirectory()) {
                        zipFile.addFolder(aFile);
                    } else {
                        zipFile.addFile(aFile);
                    }
                }
            }
        } else {
            return null;
        }
        return zipFile;
    }

    public static Path deleteOnShutdown(Path path) {
        // Each call registers its own hook thread; deleteQuietly removes directories recursively
        // and ignores any failure.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(path.toFile())));
        return path;
    }
}
