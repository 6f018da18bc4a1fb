package com.miratra.svngitkit.core.internal.ignore;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TreeFormatter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNProperty;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Config2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.encoding.TextSource;
import com.miratra.svngitkit.core.internal.eol.IgnoreProperty;
import com.miratra.svngitkit.core.internal.properties.TreeNodeEditor;

/** .gitignore files <-> svn:ignore values, as IgnoreProperty drives them. */
class IgnoreTranslationTest {

    /**
     * The same encoding parses and writes back the .gitignore bytes, so results compare as UTF-8
     * text.
     */
    private static final TextSource TEXT = TextSource.PLAIN_ENCODING;

    @TempDir
    File tmp;

    private static IgnoreFileSet load(String dir, String gitignore) {
        IgnoreFileSet set = new IgnoreFileSet();
        set.addIgnoreFile(IgnoreLoader.parseIgnore(dir, gitignore.getBytes(StandardCharsets.UTF_8), TEXT));
        return set;
    }

    /**
     * The svn:ignore value the set gives directory dir, one entry per line, each ending in a
     * newline.
     */
    private static String svnIgnore(IgnoreFileSet set, String dir) {
        NameCollector names = NameCollector.create(dir);
        set.collectNames(names);
        return names.toText();
    }

    /**
     * The text of dir's .gitignore section, decoded as UTF-8 to match the bytes load was given.
     */
    private static String gitignore(IgnoreFileSet set, String dir) {
        return new String(set.getSection(dir).toBytes(TEXT), StandardCharsets.UTF_8);
    }

    /** A bare repository in tmp whose tree holds a root .gitignore and the one file src/srcFile. */
    private ObjectId treeWith(String rootGitignore, String srcFile, String srcContent) throws Exception {
        // A bare repository: the tree is only stored as objects and nothing is checked out.
        try (Repository git = Git.init().setBare(true).setDirectory(tmp).call().getRepository();
             ObjectInserter inserter = git.newObjectInserter()) {
            TreeFormatter src = new TreeFormatter();
            src.append(srcFile, FileMode.REGULAR_FILE,
                    inserter.insert(Constants.OBJ_BLOB, srcContent.getBytes(StandardCharsets.UTF_8)));
            TreeFormatter root = new TreeFormatter();
            root.append(".gitignore", FileMode.REGULAR_FILE,
                    inserter.insert(Constants.OBJ_BLOB, rootGitignore.getBytes(StandardCharsets.UTF_8)));
            // The src tree is inserted first because the root tree refers to it by id.
            root.append("src", FileMode.TREE, inserter.insert(src));
            ObjectId tree = inserter.insert(root);
            // Flushed before returning so the repository opened afterwards can read the objects.
            inserter.flush();
            return tree;
        }
    }

    @Test
    void gitignoreLinesBecomeSvnIgnoreOfTheDirectoryTheyApplyTo() {
        // A comment and a negated line give no svn:ignore entry, "/build" loses its slash on the
        // root, "*.log" applies to every directory, and "sub/x" shows up only on sub, as "x".
        IgnoreFileSet set = load("", "# comment\n*.log\n/build\n!keep\nsub/x\n");
        assertEquals("*.log\nbuild\n", svnIgnore(set, ""));
        assertEquals("*.log\nx\n", svnIgnore(set, "sub"));
    }

    @Test
    void addedSvnIgnoreEntryIsWrittenAsAnAnchoredLine() {
        IgnoreFileSet set = load("", "*.log\n");
        // false adds the entry; written as "/target" so it matches only in this directory, as
        // svn:ignore does.
        set.applyPattern(PropertyFinder.create("", "target", false));
        assertEquals("*.log\n/target\n", gitignore(set, ""));
    }

    @Test
    void removedSvnIgnoreEntryDropsItsLine() {
        IgnoreFileSet set = load("", "/build\n/target\n");
        // true removes the entry, and with it the "/build" line.
        set.applyPattern(PropertyFinder.create("", "build", true));
        assertEquals("/target\n", gitignore(set, ""));
    }

    /** svn:ignore that IgnoreProperty reads from a Git tree: a subdirectory gets no anchored root pattern. */
    @Test
    void anchoredRootPatternsStayOnTheRoot() throws Exception {
        // src holds a.c only so that the src tree exists.
        ObjectId tree = treeWith("/*.tmp\n/build\n*.log\n", "a.c", "");
        GitSvnRepository repository = GitSvnRepository.open(tmp, null, Config2.NOOP);
        TreeNodeEditor item = new TreeNodeEditor(repository, CommitId.of(tree));
        IgnoreProperty ignore = new IgnoreProperty(repository, null, null);
        // visitTree reads the tree's .gitignore files before update and readProperties.
        ignore.visitTree(item, "", false);
        item.update();
        // On the root the anchors are dropped and the line order is kept.
        assertEquals("*.tmp\nbuild\n*.log\n", ignore.readProperties(item, "").get(SVNProperty.IGNORE).getString());

        item.setPath("src");

        // In src only the unanchored "*.log" applies.
        assertEquals("*.log\n", ignore.readProperties(item, "src").get(SVNProperty.IGNORE).getString());
    }

    /** A subdirectory's own .gitignore is read below the root one. */
    @Test
    void nestedGitignoreAddsToTheRootOne() throws Exception {
        // The file in src is itself named .gitignore, so src gets its own ignore file holding
        // "*.o".
        ObjectId tree = treeWith("*.log\n", ".gitignore", "*.o\n");
        GitSvnRepository repository = GitSvnRepository.open(tmp, null, Config2.NOOP);
        TreeNodeEditor item = new TreeNodeEditor(repository, CommitId.of(tree));
        IgnoreProperty ignore = new IgnoreProperty(repository, null, null);
        ignore.visitTree(item, "", false);
        item.update();
        item.setPath("src");

        // Root entries come first, then those of src's own file.
        assertEquals("*.log\n*.o\n", ignore.readProperties(item, "src").get(SVNProperty.IGNORE).getString());
    }
}
