/*
 * Stores Subversion properties in an in-memory Git attribute set and reads them back.
 * writeProperty turns a property name into an attribute name with the svn_ or svnc_ prefix. It
 * stores the value as URL-encoded text, or as base64 behind a marker; a value too long for the
 * line-ending mode's limit goes into a blob file in the tree instead, and the attribute is only
 * set. loadProperty, reached through visitValues and SvnPropertyVisitor, reverses each step.
 * Deletions go through removeMatching, which scans with FilteredAttributeScan and then prunes
 * attribute files and the directories they leave empty.
 */
package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.internal.eol.PropertySink;

import com.miratra.svngitkit.core.internal.ignore.AttrValue;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.AuthMode;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.attributes2.TreeEntry;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.attributes2.TreeDirectory;
import com.miratra.svngitkit.core.internal.ignore.AttrFilter;
import com.miratra.svngitkit.core.internal.ignore.AttrSetting;
import com.miratra.svngitkit.core.internal.ignore.AttributeFile;
import com.miratra.svngitkit.core.internal.ignore.AttributeFileSet;
import com.miratra.svngitkit.core.internal.ignore.Handler;
import com.miratra.svngitkit.core.internal.ignore.IgnoreException;
import com.miratra.svngitkit.core.internal.ignore.IgnoreFilter;
import com.miratra.svngitkit.core.internal.ignore.IgnoreLoader;
import com.miratra.svngitkit.core.internal.ignore.PropertyUpdater;
import com.miratra.svngitkit.core.internal.editor.DispatchState;
import com.miratra.svngitkit.core.internal.properties.AttributeLister;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Stores Subversion properties as Git attributes in a simulated attribute file.
 * Values too long for an attribute are stored in separate attribute files.
 */
public abstract class AttributesHandler extends BasePropertyHandler implements AttributeLister {
    /**
     * Attribute-name prefix for properties in the svn: namespace; isAttributeName and
     * toPropertyName depend on it.
     */
    public static final String SVN_PREFIX = "svn_";
    /**
     * Prefix for every other property name, e.g. a custom property becomes svnc_ followed by its
     * escaped name.
     */
    public static final String SVNC_PREFIX = "svnc_";
    /**
     * Shared by every instance and not reset here; checkOverwrite adds one for each differing
     * setting it finds.
     */
    public static int overwriteCount = 0;

    /**
     * Marks a value stored as base64 of raw bytes; text whose encoding starts with it gets a
     * leading backslash so loadProperty can tell the two apart.
     */
    private static final String BASE64_PREFIX = "base64encoded:";

    private final GitContext context;
    private final TreeDirectory rootTree;
    /**
     * Parsed on-disk attributes file, or null when none exists; only checkOverwrite reads it.
     */
    private AttributeFile fileAttributes;
    /**
     * Simulated in-memory attribute file gradually filled with the entries to write.
     */
    protected AttributeFileSet attributeSet;

    /**
     * Its result is passed to PropertyUpdater.create, checked by FilteredAttributeScan for file
     * matches and returned as isFinished by the visitors in this package.
     */
    public abstract boolean isEnabled();

    public AttributesHandler(final GitContext context, final TreeDirectory rootTree, final Branch pathResolver, final DispatchState dispatchState) {
        super(pathResolver, dispatchState);
        this.context = context;
        this.rootTree = rootTree;

        // Starts empty; setAttributeSet may replace it, and every later read and write then goes
        // to the new set.
        this.attributeSet = new AttributeFileSet();

        // Parsed once with an empty prefix; a missing or non-regular file leaves fileAttributes
        // null, which turns checkOverwrite into a no-op.
        final File attributeFile = context.getRepoLocation().getAttributesFile();
        if (attributeFile.isFile()) {
            Log.get().debug("Attributes loading started");
            fileAttributes = IgnoreLoader.parseAttributes("", FileUtil.readFile(attributeFile), context.getPathMapper());
            Log.get().debug("Attributes loading finished");
        } else {
            fileAttributes = null;
        }
    }

    /**
     * Final and empty: removing a path leaves the attribute set untouched.
     */
    @Override
    public final void removePath(NodeEntry parent, String path) {
    }

    public final void setAttributeSet(final AttributeFileSet attributeSet) {
        this.attributeSet = attributeSet;
    }

    /**
     * A null value removes entries whose raw attribute name equals name exactly, with no decoding,
     * unlike the deletion in writeProperty; any other value is merged in under patternPrefix.
     */
    protected final void setAttribute(final String patternPrefix, final String name, final AttrValue value) {
        if (value == null) {
            applyPathPredicate(patternPrefix, new ExactPathPredicate(this, name), false);
            return;
        }

        final PropertyUpdater section = PropertyUpdater.create(
            patternPrefix,
            new AttrSetting(name, value),
            isEnabled());
        attributeSet.visit(section);
    }

