/*
 * Stores blobs, trees, commits and tags in a JGit repository and returns their object ids. Each
 * insert flushes before its inserter is closed, so the object is written by the time the id comes
 * back. computeId and insertBlobStream only hash content and write nothing.
 */
package com.miratra.svngitkit.core.internal.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.Resources;

/**
 * Writes Git objects through ObjectInserters. Every insert or id computation opens its own
 * inserter from the repository and closes it in its finally block.
 */
public class GitObjectWriter {
    private final ObjectInserter inserter;
    private final Repository gitRepository;

    @SneakyThrows
    public GitObjectWriter(Repository gitRepository) {
        this.gitRepository = gitRepository;
        try {
            inserter = gitRepository.newObjectInserter();
        } catch (Exception e) {
            throw new GitKitException2(e.getMessage());
        }
    }

    @SneakyThrows
    public ObjectId insertBlob(byte[] blobBody) {
        final ObjectInserter inserter = gitRepository.newObjectInserter();
        try {
            var id = inserter.insert(Constants.OBJ_BLOB, blobBody);
            // Without this flush the inserter could be closed before the object is stored, leaving
            // a returned id that names nothing in the repository.
            inserter.flush();
            return id;
        } finally {
            Resources.close(inserter);
        }
    }

    /**
     * The stream is opened before the try, so a missing file throws FileNotFoundException with
     * nothing to close; the length passed on is File.length at call time.
     */
    public ObjectId insertFile(File file) throws IOException {
        final FileInputStream fileInputStream = new FileInputStream(file);
        try {
            return insertStream(file.length(), fileInputStream);
        } finally {
            fileInputStream.close();
        }
    }

    @SneakyThrows
    public ObjectId insertStream(long expectedLength, InputStream in) {
        final ObjectInserter inserter = gitRepository.newObjectInserter();
        try {
            // JGit reads expectedLength bytes from in; the stream is consumed but not closed here,
            // so the caller keeps ownership of it.
            var id = inserter.insert(Constants.OBJ_BLOB, expectedLength, in);
            inserter.flush();
            return id;
        } finally {
            Resources.close(inserter);
        }
    }

    @SneakyThrows
    public ObjectId insertTree(byte[] treeBody) {
        final ObjectInserter inserter = gitRepository.newObjectInserter();
        try {
            var id = inserter.insert(Constants.OBJ_TREE, treeBody);
            inserter.flush();
            return id;
        } finally {
            Resources.close(inserter);
        }
    }

    @SneakyThrows
    public ObjectId insertCommit(CommitBuilder commitBuilder) {
        final ObjectInserter inserter = gitRepository.newObjectInserter();
        try {
            var id = inserter.insert(commitBuilder);
            inserter.flush();
            return id;
        } finally {
            Resources.close(inserter);
        }
    }

    @SneakyThrows
    public ObjectId insertTag(TagBuilder tagBuilder) {
        final ObjectInserter inserter = gitRepository.newObjectInserter();
        try {
            var id = inserter.insert(tagBuilder);
            inserter.flush();
            return id;
        } finally {
            Resources.close(inserter);
        }
    }

    /**
     * Despite its name this stores nothing: it only computes the blob id the content would have,
     * via computeId.
     */
    public ObjectId insertBlobStream(final long expectedLength, final InputStream in) {
        return computeId(Constants.OBJ_BLOB, expectedLength, in);
    }

    @SneakyThrows
    public ObjectId computeId(final int type, final long expectedLength, final InputStream in) {
        final ObjectInserter inserter = gitRepository.newObjectInserter();
        try {
            // idFor reads the stream to its declared length, so in is consumed and cannot be
            // reread by the caller.
            return inserter.idFor(type, expectedLength, in);
        } finally {
            Resources.close(inserter);
        }
    }
}
