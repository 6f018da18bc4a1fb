/*
 * Translates between the Subversion properties svn:eol-style and svn:mime-type and three per-path
 * attributes named text, eol and svneol. Property changes come in through setProperty and
 * loadIfMissing and wait in the eolStyles and mimeTypes maps. flushMatching later turns the
 * pending entries for a directory's direct children into attribute settings, and may replace a
 * file's blob with LF-normalised content along the way. In the other direction, computeProperties
 * derives both properties from the attributes that apply to a path and caches the result per path,
 * and transformEntry uses the same attributes to filter file content. listEntries turns a property
 * rule set into attribute lines, and binary checks are memoised per path until clearState drops
 * them.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.EolConvertingStream;
import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.SpillBuffer;
import com.miratra.svngitkit.core.internal.eol2.EolRule;
import com.miratra.svngitkit.core.internal.eol2.ResolvedEolRule;
import com.miratra.svngitkit.core.internal.eol2.EolRules;
import com.miratra.svngitkit.core.internal.eol2.EolStyle;
import com.miratra.svngitkit.core.internal.eol2.MimeCategory;
import com.miratra.svngitkit.core.internal.eol2.StringEscaper;
import com.miratra.svngitkit.core.internal.eol2.SvnEolStyle;
import com.miratra.svngitkit.core.internal.eol2.TextAttribute;
import com.miratra.svngitkit.core.internal.filter.BlobContent;
import com.miratra.svngitkit.core.internal.filter.PathFilter;
import com.miratra.svngitkit.core.internal.properties.DirectoryEntry;
import com.miratra.svngitkit.core.internal.properties.WorkItem;
import com.miratra.svngitkit.core.internal.ignore.AttrSetting;
import com.miratra.svngitkit.core.internal.ignore.AttrValue;
import com.miratra.svngitkit.core.internal.ignore.AttributeLine;
import com.miratra.svngitkit.core.internal.ignore.IgnorePattern;
import com.miratra.svngitkit.core.internal.ignore.TextAttributes;
import com.miratra.svngitkit.core.internal.autoprops.EntryLister;
import com.miratra.svngitkit.core.internal.autoprops.PropertyRule;
import com.miratra.svngitkit.core.internal.autoprops.PropertyRuleSet;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class EolPropertyHandler extends AbstractAttributeHandler implements EntryLister {

    /**
     * The three attribute names that flushMatching writes and that the predicate in
     * reloadProperties matches.
     */
    public static Collection<String> KEYWORDS = Arrays.asList("text", "eol", "svneol");

    private final GitSvnRepository contentStore;
    /**
     * Pending property values by full path, written by putCachedProperty. A key with a null value
     * still counts as pending because lookups use containsKey.
     */
    private final Map<String, SVNPropertyValue> eolStyles;
    private final Map<String, SVNPropertyValue> mimeTypes;
    /**
     * Results of computeProperties by full path. They are reused only when both maps hold the
     * path, and flushMatching clears a path once it writes new attributes for it.
     */
    private final Map<String, SVNPropertyValue> cachedEolStyles;
    private final Map<String, SVNPropertyValue> cachedMimeTypes;
    /**
     * Memoised binary checks by full path. clearState and a successful flush remove entries.
     */
    private final Map<String, Boolean> binaryCache;
    /**
     * Paths marked by clearState. flushMatching re-evaluates them even when no property value is
     * pending.
     */
    private final Set<String> dirtyPaths;
    /**
     * Stays null until setIgnorePatterns is called, and isIgnored treats null as nothing ignored.
     */
    private Collection<String> ignorePatterns;
    /**
     * Paths whose attributes were reapplied by reloadProperties. flushMatching skips pending
     * entries under them, and loadIfMissing takes a path back out.
     */
    private Collection<String> controlledPaths;

    public EolPropertyHandler(@NotNull GitSvnRepository contentStore, @NotNull DirectoryEntry context, BranchBinding sourceBinding, @NotNull PathFilter pathFilter) {
        super(contentStore, context, sourceBinding, pathFilter);
        this.contentStore = contentStore;
        eolStyles = new HashMap<>();
        mimeTypes = new HashMap<>();
        cachedEolStyles = new HashMap<>();
        cachedMimeTypes = new HashMap<>();
        binaryCache = new HashMap<>();
        dirtyPaths = new HashSet<>();
        controlledPaths = new HashSet<>();
    }

    @Override
    public boolean isRecursive() {
        return false;
    }

    @Override
    public boolean acceptsProperty(String name) {
        return SVNProperty.EOL_STYLE.equals(name) || SVNProperty.MIME_TYPE.equals(name);
    }

    @Override
    public void flushMatching(WorkItem workItem, String ownerDirectory) {
        Set<String> cachedPaths = new HashSet<>();
        cachedPaths.addAll(eolStyles.keySet());
        cachedPaths.addAll(mimeTypes.keySet());
        cachedPaths.addAll(dirtyPaths);
        for (String cachedPath : cachedPaths) {
            // Paths that fail the ancestor check against ownerDirectory stay in the maps for a
            // later flush.
            if (!PathUtils.isAncestorPath(cachedPath, ownerDirectory, true)) {
                continue;
            }

            boolean containsEolStyle = eolStyles.containsKey(cachedPath);
            boolean containsMimetype = mimeTypes.containsKey(cachedPath);
            String relativePath = PathUtils.relativize(ownerDirectory, cachedPath);
            // A relative path with no slash is the directory itself or a direct child. Deeper
            // descendants drop their pending values in the outer else branch.
            if (!relativePath.contains("/")) {
                // An empty relative path is ownerDirectory itself. Directories get no eol
                // attributes, so their pending values are simply dropped.
                if (relativePath.length() == 0) {
                    eolStyles.remove(cachedPath);
                    mimeTypes.remove(cachedPath);
                } else {
                    // Points the work item at the child so that getResult describes that entry.
                    // Entries that are not files lose their pending values without producing
                    // attributes.
                    workItem.setPath(relativePath);
                    if (!workItem.getResult().getKind().isFile()) {
                        eolStyles.remove(cachedPath);
                        mimeTypes.remove(cachedPath);
                    } else {
                        // Skip paths covered by reloaded attribute rules
                        boolean leave = false;
                        for (String s : controlledPaths) {
                            if (PathUtils.isAncestorPath(cachedPath, s, false)) {
                                leave = true;
                                break;
                            }
                        }
                        // Leaving here keeps the path's pending values and caches, so they are
                        // handled once controlledPaths no longer covers it.
                        if (leave) {
                            continue;
                        }

                        // A pending value is used even when it is null; only a property with no
                        // pending key is read back through readProperties.
                        SVNPropertyValue eolStyle = containsEolStyle ?
                            eolStyles.get(cachedPath) : readProperties(workItem, cachedPath).get(
                            SVNProperty.EOL_STYLE);
                        SVNPropertyValue mimeType = containsMimetype ?
                            mimeTypes.get(cachedPath) : readProperties(workItem, cachedPath).get(
                            SVNProperty.MIME_TYPE);
                        SvnEolStyle svnEol = SvnEolStyle.fromString(SVNPropertyValue.getPropertyAsString(
                            eolStyle));
                        MimeCategory mimeKind = MimeCategory.fromMimeType(SVNPropertyValue.getPropertyAsString(
                            mimeType));
                        // The initial rule comes from the raw properties. resolveEolStatus may
                        // then lower text to UNSET when the content's line endings are mixed or
                        // differ from the declared style; otherwise it stores LF-normalised
                        // content as the blob.
                        EolRules eolRules = EolRules.getDefault();
                        EolRule initialDecision = eolRules.findByProperties(svnEol, mimeKind);
                        EolStyle eolAttr = initialDecision.getEolAttribute();
                        workItem.setPath(relativePath);
                        TextAttribute textAttr = resolveEolStatus(workItem.getResult(),
                            initialDecision.getTextAttribute(), svnEol);
                        if (textAttr == TextAttribute.UNSET) {
                            // Don't convert line ending when converting file to binary mode
                            eolAttr = EolStyle.UNDEF;
                        }
                        Boolean binaryHint = null;
                        // This rule is looked up from the initial attributes, not from the
                        // possibly downgraded ones, and is used only for its hasUnresolved flag.
                        EolRule decision = eolRules.findByAttributes(initialDecision.getTextAttribute(),
                            initialDecision.getEolAttribute());
                        // binaryHint starts null, so the current blob, which may already be the
                        // rewritten one, is checked. A text blob turns SET into AUTO, and a binary
                        // blob keeps SET.
                        if (textAttr == TextAttribute.SET) {
                            binaryHint = binaryHint == null ?
                                contentStore.isBinaryBlob(workItem.getResult().getBlob()) :
                                binaryHint;
                            if (!binaryHint) {
                                textAttr = TextAttribute.AUTO;
                            }
                        }

                        AttrValue newText = TextAttribute.toSvnValue(textAttr);
                        AttrValue newEol = EolStyle.toSvnValue(eolAttr);
                        setAttribute(cachedPath, "text", newText);
                        setAttribute(cachedPath, "eol", newEol);

                        // The cached binary check runs only when no blob check has happened yet
                        // and the rule leaves something unresolved. Otherwise binary stays false.
                        boolean binary = false;
                        if (binaryHint == null && decision.hasUnresolved()) {
                            binary = isBinaryCached(cachedPath, workItem.getResult());
                        }
                        // getStringOrNull yields null for non-string values. eolSafe needs both
                        // raw strings to be valid and the rules to accept the final combination,
                        // and it decides how parseOptionalPair encodes the svneol pair.
                        boolean eolSafe = SvnEolStyle.isValidValue(getStringOrNull(eolStyle)) &&
                            MimeCategory.isValidMimeType(getStringOrNull(mimeType)) && eolRules.isConsistent(
                            svnEol, mimeKind, textAttr, eolAttr, binary);
                        AttrValue newSvnEol = StringEscaper.parseOptionalPair(getStringOrNull(eolStyle),
                            getStringOrNull(mimeType), eolSafe);
                        setAttribute(cachedPath, "svneol", newSvnEol);
                        // The message names whichever properties were pending. For example, a
                        // pending null eol-style alone logs "svn:eol-style was changed to null or
                        // the file was added".
                        Log.getInstance().log(
                            "For " + cachedPath + " \"text\" and \"eol\" " + "are set to \"" +
                                textAttr + "\" and \"" + eolAttr + "\" " +
                                "because " + (containsEolStyle ?
                                        "svn:eol-style was changed to " +
                                                eolStyle + (eolStyle == null ?
                                                " or the file was added" :
                                                "")
                                        : "") +
                                (containsEolStyle && containsMimetype ? "; and " : "") +
                                (containsMimetype ?
                                        "svn:mime-type was changed to " + mimeType +
                                                (mimeType == null ?
                                                        " or the file was added" :
                                                        "") :
                                        ""));

                        checkOverwrite(cachedPath, new AttrSetting("text", newText));
                        checkOverwrite(cachedPath, new AttrSetting("eol", newEol));
                        checkOverwrite(cachedPath, new AttrSetting("svneol", newSvnEol));

                        // Every per-path cache is cleared, so the next computeProperties for this
                        // path reads the attributes just set instead of stale values.
                        eolStyles.remove(cachedPath);
                        mimeTypes.remove(cachedPath);
                        binaryCache.remove(cachedPath);
                        cachedEolStyles.remove(cachedPath);
                        cachedMimeTypes.remove(cachedPath);
                    }
                }
            } else {
                eolStyles.remove(cachedPath);
                mimeTypes.remove(cachedPath);
            }
        }
    }

    @Override
    public Map<String, SVNPropertyValue> readProperties(WorkItem workItem, String fullPath) {
        if (isIgnored(fullPath, ignorePatterns)) {
            return Collections.emptyMap();
        }

        return computeProperties(workItem.getResult(), fullPath);
    }

    @Override
    public PropertyStore getStore(WorkItem workItem, String fullPath) {
        if (!isIgnored(fullPath, ignorePatterns)) {
            final TreeNode node = workItem.getResult();

            return new PropertyStore() {
                @Override
                @NotNull
                public Map<String, SVNPropertyValue> getProperties() {
                    return computeProperties(node, fullPath);
                }
            };
        }
        return null;
    }

    /**
     * Non-files get an empty map. Otherwise the values come from the caches when both are present,
     * or from the attributes gathered by addVisitor. Null values are left out, so the map holds
     * zero, one or two entries.
     */
    public Map<String, SVNPropertyValue> computeProperties(TreeNode node, String fullPath) {
        if (!node.getKind().isFile()) {
            return Collections.emptyMap();
        }
        boolean hasEolStyle = cachedEolStyles.containsKey(fullPath);
        boolean hasMimeType = cachedMimeTypes.containsKey(fullPath);
        SVNPropertyValue eolStyle;
        SVNPropertyValue mimeType;
        if (hasEolStyle && hasMimeType) {
            eolStyle = cachedEolStyles.get(fullPath);
            mimeType = cachedMimeTypes.get(fullPath);
        } else {
            TextAttributes attributes = new TextAttributes();
            addVisitor(fullPath, attributes);
            AttrValue svnEolAttr = attributes.getSvnEolOrDefault();
            // With no svneol attribute, both properties are derived from text and eol through the
            // default rules. The content is checked for binary only when a blob exists and the
            // rule needs it, and a missing blob counts as not binary.
            if (svnEolAttr == AttrValue.UNSET) {
                AttrValue textAttr = attributes.getTextOrDefault();
                AttrValue eolAttr = attributes.getEolOrDefault();

                EolRule initialDecision = EolRules.getDefault().findByAttributes(
                    TextAttribute.fromSvnValue(textAttr), EolStyle.fromSvnValue(eolAttr));
                boolean binary = false;
                if (node.getBlob() != null && initialDecision.hasUnresolved()) {
                    binary = isBinaryCached(fullPath, node);
                }
                ResolvedEolRule decision = initialDecision.resolve(binary);

                eolStyle = SVNPropertyValue.create(decision.getSvnEolStyle().getValue());
                mimeType = SVNPropertyValue.create(decision.getSvnMimeType().getValue());
                cachedEolStyles.put(fullPath, eolStyle);
                cachedMimeTypes.put(fullPath, mimeType);
            } else {
                // An svneol attribute carries both values as a pair: the leading part becomes
                // svn:eol-style and the trailing part svn:mime-type.
                eolStyle = SVNPropertyValue.create(StringEscaper.getLeadingValue(svnEolAttr));
                mimeType = SVNPropertyValue.create(StringEscaper.getTrailingValue(svnEolAttr));
    
                cachedEolStyles.put(fullPath, eolStyle);
                cachedMimeTypes.put(fullPath, mimeType);
            }
        }
        Map<String, SVNPropertyValue> properties = new HashMap<>();
        if (eolStyle != null) {
            properties.put(SVNProperty.EOL_STYLE, eolStyle);
        }
        if (mimeType != null) {
            properties.put(SVNProperty.MIME_TYPE, mimeType);
        }
        return properties;
    }

    @Override
    public void setProperty(WorkItem workItem, String fullPath, String name, SVNPropertyValue value) {
        if (!workItem.getResult().getKind().isFile()) {
            return;
        }

        putCachedProperty(fullPath, name, value);
    }

    @Override
    public void loadIfMissing(WorkItem workItem, String fullPath) {
        boolean containedPattern = config.isExcluded(context, fullPath, workItem.getResult().getKind().isFile());
        if (!containedPattern) {
            putCachedProperty(fullPath, SVNProperty.EOL_STYLE, null);
            putCachedProperty(fullPath, SVNProperty.MIME_TYPE, null);
            controlledPaths.remove(fullPath);
        }
    }

    @Override
    public void reloadProperties(WorkItem workItem, String fullPath) {
        applyRule(fullPath, new PathPredicate() {
            @Override
            public boolean matches(String path) {
                return path.equals("text") || path.equals("eol") || path.equals("svneol");
            }
        }, true);
        controlledPaths.add(fullPath);
    }

    @Override
    public void clearState(WorkItem workItem, String fullPath) {
        // Forces a later flush to revisit the path and makes the next binary check read the
        // content again.
        dirtyPaths.add(fullPath);
        binaryCache.remove(fullPath);
    }

    @Override
    public BlobContent transformEntry(WorkItem workItem, String basePath, BlobContent content) {
        // A symlink's content is its target: it has no eol style and is never converted.
        if (!workItem.getResult().getKind().isFile()) {
            return content;
        }
        // The full path is basePath joined with the node's path. computeProperties also fills the
        // property caches for it.
        String nodeName = workItem.getResult().getPath();
        Map<String, SVNPropertyValue> properties = computeProperties(workItem.getResult(), PathUtils.join(basePath, nodeName));

        TextAttributes attributes = new TextAttributes();
        addVisitor(PathUtils.join(basePath, nodeName), attributes);
        TextAttribute textSetting = TextAttribute.fromSvnValue(attributes.getTextOrDefault());
        // AUTO is settled by an uncached binary check: binary content becomes UNSET and anything
        // else becomes SET before the filter is applied.
        if (textSetting == TextAttribute.AUTO) {
            if (isBinary(workItem.getResult())) {
                textSetting = TextAttribute.UNSET;
            } else {
                textSetting = TextAttribute.SET;
            }
        }
        SvnEolStyle eolStyle = SvnEolStyle.fromString(SVNPropertyValue.getPropertyAsString(
            properties.get(SVNProperty.EOL_STYLE)));
        return StringEscaper.applyEolFilter(content, textSetting, eolStyle);
    }

    @Override
    public List<AttributeLine> listEntries(PropertyRuleSet ruleSet) {
        Map<String, SVNPropertyValue> eolStyles = new HashMap<>();
        Map<String, SVNPropertyValue> mimeTypes = new HashMap<>();

        for (PropertyRule rule : ruleSet.getRules()) {
            IgnorePattern pattern = rule.getPattern();
            String patternMask = pattern.getPattern();
            // A pattern that is not basename-only gets a leading slash here, and the lookups below
            // use the same form.
            patternMask = pattern.isBasenameOnly() ? patternMask : "/" + patternMask;

            Map<String, SVNPropertyValue> targetMap;
            if (rule.getName().equals(SVNProperty.EOL_STYLE)) {
                targetMap = eolStyles;
            } else if (rule.getName().equals(SVNProperty.MIME_TYPE)) {
                targetMap = mimeTypes;
            } else {
                continue;
            }
            targetMap.put(patternMask, rule.getValue());
        }

        List<String> patterns = new ArrayList<>(eolStyles.size() + mimeTypes.size());
        for (PropertyRule rule : ruleSet.getRules()) {
            String pattern = rule.getPattern().isBasenameOnly() ? rule.getPattern().getPattern() : "/" + rule.getPattern().getPattern();
            if (!patterns.contains(pattern)) {
                patterns.add(pattern);
            }
        }

        List<AttributeLine> lines = new ArrayList<>(patterns.size());
        for (String pattern : patterns) {
            SVNPropertyValue eol = eolStyles.get(pattern);
            SVNPropertyValue mime = mimeTypes.get(pattern);
            String validCheckedEol = SVNPropertyValue.getPropertyAsString(eol);
            String validCheckedMime = SVNPropertyValue.getPropertyAsString(mime);

            EolRules eolRules = EolRules.getDefault();
            SvnEolStyle eolStyle = SvnEolStyle.fromString(validCheckedEol);
            MimeCategory mimeType = MimeCategory.fromMimeType(validCheckedMime);
            EolRule decision = eolRules.findByProperties(eolStyle, mimeType);

            // Consistency is checked as if the content were not binary, because no file content is
            // available for a pattern.
            boolean eolSafe = eolRules.isConsistent(eolStyle, mimeType, false);
            AttrValue text = TextAttribute.toSvnValue(decision.getTextAttribute());
            AttrValue eolAttr = EolStyle.toSvnValue(decision.getEolAttribute());
            AttrValue svneol = StringEscaper.parseOptionalPair(validCheckedEol, validCheckedMime, eolSafe);
            // Without a safe pair, an unsafe pair is still emitted unless the rule is fully
            // resolved and the checks on the next lines accept both raw values against what
            // resolve(false) gives.
            if (svneol == null) {
                if (decision.hasUnresolved() ||
                    !org.eclipse.jgit.util.a.a(validCheckedEol, decision.resolve(false).getSvnEolStyle().getValue()) ||
                    !org.eclipse.jgit.util.a.a(validCheckedMime, decision.resolve(false).getSvnMimeType().getValue())) {
                    svneol = StringEscaper.parseOptionalPair(validCheckedEol, validCheckedMime, false);
                }
            }

            AttrSetting textSetting = new AttrSetting("text", text);
            AttrSetting eolSetting = new AttrSetting("eol", eolAttr);
            AttrSetting svnEolSetting = new AttrSetting("svneol", svneol);
            // Each line reads as the pattern, text, eol and optionally svneol, separated by
            // spaces. svneol is left off only when it is null and the pattern is exactly "*".
            String line = pattern + " " + textSetting + " " + eolSetting;
            if (svneol != null) {
                line += " " + svnEolSetting;
            } else if (!"*".equals(pattern)) {
                line += " " + svnEolSetting;
            }
            lines.add(new AttributeLine(line));
        }
        return lines;
    }

    @Override
    protected Set<String> getChildNames(String dirString) {
        return Collections.emptySet();
    }

    @Override
    protected void onDirectoryVisited(WorkItem workItem, String dirString) {
    }

    /**
     * Only text values other than UNDEF and UNSET read the blob, which must be present. The raw
     * line endings are detected while the content is converted to LF into a SpillBuffer.
     */
    public TextAttribute resolveEolStatus(TreeNode entry, TextAttribute textAttr, SvnEolStyle svnEol) {
        if (textAttr != TextAttribute.UNDEF && textAttr != TextAttribute.UNSET) {
            CommitId blobId = Log.requireBlob(entry.getBlob());
            InputStream blobStream = contentStore.openBlobStream(blobId);
            EolDetectingInputStream detector = new EolDetectingInputStream(blobStream);
            EolConvertingStream eolStream = new EolConvertingStream(detector, EolStyle.LF);
            SpillBuffer buffer = new SpillBuffer();
            try {
                copyStream(eolStream, buffer);
                // For example, with svn:eol-style CRLF and only CRLF line endings in the file, the
                // check passes and the LF copy replaces the blob. LF-only content under the same
                // style returns UNSET and leaves the blob alone. toLineEnding is reached only when
                // the detector found a line ending.
                if (detector.isMixed() || (detector.hasEol() &&
                        detector.detectEol() != toLineEnding(svnEol))) {
                    return TextAttribute.UNSET;
                }
                CommitId sanitizedBlob = readContent(buffer);
                entry.setBlob(sanitizedBlob);
                return textAttr;
            } finally {
                // The buffer is disposed on every path, including the early UNSET return.
                buffer.dispose();
            }
        }
        return textAttr;
    }

    public void setIgnorePatterns(@Nullable Collection<String> ignorePatterns) {
        this.ignorePatterns = ignorePatterns;
    }

    /**
     * Null is returned both for a missing value and for a non-string value.
     */
    private String getStringOrNull(SVNPropertyValue value) {
        return value == null || !value.isString() ? null : SVNPropertyValue.getPropertyAsString(value);
    }

    /**
     * Both streams are closed even when the copy fails, and any exception from the copy still
     * propagates.
     */
    private void copyStream(InputStream in, OutputStream out) {
        try {
            FileUtil.copy(in, out);
        } finally {
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(out);
        }
    }

    /**
     * Content still held in memory is stored from the byte array. Spilled content is streamed
     * back, and the stream is closed afterwards. In both cases the size is narrowed to int for
     * createBlob.
     */
    private CommitId readContent(SpillBuffer buffer) {
        long lengthValue = buffer.getSize();
        if (buffer.isInMemory()) {
            byte[] bytes = buffer.toByteArray();
            return contentStore.createBlob(bytes, 0, (int) lengthValue);
        }

        InputStream inputStream = buffer.openInputStream(false);
        try {
            return contentStore.createBlob(inputStream, (int) lengthValue);
        } finally {
            FileUtil.closeQuietly(inputStream);
        }
    }

    /**
     * Gives the line ending that resolveEolStatus compares against the detected one. native counts
     * as LF, and styles not listed throw.
     */
    private EolStyle toLineEnding(SvnEolStyle svnEol) {
        switch (svnEol) {
            case LF:
            case NATIVE:
                return EolStyle.LF;
            case CR:
                return EolStyle.UNSET;
            case CRLF:
                return EolStyle.CRLF;
            default:
                throw new IllegalArgumentException("Unsupported svn:eol-style value \"" + svnEol + "\"");
        }
    }

    /**
     * The first check for a path reads the blob and is memoised. Later calls return the stored
     * answer until clearState or a flush removes it.
     */
    private boolean isBinaryCached(String fullPath, TreeNode entry) {
        Boolean cached = binaryCache.get(fullPath);
        if (cached != null) {
            return cached;
        }

        boolean isBinary = isBinary(entry);
        binaryCache.put(fullPath, isBinary);
        return isBinary;
    }

    /**
     * A node without a blob counts as not binary.
     */
    private boolean isBinary(TreeNode entry) {
        CommitId blobId = entry.getBlob();
        return blobId != null && contentStore.isBinaryBlob(blobId);
    }

    /**
     * Names other than the two properties are ignored. A null value is still stored, so the path
     * counts as pending.
     */
    private void putCachedProperty(String fullPath, String name, SVNPropertyValue value) {
        if (SVNProperty.EOL_STYLE.equals(name)) {
            eolStyles.put(fullPath, value);
        } else if (SVNProperty.MIME_TYPE.equals(name)) {
            mimeTypes.put(fullPath, value);
        }
    }

    /**
     * A null collection means nothing is ignored. Otherwise the loop stops at the first pattern
     * that passes the ancestor check against fullPath.
     */
    private boolean isIgnored(@NotNull String fullPath, @Nullable Collection<String> ignorePatterns) {
        if (ignorePatterns != null) {
            boolean anyAncestor = false;
            for (String ignorePattern : ignorePatterns) {
                if (PathUtils.isAncestorPath(fullPath, ignorePattern, false)) {
                    anyAncestor = true;
                    break;
                }
            }

            return !anyAncestor;
        }

        return false;
    }
}
