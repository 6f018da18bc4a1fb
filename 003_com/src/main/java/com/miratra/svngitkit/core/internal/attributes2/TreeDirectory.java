/*
 * In-memory Git tree: a list of child nodes in which each subdirectory is itself a TreeDirectory,
 * read from a repository tree object and written back as one. Writing serializes a sorted copy of
 * the entries in raw Git tree format and inserts it through JGit. Names are ordered by their
 * encoded bytes, with a '/' added to directory names. writeTreeRecursive writes subtrees first, so
 * each parent sees their new ids. File modes map to EntryType kinds, with the executable bit kept
 * in the copied flag.
 */
package com.miratra.svngitkit.core.internal.attributes2;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.encoding.TextSource;
import com.miratra.svngitkit.core.internal.filter.GitObjectWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class TreeDirectory extends TreeEntry implements Iterable {
private final ArrayList entries;

/**
 * A new directory has an empty path and no id. addDirectory and readTreeRecursive set the name
 * afterwards.
 */
public TreeDirectory() {
super(false);
this.entries = new ArrayList();
setCommitId((CommitId) null);
setPath("");
}

@Override
public Iterator iterator() {
return this.entries.iterator();
}

public boolean isEmpty() {
return size() == 0;
}

public void add(SvnNode entry) {
this.entries.add(entry);
}

public void remove(SvnNode item) {
this.entries.remove(item);
}

/**
 * Removes only the first entry with that name, since findEntry returns the first match.
 */
public void removeByName(String name) {
SvnNode node = findEntry(name);
if (node != null) {
remove(node);
}
}

public TreeDirectory addDirectory(String name) {
TreeDirectory entry = new TreeDirectory();
entry.setPath(name);
entry.setCopied(false);
entry.setCommitId((CommitId) null);
this.entries.add(entry);
return entry;
}

/**
 * Returns null when the name is taken by a node of another kind, for example when directory "lib"
 * is asked for and "lib" is a file.
 */
public TreeDirectory getOrAddDirectory(String name) {
SvnNode node = findEntry(name);

if (node != null) {
return node.getKind() == EntryType.TREE ? (TreeDirectory) node : null;
} else {
return addDirectory(name);
}
}

public TreeEntry addFile(String name) {
TreeEntry node = new TreeEntry(name, true);
this.entries.add(node);
return node;
}

/**
 * Only FILE counts, so a symlink with this name also gives null.
 */
public TreeEntry getOrAddFile(String name) {
SvnNode node = findEntry(name);

if (node != null) {
return node.getKind() == EntryType.FILE ? (TreeEntry) node : null;
} else {
return addFile(name);
}
}

/**
 * Linear scan with exact name comparison; the first match wins.
 */
public SvnNode findEntry(String name) {
for (Object o : this.entries) {
SvnNode node = (SvnNode) o;
if (node.getPath().equals(name)) {
return node;
}
}

return null;
}

public CommitId writeTree(GitContext provider) {
return writeTreeRecursive(provider, false, false);
}

/**
 * With writeSubTrees, the children are written first, so their ids are set before this tree's
 * bytes refer to them. Each call opens, flushes and closes its own inserter, and the new id is
 * also stored on this node.
 */
@SneakyThrows
public CommitId writeTreeRecursive(GitContext provider, boolean skipMissing, boolean writeSubTrees) {
if (writeSubTrees) {
for (Object o : this.entries) {
SvnNode node = (SvnNode) o;

if (node instanceof TreeDirectory) {
TreeDirectory directory = (TreeDirectory) node;
directory.writeTreeRecursive(provider, skipMissing, writeSubTrees);
}
}
}

ObjectInserter inserter;

try {
inserter = provider.getRepository().newObjectInserter();
} catch (Exception e) {
throw new GitKitException2(e.getMessage(), e);
}

byte[] data = serialize(skipMissing, provider.getPathMapper());

ObjectId tree;

try {
tree = inserter.insert(Constants.OBJ_TREE, data);
inserter.flush();
} catch (IOException e) {
throw GitKitException2.wrap(e);
} finally {
inserter.close();
}

CommitId treeId = CommitId.of(tree);
setCommitId(treeId);
return treeId;
}

/**
 * Writes only this level through the given writer, with no skipping and no subtree writes. The id
 * is not stored on this node.
 */
public CommitId writeTreeWith(GitObjectWriter writer, TextSource pathMapper) throws GitKitException2 {
byte[] data = serialize(false, pathMapper);
ObjectId treeId = writer.insertTree(data);
if (treeId == null) {
throw new GitKitException2("An error occurred while writing tree object");
}
return CommitId.of(treeId);
}

/**
 * Works on a sorted copy, so the entries list keeps its order. Each record is the mode, a space,
 * the encoded name, a NUL byte and the raw object id. With skipMissing, entries without an id are
 * left out.
 */
@SneakyThrows
public byte[] serialize(boolean skipMissing, TextSource pathMapper) {
ByteArrayOutputStream out = new ByteArrayOutputStream();
List sortedEntries = new ArrayList(this.entries);
sortEntries(pathMapper, sortedEntries);

for (Object o : sortedEntries) {
SvnNode item = (SvnNode) o;

CommitId id = item.getCommitId();
if (skipMissing && id == null) {
continue;
}
FileMode fileMode = toFileMode(item);
String path = item.getPath();
Log.check(id);
Log.check((Object) path);

try {
fileMode.copyTo(out);
out.write(' ');
out.write(pathMapper.encode(path));
out.write(0);

// entries without an id are written with the zero id
if (id != null) {
id.writeRawTo(out);
} else {
CommitId.zero().writeRawTo(out);
}
} catch (IOException e) {
throw GitKitException2.wrap(e);
}
}

return out.toByteArray();
}

/**
 * Kinds whose isFile is false get a trailing slash, which follows Git tree order. Directory "a"
 * sorts as "a/", after file "a.txt", because '.' is 0x2E and '/' is 0x2F.
 */
private static void sortEntries(TextSource pathMapper, List sortedEntries) throws GitKitException2 {
Map sortKeys = new HashMap();

for (Object sortedEntry : sortedEntries) {
SvnNode node = (SvnNode) sortedEntry;
String pathToSort = node.getKind().isFile() ? node.getPath() : node.getPath() + '/';
sortKeys.put(node, pathMapper.encode(pathToSort));
}

Collections.sort(sortedEntries, new EntryComparator(sortKeys));
}

/**
 * Compares unsigned bytes up to the shorter length. If all of them match, the shorter array sorts
 * first, so "ab" comes before "abc".
 */
static int compareBytes(byte[] a, byte[] b) {
int lenCommon = Math.min(a.length, b.length);
for (int i = 0; i < lenCommon; i++) {
if (a[i] != b[i]) {
return compareByte(a[i], b[i]);
}
}

if (a.length == b.length) {
return 0;
} else {
if (a.length < b.length) {
return -1;
} else {
return 1;
}
}
}

/**
 * Masking gives values from 0 to 255, so a byte 0xC3 (195) sorts after 'z' (122) rather than as a
 * negative number.
 */
private static int compareByte(byte b1, byte b2) {
return (b1 & 0xFF) - (b2 & 0xFF);
}

public void readTree(GitContext provider, CommitId id) {
readTreeRecursive(provider, id, false);
}

/**
 * Walks only the direct children of the tree and stores each one's base name, id and kind, after
 * setting this node's id. When recursive is set, each child directory then reads its own tree from
 * its id.
 */
@SneakyThrows
public void readTreeRecursive(GitContext provider, CommitId id, boolean recursive) {
Repository repository = provider.getRepository();
TextSource mapper = provider.getPathMapper();
setCommitId(id);

TreeWalk treeWalk;

try {
treeWalk = new TreeWalk(repository);
treeWalk.reset();
treeWalk.addTree(CommitId.toObjectId(id));
} catch (IOException e) {
throw new GitKitException2("Cannot parse tree " + id, e);
}

treeWalk.setRecursive(false);
treeWalk.setFilter(TreeFilter.ALL);

try {
while (treeWalk.next()) {
String path = PathUtils.getBaseName(mapper.decode(treeWalk.getRawPath()));
FileMode mode = treeWalk.getFileMode(0);
CommitId entryId = CommitId.of(treeWalk.getObjectId(0));
// Only mode TREE creates a nested directory object; every other mode becomes a plain entry.
TreeEntry entry = mode == FileMode.TREE ? new TreeDirectory() : new TreeEntry();
entry.setPath(path);
entry.setCommitId(entryId);
applyFileMode(entry, mode);
if (entry.getKind().isDirectory() && !FileMode.TREE.equals(mode)) {
Log.getInstance().info("A record with mode " + mode.toString() + " is considered as \"tree\" in " + id);
}
add(entry);
}
} catch (IOException e) {
throw GitKitException2.wrap(e);
}

if (recursive) {
for (Object o : this.entries) {
SvnNode item = (SvnNode) o;
if (item instanceof TreeDirectory) {
TreeDirectory directory = (TreeDirectory) item;
directory.readTreeRecursive(provider, directory.getCommitId(), recursive);
}
}
}
}

public int size() {
return this.entries.size();
}

public void sort(Comparator comparator) {
Collections.sort(this.entries, comparator);
}

/**
 * Regular and executable files both become FILE and differ only in the copied flag. Any mode not
 * listed here throws.
 */
private static void applyFileMode(SvnNode item, FileMode mode) {
if (mode == FileMode.REGULAR_FILE) {
item.setKind(EntryType.FILE);
item.setCopied(false);
} else if (mode == FileMode.EXECUTABLE_FILE) {
item.setKind(EntryType.FILE);
item.setCopied(true);
} else if (mode == FileMode.SYMLINK) {
item.setKind(EntryType.SYMLINK);
} else if (mode == FileMode.TREE) {
item.setKind(EntryType.TREE);
} else if (mode == FileMode.GITLINK) {
item.setKind(EntryType.GITLINK);
} else {
throw new UnsupportedOperationException();
}
}

/**
 * Reverse of applyFileMode. A kind with no matching Git mode throws.
 */
private static FileMode toFileMode(SvnNode item) {
EntryType kind = item.getKind();

if (kind == EntryType.FILE) {
return item.isCopied() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
}
if (kind == EntryType.SYMLINK) {
return FileMode.SYMLINK;
}
if (kind == EntryType.TREE) {
return FileMode.TREE;
}
if (kind == EntryType.GITLINK) {
return FileMode.GITLINK;
}
throw new UnsupportedOperationException();
}
}
