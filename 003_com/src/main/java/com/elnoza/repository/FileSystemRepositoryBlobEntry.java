/*
 * Exposes a repository blob as a plain file on disk, using the inherited entryPath for both
 * reading and writing through buffered NIO streams. Any IOException is rethrown as a
 * RepositoryException that carries the path, the original message and the cause.
 */
package com.elnoza.repository;

import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.RepositoryException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileSystemRepositoryBlobEntry extends AbstractFileSystemRepositoryEntry implements BlobEntry {

    /**
     * Creates a new file system repository blob entry instance
     */
    public FileSystemRepositoryBlobEntry(String name, Path entry, FileSystemRepositoryFolder parent,
            FileSystemRepository filesystemRepository) {
        super(name, entry, parent, filesystemRepository);

    }

    @Override
    public InputStream openInputStream() throws RepositoryException {
        try {
            return new BufferedInputStream(Files.newInputStream(entryPath, StandardOpenOption.READ));
        } catch (IOException e) {
            throw new RepositoryException("Cannot open stream from '" + entryPath.toString() + "': " + e.getMessage(), e);
        }
    }

    @Override
    public OutputStream openOutputStream(String mimeType) throws RepositoryException {
        // The read-only check runs before any file is opened, so a read-only repository never
        // creates or truncates the file.
        if (isReadOnly()) {
            throw new RepositoryException("Cannot write into read-only repository.");
        }
        try {
            // CREATE with TRUNCATE_EXISTING means writing always replaces the whole blob. The
            // caller owns the returned stream and must close it so the buffer is flushed.
            return new BufferedOutputStream(Files.newOutputStream(entryPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING));
        } catch (IOException e) {
            throw new RepositoryException("Cannot open stream for '" + entryPath.toString() + "': " + e.getMessage(), e);
        }
    }

    @Override
    public String getMimeType() {
        // Every blob reports this fixed type, whatever mimeType was given to openOutputStream when
        // it was written.
        return "binary/octet";
    }

    @Override
    public String getType() {
        return "blob";
    }

}
