/*
 * Detects line-ending changes caused by edits to .gitattributes. Through a ContentSink, one walk
 * of the indexed .gitattributes files, preferring work-tree copies, can build an AttributeCache
 * snapshot and a digest of their bytes. isUnchanged digests the files again and compares the
 * result with the stored digest. listChangedFiles builds a fresh cache and walks every indexed
 * file. It passes a file to EolChangeChecker only when its text or eol setting differs from the
 * snapshot; with no snapshot, every file is passed.
 */
package com.miratra.svngitkit.core.internal.attributes;

import com.miratra.svngitkit.core.internal.encoding.TextSource;

import com.miratra.svngitkit.core.internal.ignore.AttrValue;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.FileSystemPolicy;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.eol2.EolStyle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.util.IO;
import org.jallefen.lib.config.CoreConfig;

public class WorkTreeChangeDetector {

    private final Repository repository;
    /**
     * Attributes as they were when the detector was built; null when it was built through open.
     */
    private final AttributeCache cache;
    /**
     * Null when built through open, which makes isUnchanged return false.
     */
    private final byte[] expectedDigest;
    private final TextSource attributeIndex;
    private final FileSystemPolicy options;

    public static WorkTreeChangeDetector open(final Repository repository,
            final TextSource attributeIndex, final FileSystemPolicy options) {
        // With no snapshot, listChangedFiles sends every indexed file to the checker.
        return new WorkTreeChangeDetector(repository, null, null, attributeIndex, options);
    }

    public static WorkTreeChangeDetector openWithDigest(Repository repository,
            final TextSource attributeIndex, final FileSystemPolicy options) throws GitKitException2 {
        AttributeLoader cacheBuilder = new AttributeLoader(repository);
        DigestSink digestCalculator = new DigestSink();

        CompositeSink sink = new CompositeSink(cacheBuilder, digestCalculator);
        // One pass feeds both sinks, so the snapshot cache and the digest come from the same
        // bytes.
        feedAttributeFiles(repository, attributeIndex, sink);

        return new WorkTreeChangeDetector(
                repository,
                cacheBuilder.getCache(),
                digestCalculator.getDigest(),
                attributeIndex,
                options);
    }

    /**
     * Compares a work-tree file with a stream after turning both sides' line endings into LF.
     * Example: "a\r\nb" and "a\nb" are equal here. The given stream and the file are both closed,
     * even when the comparison throws.
     */
    static boolean contentEquals(File file, InputStream stream) throws IOException {
        BufferedInputStream bufferedFile = new BufferedInputStream(new FileInputStream(file));

        InputStream eolWorkStream = new BufferedInputStream(bufferedFile);
        InputStream eolHeadStream = new BufferedInputStream(stream);

        try {
            InputStream lfWorkStream = new EolTranslatingStream(eolWorkStream, EolStyle.LF);
            InputStream lfHeadStream = new EolTranslatingStream(eolHeadStream, EolStyle.LF);

            return streamsEqual(lfWorkStream, lfHeadStream);
        } finally {
            try {
                stream.close();
            } finally {
                bufferedFile.close();
            }
        }
    }

    /**
     * Compares one byte at a time. The result is true only if both streams end on the same step.
     * Example: "ab" against "a" compares 'b' with -1 and returns false.
     */
    static boolean streamsEqual(InputStream in1, InputStream in2) throws IOException {
        while (true) {
            int char1 = in1.read();
            int char2 = in2.read();
            if (char1 < 0 && char2 < 0) {
                return true;
            }
            if (char1 != char2) {
                return false;
            }
        }
    }

    private WorkTreeChangeDetector(final Repository repository,
                                   final AttributeCache cache, final byte[] expectedDigest,
                                   final TextSource attributeIndex, final FileSystemPolicy options) {
        this.repository = repository;
        this.cache = cache;
        this.expectedDigest = expectedDigest;
        this.attributeIndex = attributeIndex;
        this.options = options;
    }

    public boolean isUnchanged() {
        if (this.expectedDigest == null) {
            return false;
        }

        final DigestSink sink = new DigestSink();
        // The digest covers only the bytes in walk order, not the directory paths.
        feedAttributeFiles(this.repository, this.attributeIndex, sink);

        final byte[] nativeDigest = sink.getDigest();
        return Arrays.equals(this.expectedDigest, nativeDigest);
    }