    /**
     * Writes attribute and its value to the simulated attribute file.
     *
     * @param patternPrefix file path pattern without trailing slash
     * @param name          property name
     * @param value         property value, or null to delete any previous entry
     * @return the written attribute, or null if nothing was written.
     */
    protected final AttrSetting writeProperty(final String patternPrefix, final String name, final SVNPropertyValue value) {
        // Deletion
        if (value == null) {
            // Matches by decoded property name through DecodedNameFilter, so name is the
            // Subversion property name, not the attribute name.
            applyNamePredicate(patternPrefix, new ExactNamePredicate(this, name), false);
            return null;
        }

        // A binary value with no string form is still stored as text when containsNonAscii finds
        // only bytes from 32 up; tabs, newlines and high bytes keep it binary.
        String str = value.getString();
        if (str == null && !containsNonAscii(value.getBytes())) {
            try {
                str = new String(value.getBytes(), "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                str = null;
            }
        }

        // Writing to an attribute when possible
        String encodedValue;
        final byte[] binaryValue;
        if (str != null) {
            try {
                // An encoding failure is logged and nothing is written; the method returns null,
                // as it does for a deletion.
                encodedValue = AuthMode.encodeUrl(str);
            } catch (final IgnoreException e) {
                Log.get().error(e.getMessage(), e);
                return null;
            }
            // Escapes text whose encoding starts with the marker, so loadProperty strips the
            // backslash and URL-decodes it instead of reading it as base64.
            if (encodedValue.startsWith(BASE64_PREFIX)) {
                encodedValue = "\\" + encodedValue;
            }

            try {
                // binaryValue holds what the blob file gets if the encoded text turns out too
                // long.
                binaryValue = str.getBytes("UTF-8");
            } catch (final UnsupportedEncodingException e1) {
                throw GitKitException2.wrap(e1);
            }
        } else {
            // Raw bytes are stored as the marker followed by their base64 form.
            binaryValue = value.getBytes();
            encodedValue = BASE64_PREFIX + AuthMode.encodeBase64(binaryValue);
        }
        final String attributeName = toAttributeName(name);

        // A value strictly shorter than the mode's limit is stored inline; at or above the limit
        // the attribute is only set to SET and the bytes go to a blob file.
        if (encodedValue.length() < context.getLineEndingMode().getMaxAttributeValueLength()) {
            final AttrSetting attributePtr = new AttrSetting(attributeName, AttrValue.of(encodedValue));
            final PropertyUpdater section = PropertyUpdater.create(patternPrefix, attributePtr, isEnabled());

            attributeSet.visit(section);
            return attributePtr;
        } else {
            final AttrSetting attributePtr = new AttrSetting(attributeName, AttrValue.SET);
            final PropertyUpdater section = PropertyUpdater.create(patternPrefix, attributePtr, isEnabled());

            attributeSet.visit(section);

            // The file sits at patternPrefix/attributeName, e.g. prefix a/b and attribute svnc_x
            // give a/b/svnc_x; getSubtree creates any missing directories on the way.
            final String attributeFile = joinPath(patternPrefix, attributeName);

            final TreeDirectory parent = getSubtree(rootTree, PathUtils.getParent(attributeFile));

            final SvnNode child = parent.getOrAddFile(PathUtils.getBaseName(attributeFile));
            ((TreeEntry) Log.assertNotNull(child)).setCommitId(context.writeBlob(binaryValue));

            return attributePtr;
        }
    }

    /**
     * Matches the raw attribute name; applyNamePredicate, by contrast, decodes names first.
     */
    protected final void applyPathPredicate(final String pathPrefix, final PathPredicate predicate, final boolean submoduleMatchExact) {
        removeMatching(pathPrefix, predicate, submoduleMatchExact);
    }

    protected final void applyNamePredicate(final String pathPrefix, final NamePredicate predicate, final boolean submoduleMatchExact) {
        // Wraps the predicate so it sees Subversion property names; names without the svn_ or
        // svnc_ prefix never match.
        removeMatching(pathPrefix, new DecodedNameFilter(this, predicate), submoduleMatchExact);
    }

    protected final void visitAttributes(final String folderPath, final Handler visitor) {
        // Filters the set by folderPath through AttrFilter and hands the matches to visitor
        // without decoding them.
        attributeSet.visit(AttrFilter.create(folderPath, visitor));
    }

    /**
     * Visits all values of required attribute
     * @param folderPath folder path
     * @param propertyVisitor visitor
     */
    protected final void visitValues(final String folderPath, final PropertySink propertyVisitor) {
        // folderPath is both the filter path and the prefix where loadProperty looks for the
        // attribute files of long values.
        attributeSet.visit(AttrFilter.create(folderPath, new SvnPropertyVisitor(this, folderPath, propertyVisitor)));
    }

    protected final void checkOverwrite(final String folderPath, final AttrSetting attribute) {
        if (fileAttributes == null) {
            return;
        }

        // A throwaway set holding only the on-disk file keeps the simulated entries out of this
        // lookup.
        final AttributeFileSet preAttributes = new AttributeFileSet();
        preAttributes.addFile(fileAttributes);

        final String[] oldValue = {null};
        preAttributes.visit(AttrFilter.create(folderPath, new AttributeValueCollector(this, attribute, oldValue)));
        // No earlier setting exists for this key, so there is nothing to warn about.
        if (oldValue[0] == null) {
            return;
        }

        // Compared with Objects.equals; a difference bumps the shared counter and logs a warning
        // naming the attributes file.
        if (!java.util.Objects.equals(attribute.getValue(), oldValue[0])) {
            overwriteCount++;
            Log.get().warn(context.getRepoLocation().getAttributesFile() + " overwrites '" + attribute.getKey() + "' attribute setting for " + folderPath);
        }
    }

    /**
     * Gets a folder node found in the source tree.
     *
     * @param rootTree navigation base tree
     * @param path     the path of the folder to get
     * @return the node found or null if not found
     */
    private TreeDirectory getTree(final TreeDirectory rootTree, final String path) {
        // Recurses up to the root, so a/b/c looks up a, then b inside it, then c; the empty string
        // is the root itself.
        if ("".equals(path)) {
            return rootTree;
        }

        final TreeDirectory parent = getTree(rootTree, PathUtils.getParent(path));
        // A missing ancestor makes the whole path missing, and null propagates up.
        if (parent == null) {
            return parent;
        }

        final SvnNode child = parent.findEntry(PathUtils.getBaseName(path));
        if (child == null) {
            return null;
        }

        // An existing entry on the path must be a directory; the assertion guards the cast.
        Log.assertTrue(child.getKind() == EntryType.TREE);
        return (TreeDirectory) child;
    }

    /**
     * Deletes attributes from the simulated attribute file that match the required path,
     * then removes their attribute files and the directories left empty.
     *
     * @param pathPrefix          file path pattern without trailing slash
     * @param attributeFilter     filter of the affected attribute names
     * @param submoduleMatchExact passed on to the attribute scan
     */
    private void removeMatching(final String pathPrefix, final PathPredicate attributeFilter, final boolean submoduleMatchExact) {
        final IgnoreFilter scan = new FilteredAttributeScan(this, pathPrefix, submoduleMatchExact, attributeFilter);
        attributeSet.visit(scan);
        // Maps each parent path String to a List of attribute-name Strings, as the casts below
        // expect.
        final Map matchingLastSections = scan.getMatchesByPath();
        for (final Object o : matchingLastSections.keySet()) {
            final String parentPath = (String) o;
            final List names = (List) matchingLastSections.get(parentPath);
            for (final Object o2 : names) {
                final String attributeName = (String) o2;
                String attributePath = joinPath(parentPath, attributeName);

                // Climbs upward, e.g. for a/b/svnc_x: remove svnc_x from a/b, stop if a/b still
                // has entries, otherwise remove b from a, and so on until a non-empty directory or
                // the empty root path is reached.
                while (true) {
                    if (attributePath == null || attributePath.length() <= 0) {
                        break;
                    }

                    final String parentParentPath = PathUtils.getParent(attributePath);
                    final String directoryName = PathUtils.getBaseName(attributePath);
                    attributePath = parentParentPath;

                    final TreeDirectory directory = getTree(rootTree, parentParentPath);
                    // A missing directory means nothing is left below it to prune.
                    if (directory == null) {
                        break;
                    } else {
                        directory.removeByName(directoryName);
                        if (directory.size() > 0) {
                            break;
                        }
                    }
                }
            }
        }
    }

    void loadProperty(final AttrSetting section, final String patternPrefix, final PropertySink visitor) {
        final String attributeName = section.getKey();

        // A name without either prefix yields null here; SvnPropertyVisitor filters those out with
        // isAttributeName before calling.
        final String propertyName = toPropertyName(attributeName);
        if (!visitor.accepts(propertyName)) {
            return;
        }

        final AttrValue value = section.getValue();
        // SET marks a value kept in a blob file; any other value is inline text.
        if (value != AttrValue.SET) {
            String valueStr = value.getRaw();
            // Not base64: strip the escape backslash that writeProperty added, then URL-decode, so
            // \base64encoded:… is decoded as base64encoded:….
            if (!valueStr.startsWith(BASE64_PREFIX)) {
                if (valueStr.startsWith("\\" + BASE64_PREFIX)) {
                    valueStr = valueStr.substring(1);
                }
                final String propertyValue;
                try {
                    propertyValue = AuthMode.decodeUrl(valueStr);
                } catch (final IgnoreException e) {
                    Log.get().error(e.getMessage(), e);
                    // A decoding error is logged and the property is skipped, so the visitor never
                    // receives it.
                    return;
                }
                visitor.store(propertyName, SVNPropertyValue.create(propertyValue));
            } else {
                final byte[] propertyValue;
                try {
                    // Base64 branch: the text after the marker is decoded and stored as a binary
                    // property value.
                    propertyValue = AuthMode.decodeBase64(valueStr.substring(BASE64_PREFIX.length()));
                    visitor.store(propertyName, SVNPropertyValue.create(propertyName, propertyValue));
                } catch (final IgnoreException e) {
                    Log.get().error(e.getMessage(), e);
                    return;
                }
            }
        } else {
            // Looks up the same patternPrefix/attributeName path that writeProperty used, but with
            // getTree, so a missing path gives a warning instead of new nodes.
            final String attributeFilePath = joinPath(patternPrefix, attributeName);
            final TreeDirectory parent = getTree(rootTree, PathUtils.getParent(attributeFilePath));
            final SvnNode child = parent != null ? parent.findEntry(PathUtils.getBaseName(attributeFilePath)) : null;
            if (child == null || child.getKind() != EntryType.FILE) {
                Log.get().warn("Attribute file " + attributeFilePath + " not found, though it should be present according to .gitattributes.");
                return;
            }

            final CommitId objectId = child.getCommitId();
            if (objectId == null) {
                Log.get().warn("Attribute file blob for " + attributeFilePath + " not found.");
                return;
            }

            // The blob holds the UTF-8 bytes of a text value or the raw bytes of a binary one, and
            // both are passed to SVNPropertyValue.create with the property name.
            visitor.store(propertyName, SVNPropertyValue.create(propertyName, context.readBlob(objectId)));
        }
    }

    /**
     * Gets a folder node found in the source tree.
     *
     * @param rootTree navigation base tree
     * @param path     this should NOT have trailing slash and
     *                 should point to an existing folder.
     * @return the node, it should not be null
     */
    private static TreeDirectory getSubtree(final TreeDirectory rootTree, final String path) {
        // Unlike getTree, this creates missing directories on the way down, so it returns no null;
        // the assertion guards the result of getOrAddDirectory.
        if ("".equals(path)) {
            return rootTree;
        }

        return Log.assertNotNull(getSubtree(rootTree, PathUtils.getParent(path)).getOrAddDirectory(PathUtils.getBaseName(path)));
    }

    /**
     * Joins a parent path with a name.
     *
     * @param parentName parent name
     * @param name       name
     * @return file path
     */
    private static String joinPath(final String parentName, final String name) {
        // Always inserts one slash, so parentName must have no trailing slash, e.g. a/b and svnc_x
        // give a/b/svnc_x.
        return parentName + "/" + name;
    }

    /**
     * svn:keywords and svn:needs-lock become svn_keywords and svn_needs-lock with no escaping;
     * other svn: names get SVN_PREFIX plus their escaped remainder, and every other name gets
     * SVNC_PREFIX plus the whole name escaped.
     */
    private static String toAttributeName(final String propertyName) {
        if (propertyName.equals("svn:keywords")) {
            return "svn:keywords".replace(":", "_");
        }

        if (propertyName.equals("svn:needs-lock")) {
            return "svn:needs-lock".replace(":", "_");
        }

        if (propertyName.startsWith("svn:")) {
            return SVN_PREFIX + AuthMode.escapeName(propertyName.substring("svn:".length()));
        }

        return SVNC_PREFIX + AuthMode.escapeName(propertyName);
    }

    static boolean isAttributeName(final String name) {
        return name.startsWith(SVN_PREFIX) || name.startsWith(SVNC_PREFIX);
    }

    static String toPropertyName(final String name) {
        // The two special names are checked before SVN_PREFIX, since both start with it and would
        // otherwise pass through unescapeName.
        if (name.equals("svn:keywords".replace(":", "_"))) {
            return "svn:keywords";
        }

        if (name.equals("svn:needs-lock".replace(":", "_"))) {
            return "svn:needs-lock";
        }

        if (name.startsWith(SVN_PREFIX)) {
            return "svn:" + AuthMode.unescapeName(name.substring(SVN_PREFIX.length()));
        }

        if (name.startsWith(SVNC_PREFIX)) {
            return AuthMode.unescapeName(name.substring(SVNC_PREFIX.length()));
        }

        return null;
    }

    private static boolean containsNonAscii(final byte[] buffer) {
        for (final byte c : buffer) {
            // Java bytes are signed, so every byte from 0x80 up is negative and caught by c < 32,
            // as are control characters such as tab and newline.
            if (c < 32 || c > 127) {
                return true;
            }
        }
        return false;
    }
}
