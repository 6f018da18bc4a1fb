/*
 * Finds working-tree files whose line endings no longer fit the text and eol attributes from the
 * repository's .gitattributes files. snapshot reads every indexed .gitattributes once, feeding
 * both an AttributesCollector and a DigestCollector through a CompositeVisitor, and keeps the
 * resulting resolver and digest as a baseline; create keeps neither. isUnchanged re-reads the
 * attributes files and compares digests. listChangedFiles builds a fresh resolver, walks the
 * merged index entries, skips those whose text and eol attributes pass the check against the
 * baseline, and hands the rest to an EolChecker. Without a baseline every entry is checked, and
 * isUnchanged returns false.
 */
package com.miratra.svngitkit.core.internal.lineendings;

import com.miratra.svngitkit.core.internal.EolConvertingStream;
import com.miratra.svngitkit.core.internal.ignore.TextAttributes;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Config2;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.encoding.TextSource;
import com.miratra.svngitkit.core.internal.eol2.EolStyle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import lombok.SneakyThrows;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.util.IO;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkingCopyState {

    private final Repository repository;
    /**
     * Null for instances from create. scanChanges then receives null as previous and visits every
     * merged entry.
     */
    @Nullable
    private final AttributeResolver resolver;
    /**
     * Null for instances from create, which makes isUnchanged return false.
     */
    @Nullable
    private final byte[] digest;
    private final TextSource config;
    private final Config2 settings;

    public static WorkingCopyState create(Repository repository, TextSource config, @NotNull Config2 settings) {
        return new WorkingCopyState(repository, null, null, config, settings);
    }

    /**
     * Attributes and digest come from the same single pass, so both describe the same
     * .gitattributes content.
     */
    public static WorkingCopyState snapshot(Repository repository, TextSource config, @NotNull Config2 settings) throws GitKitException2 {
        AttributesCollector collector = new AttributesCollector(repository);
        DigestCollector digestCollector = new DigestCollector();
        collectAttributes(repository, config, new CompositeVisitor(collector, digestCollector));
        return new WorkingCopyState(repository, collector.getResolver(), digestCollector.getDigest(), config, settings);
    }

    private WorkingCopyState(@NotNull Repository repository, @Nullable AttributeResolver resolver, @Nullable byte[] digest, @NotNull TextSource config, @NotNull Config2 settings) {
        this.repository = repository;
        this.resolver = resolver;
        this.digest = digest;
        this.config = config;
        this.settings = settings;
    }

    /**
     * Only .gitattributes data is fed to the DigestCollector here, so the result reflects changes
     * to those files, not to other files.
     */
    public boolean isUnchanged() {
        if (digest == null) {
            return false;
        }
        DigestCollector digestCollector = new DigestCollector();
        collectAttributes(repository, config, digestCollector);
        byte[] currentDigest = digestCollector.getDigest();
        return Arrays.equals(digest, currentDigest);
    }

    public Collection<File> listChangedFiles() throws GitKitException2 {
        // A fresh resolver is built on each call, while the stored baseline resolver is never
        // replaced. Repeated calls therefore compare against the same snapshot.
        AttributesCollector collector = new AttributesCollector(repository);
        collectAttributes(repository, config, collector);
        AttributeResolver currentResolver = collector.getResolver();
        Collection<File> result = new ArrayList<File>();
        scanChanges(repository, currentResolver, resolver, config, settings, new EolChecker(result));
        return result;
    }

    // Passes the content of every indexed .gitattributes file (working tree copy if present, blob otherwise) to the visitor.
    @SneakyThrows
    private static void collectAttributes(@NotNull Repository repository, @NotNull TextSource config, @NotNull BlobVisitor visitor) {
        try {
            TreeWalk treeWalk = new TreeWalk(repository);
            // Reads the index rather than HEAD, so only .gitattributes paths present in the index
            // are visited.
            DirCache dirCache = new DirCache(repository.getIndexFile(), repository.getFS());
            dirCache.read();
            treeWalk.addTree(new DirCacheIterator(dirCache));
            treeWalk.setFilter(PathSuffixFilter.create(".gitattributes"));
            treeWalk.setRecursive(true);
            Constants.newMessageDigest().reset();
            File workTree = repository.getWorkTree();
            while (treeWalk.next()) {
                final String name = config.decode(treeWalk.getRawPath());
                byte[] data;
                File attrsFile = new File(workTree, name);
                // The working-tree copy wins, so unsaved-to-index edits count; a file deleted from
                // disk falls back to its indexed blob.
                if (attrsFile.exists()) {
                    data = IO.readFully(attrsFile);
                } else {
                    CommitId objectId = CommitId.ofNonZero(treeWalk.getObjectId(0));
                    data = CommitBuilders.readBlob(repository, objectId);
                }
                // The parent path of the attributes file is the key, the same directory key
                // AttributeResolver looks up for files in that directory.
                final String path = PathUtils.getParent(name);
                visitor.visit(path, data);
            }
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    // Visits merged index entries whose text/eol attributes differ from the previous ones (all entries if there are none).
    @SneakyThrows
    private static CommitId scanChanges(@NotNull Repository repository,
                                        @NotNull AttributeResolver current,
                                        @Nullable AttributeResolver previous,
                                        @NotNull TextSource config,
                                        @NotNull Config2 settings,
                                        @NotNull EntryVisitor visitor) {
        try {
            // Throws when HEAD cannot be resolved, so listChangedFiles fails on a repository
            // without commits.
            final CommitId headId = headTree(repository);
            final TreeWalk treeWalk = new TreeWalk(repository);

            final DirCache dirCache = new DirCache(repository.getIndexFile(), repository.getFS());
            dirCache.read();
            treeWalk.addTree(new DirCacheIterator(dirCache));
            treeWalk.setRecursive(true);
            // One object is read from the repository config and passed to every visit call.
            final org.eclipse.jgit.treewalk.a workingTreeIterator = (org.eclipse.jgit.treewalk.a)repository.getConfig().get(org.eclipse.jgit.treewalk.a.a);
            while (treeWalk.next()) {
                final String name = config.decode(treeWalk.getRawPath());
                final FileMode fileMode = treeWalk.getFileMode(0);
                if (fileMode.equals(FileMode.TREE)) {
                    continue;
                }
                final DirCacheIterator dirCacheIterator = treeWalk.getTree(DirCacheIterator.class);
                if (dirCacheIterator != null) {
                    final DirCacheEntry dirCacheEntry = dirCacheIterator.getDirCacheEntry();
                    // Entries in a conflicted (unmerged) state are skipped, so conflicted files
                    // are never reported.
                    if (!dirCacheEntry.isMerged()) {
                        continue;
                    }
                }
                final ObjectId objectId = treeWalk.getObjectId(0);
                TextAttributes attributes = current.getAttributes(name);
                // Entries are skipped only when both the text and eol values pass
                // org.eclipse.jgit.util.a.a against the baseline. For example, adding eol=crlf for
                // *.txt sends every .txt entry to the visitor.
                if (previous != null) {
                    TextAttributes prevAttributes = previous.getAttributes(name);
                    if (org.eclipse.jgit.util.a.a(prevAttributes.getText(), attributes.getText())
                            && org.eclipse.jgit.util.a.a(prevAttributes.getEol(), attributes.getEol())) {
                        continue;
                    }
                }
                visitor.visit(name, treeWalk.getFileMode(0), CommitId.ofNonZero(objectId), repository, workingTreeIterator, settings, attributes);
            }
            return headId;
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    @NotNull
    @SneakyThrows
    private static CommitId headTree(Repository repository) {
        try {
            ObjectId head = repository.resolve(Constants.HEAD);
            if (head == null) {
                throw new GitKitException2("Repository has no HEAD.");
            }
            RevWalk revWalk = new RevWalk(repository);
            try {
                RevCommit commit = CommitBuilders.parseCommit(revWalk, head);
                RevTree tree = commit.getTree();
                return CommitId.ofNonZero(tree.getId());
            } finally {
                // The RevWalk is disposed in finally, whether or not parsing the commit fails.
                revWalk.dispose();
            }
        } catch (IOException e) {
            throw GitKitException2.wrap(e);
        }
    }

    // Compares the file with the stream after converting both to LF line endings; closes both.
    static boolean sameContent(File file, InputStream refStream) throws IOException {
        BufferedInputStream fileStream = new BufferedInputStream(new FileInputStream(file));
        try {
            try {
                BufferedInputStream file2Stream = new BufferedInputStream(fileStream);
                return streamsEqual(new EolConvertingStream(file2Stream, EolStyle.LF),
                        new EolConvertingStream(new BufferedInputStream(refStream), EolStyle.LF));
            } finally {
                refStream.close();
            }
        } finally {
            fileStream.close();
        }
    }

    /**
     * Reads one byte from each stream per loop until both report end of stream. A stream that ends
     * early gives -1 against a byte and returns false: "ab" against "abc" fails on the third read.
     * Neither stream is closed here; callers close them.
     */
    static boolean streamsEqual(InputStream in1, InputStream in2) throws IOException {
        while (true) {
            int l = in1.read();
            int r = in2.read();
            if (l < 0 && r < 0) {
                return true;
            }
            if (l != r) {
                return false;
            }
        }
    }
}