    public Collection listChangedFiles() throws GitKitException2 {
        final AttributeLoader loader = new AttributeLoader(this.repository);
        // The current cache is rebuilt on every call, so edits made after the detector was built
        // are seen.
        feedAttributeFiles(this.repository, this.attributeIndex, loader);
        final AttributeCache currentCache = loader.getCache();

        final List files = new ArrayList();
        walkChangedFiles(
                this.repository,
                currentCache,
                this.cache, this.attributeIndex, this.options,
                new EolChangeChecker(files));
        return files;
    }

    @SneakyThrows
    private static CommitId resolveHeadTree(final Repository repository) {
        try {
            final ObjectId headId = repository.resolve(Constants.HEAD);
            if (headId == null) {
                throw new GitKitException2("Repository has no HEAD.");
            }

            final RevWalk revWalk = new RevWalk(repository);
            try {
                return CommitId.of(ExecutableSupport.parseCommit(revWalk, headId).getTree().getId());
            } finally {
                revWalk.dispose();
            }
        } catch (IOException ex) {
            throw GitKitException2.wrap(ex);
        }
    }

    @SneakyThrows
    private static void feedAttributeFiles(final Repository repository, final TextSource attributeIndex, final ContentSink sink) {
        try {
            final TreeWalk walk = new TreeWalk(repository);
            final DirCache cache = new DirCache(repository.getIndexFile(), repository.getFS());
            cache.read();
            walk.addTree(new DirCacheIterator(cache));
            walk.setFilter(PathSuffixFilter.create(".gitattributes"));
            walk.setRecursive(true);

            final MessageDigest digest = Constants.newMessageDigest();
            digest.reset();

            final File workDir = repository.getWorkTree();
            while (walk.next()) {
                // Raw index paths are decoded into strings by the supplied TextSource.
                final String attrPath = attributeIndex.decode(walk.getRawPath());

                // Prefer the work tree copy, fall back to the indexed blob.
                final File workTreeFile = new File(workDir, attrPath);
                // A work-tree copy, even one that has not been staged, wins over the indexed blob,
                // so the result reflects edits that are not yet in the index.
                final byte[] workTreeData = workTreeFile.exists() ? IO.readFully(workTreeFile) : null;

                final byte[] nativeData;
                if (workTreeData != null) {
                    nativeData = workTreeData;
                } else {
                    final ObjectId id = walk.getObjectId(0);
                    nativeData = ExecutableSupport.readBlob(repository, CommitId.of(id));
                }

                // Sinks receive the directory, not the file path, because the cache is keyed by
                // directory.
                sink.accept(PathUtils.getParent(attrPath), nativeData);
            }
        } catch (IOException ex) {
            throw GitKitException2.wrap(ex);
        }
    }

    @SneakyThrows
    private static CommitId walkChangedFiles(final Repository repository,
                                             final AttributeCache currentCache, final AttributeCache headCache,
                                             TextSource attributeIndex, final FileSystemPolicy options, final EntryProcessor processor) {
        try {
            // Resolved first, so a repository with no HEAD fails before any entry is checked.
            final CommitId headTreeId = resolveHeadTree(repository);

            final TreeWalk treeWalk = new TreeWalk(repository);
            final DirCache cache = new DirCache(repository.getIndexFile(), repository.getFS());
            cache.read();
            treeWalk.addTree(new DirCacheIterator(cache));
            treeWalk.setRecursive(true);

            final CoreConfig coreConfig = repository.getConfig().get(CoreConfig.PARSER);

            while (treeWalk.next()) {
                final String path = attributeIndex.decode(treeWalk.getRawPath());

                if (treeWalk.getFileMode(0).equals(FileMode.TREE)) {
                    continue;
                }

                final ObjectId blobId = treeWalk.getObjectId(0);

                // Current attributes are always the ones used for the conversion check.
                final AttributeState state = currentCache.getAttributes(path);

                // Consider only files whose text/eol attributes changed.
                if (headCache != null) {
                    final AttributeState headState = headCache.getAttributes(path);
                    final AttrValue headTextMode = headState.getTextMode();
                    final AttrValue headEolMode = headState.getEolMode();

                    final AttrValue textMode = state.getTextMode();
                    final AttrValue eolMode = state.getEolMode();

                    // Objects.equals treats two nulls as equal. Example: text=auto in the snapshot
                    // and text=auto with eol=crlf now differ in eol, so the file is checked.
                    if (java.util.Objects.equals(headTextMode, textMode)
                            && java.util.Objects.equals(headEolMode, eolMode)) {
                        continue;
                    }
                }

                processor.processEntry(path, treeWalk.getFileMode(0), CommitId.of(blobId), repository, coreConfig, options, state);
            }

            return headTreeId;
        } catch (IOException ex) {
            throw GitKitException2.wrap(ex);
        }
    }

}
