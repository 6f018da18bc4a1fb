package com.miratra.svngitkit.core.internal.attributes.special;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.EolConvertingStream;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.SpillBuffer;
import com.miratra.svngitkit.core.internal.attributes2.NodeEntry;
import com.miratra.svngitkit.core.internal.attributes2.TreeDirectory;
import com.miratra.svngitkit.core.internal.editor.ContentStream;
import com.miratra.svngitkit.core.internal.editor.DispatchState;
import com.miratra.svngitkit.core.internal.eol.EolDetectingInputStream;
import com.miratra.svngitkit.core.internal.eol2.EolRule;
import com.miratra.svngitkit.core.internal.eol2.EolRules;
import com.miratra.svngitkit.core.internal.eol2.EolStyle;
import com.miratra.svngitkit.core.internal.eol2.MimeCategory;
import com.miratra.svngitkit.core.internal.eol2.ResolvedEolRule;
import com.miratra.svngitkit.core.internal.eol2.StringEscaper;
import com.miratra.svngitkit.core.internal.eol2.SvnEolStyle;
import com.miratra.svngitkit.core.internal.eol2.TextAttribute;
import com.miratra.svngitkit.core.internal.ignore.AttrSetting;
import com.miratra.svngitkit.core.internal.ignore.AttrValue;
import com.miratra.svngitkit.core.internal.ignore.AttributeLine;
import com.miratra.svngitkit.core.internal.ignore.IgnorePattern;
import com.miratra.svngitkit.core.internal.ignore.TextAttributes;
import com.miratra.svngitkit.core.internal.properties.PropertyRule;
import com.miratra.svngitkit.core.internal.properties.PropertyRuleSet;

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
import java.util.Objects;
import java.util.Set;

import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Translates svn:eol-style and svn:mime-type of files into the "text", "eol" and "svneol" git
 * attributes and back, normalizing line endings of text blobs.
 */
public class EolHandler extends AttributesHandler {

    public static Collection KEYWORDS = Arrays.asList("text", "eol", "svneol");

    private final GitContext contentStore;
    private final Map eolStyles;
    private final Map mimeTypes;
    private final Map cachedEolStyles;
    /**
     * Per-path properties derived from attribute rules by computeProperties, kept so later reads
     * of the same path skip the rule walk and binary detection.
     */
    private final Map cachedMimeTypes;
    private final Map binaryCache;
    /**
     * Paths passed to onFileAdded; saveDirectory revisits them even when no property change was
     * recorded.
     */
    private final Set dirtyPaths;
    /**
     * Null means no path counts as ignored; otherwise a path is ignored unless it lies under one
     * of these entries.
     */
    private Collection configPaths;
    /**
     * Paths whose attribute rules were reset; saveDirectory leaves their attributes alone, and
     * leaveDirectory drops a path again when no rule controls it.
     */
    private final Collection controlledPaths;

    public EolHandler(GitContext contentStore, TreeDirectory rootTree, Branch branch, DispatchState state) {
        super(contentStore, rootTree, branch, state);
        this.contentStore = contentStore;
        eolStyles = new HashMap();
        mimeTypes = new HashMap();
        cachedEolStyles = new HashMap();
        cachedMimeTypes = new HashMap();
        binaryCache = new HashMap();
        dirtyPaths = new HashSet();
        controlledPaths = new HashSet();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean handlesProperty(String name) {
        return SVNProperty.EOL_STYLE.equals(name) || SVNProperty.MIME_TYPE.equals(name);
    }

    @Override
    public void saveDirectory(NodeEntry parent, String ownerDirectory) {
        Set cachedPaths = new HashSet();
        cachedPaths.addAll(eolStyles.keySet());
        cachedPaths.addAll(mimeTypes.keySet());
        cachedPaths.addAll(dirtyPaths);
        for (Object o : cachedPaths) {
            String cachedPath = (String) o;
            if (!PathUtils.isAncestorPath(cachedPath, ownerDirectory, true)) {
                continue;
            }

            boolean containsEolStyle = eolStyles.containsKey(cachedPath);
            boolean containsMimetype = mimeTypes.containsKey(cachedPath);
            String relativePath = PathUtils.relativize(ownerDirectory, cachedPath);
            // With no slash left, the path is the directory itself (empty) or a direct child;
            // anything deeper is dropped at the bottom.
            if (!relativePath.contains("/")) {
                if (relativePath.length() == 0) {
                    eolStyles.remove(cachedPath);
                    mimeTypes.remove(cachedPath);
                } else {
                    parent.setPath(relativePath);
                    // Only files carry these attributes, so a change recorded for a directory is
                    // discarded.
                    if (!parent.getNode().getKind().isFile()) {
                        eolStyles.remove(cachedPath);
                        mimeTypes.remove(cachedPath);
                    } else {
                        // Skip paths covered by reset attribute rules
                        boolean leave = false;
                        for (Object c : controlledPaths) {
                            if (PathUtils.isAncestorPath(cachedPath, (String) c, false)) {
                                leave = true;
                                break;
                            }
                        }
                        if (leave) {
                            continue;
                        }

                        // A property that was not changed is read back from the current attribute
                        // rules, so both values always describe the same file.
                        SVNPropertyValue eolStyle = containsEolStyle ?
                            (SVNPropertyValue) eolStyles.get(cachedPath) : (SVNPropertyValue) getProperties(parent, cachedPath).get(SVNProperty.EOL_STYLE);
                        SVNPropertyValue mimeType = containsMimetype ?
                            (SVNPropertyValue) mimeTypes.get(cachedPath) : (SVNPropertyValue) getProperties(parent, cachedPath).get(SVNProperty.MIME_TYPE);
                        SvnEolStyle svnEol = SvnEolStyle.fromString(SVNPropertyValue.getPropertyAsString(eolStyle));
                        MimeCategory mimeKind = MimeCategory.fromMimeType(SVNPropertyValue.getPropertyAsString(mimeType));
                        EolRules eolRules = EolRules.getDefault();
                        EolRule initialDecision = eolRules.findByProperties(svnEol, mimeKind);
                        EolStyle eolAttr = initialDecision.getEolAttribute();
                        parent.setPath(relativePath);
                        // May rewrite the entry's blob with normalized line endings, or return
                        // UNSET when the content cannot be normalized to the declared style.
                        TextAttribute textAttr = resolveEolStatus(parent.getNode(), initialDecision.getTextAttribute(), svnEol);
                        if (textAttr == TextAttribute.UNSET) {
                            // Don't convert line ending when converting file to binary mode
                            eolAttr = EolStyle.UNDEF;
                        }
                        Boolean binaryHint = null;
                        EolRule decision = eolRules.findByAttributes(initialDecision.getTextAttribute(), initialDecision.getEolAttribute());
                        // A file marked as text whose content is not detected as binary is relaxed
                        // to AUTO.
                        if (textAttr == TextAttribute.SET) {
                            binaryHint = contentStore.blobExists(parent.getNode().getCommitId());
                            if (!binaryHint) {
                                textAttr = TextAttribute.AUTO;
                            }
                        }

                        AttrValue newText = TextAttribute.toSvnValue(textAttr);
                        AttrValue newEol = EolStyle.toSvnValue(eolAttr);
                        setAttribute(cachedPath, "text", newText);
                        setAttribute(cachedPath, "eol", newEol);

                        boolean binary = false;
                        // binaryHint is set only when text was SET, so detection runs here only
                        // for the other settings that still need it.
                        if (binaryHint == null && decision.hasUnresolved()) {
                            binary = isBinaryCached(cachedPath, parent.getNode());
                        }
                        // "svneol" keeps the raw property values unless both are recognized text
                        // values and the attribute pair reproduces them exactly.
                        boolean eolSafe = SvnEolStyle.isValidValue(getStringOrNull(eolStyle))
                            && MimeCategory.isValidMimeType(getStringOrNull(mimeType))
                            && eolRules.isConsistent(svnEol, mimeKind, textAttr, eolAttr, binary);
                        AttrValue newSvnEol = StringEscaper.parseOptionalPair(getStringOrNull(eolStyle), getStringOrNull(mimeType), eolSafe);
                        setAttribute(cachedPath, "svneol", newSvnEol);
                        Log.getInstance().log(
                            "For " + cachedPath + " \"text\" and \"eol\" are set to \"" + textAttr + "\" and \"" + eolAttr + "\" "
                                + "because "
                                + (containsEolStyle ? "svn:eol-style was changed to " + eolStyle + (eolStyle == null ? " or the file was added" : "") : "")
                                + (containsEolStyle && containsMimetype ? "; and " : "")
                                + (containsMimetype ? "svn:mime-type was changed to " + mimeType + (mimeType == null ? " or the file was added" : "") : ""));

                        checkOverwrite(cachedPath, new AttrSetting("text", newText));
                        checkOverwrite(cachedPath, new AttrSetting("eol", newEol));
                        checkOverwrite(cachedPath, new AttrSetting("svneol", newSvnEol));

                        // Removing the entries after writing keeps a later save from applying the
                        // same change twice; the binary result is dropped because the blob may
                        // have been rewritten.
                        eolStyles.remove(cachedPath);
                        mimeTypes.remove(cachedPath);
                        binaryCache.remove(cachedPath);
                    }
                }
            } else {
                eolStyles.remove(cachedPath);
                mimeTypes.remove(cachedPath);
            }
        }
    }

    @Override
    public Map getProperties(NodeEntry node, String fullPath) {
        // An ignored path reports no properties at all.
        if (isIgnored(fullPath, configPaths)) {
            return Collections.emptyMap();
        }

        return computeProperties(node.getNode(), fullPath);
    }

    @Override
    public PropertySource getPropertyTree(NodeEntry entry, final String fullPath) {
        if (isIgnored(fullPath, configPaths)) {
            final SvnNode node = entry.getNode();

            return new PropertySource() {
                @Override
                public Map getProperties() {
                    return computeProperties(node, fullPath);
                }
            };
        }
        return null;
    }

    /**
     * Derives svn:eol-style and svn:mime-type for a file from its attributes, caching both per
     * path. An explicit "svneol" attribute takes precedence over "text" and "eol". Directories
     * always get an empty map.
     */
    public Map computeProperties(SvnNode node, String fullPath) {
        if (!node.getKind().isFile()) {
            return Collections.emptyMap();
        }
        boolean hasEolStyle = cachedEolStyles.containsKey(fullPath);
        boolean hasMimeType = cachedMimeTypes.containsKey(fullPath);
        SVNPropertyValue eolStyle;
        SVNPropertyValue mimeType;
        // The cached pair is used only when both values are present; otherwise both are recomputed
        // and replaced together.
        if (hasEolStyle && hasMimeType) {
            eolStyle = (SVNPropertyValue) cachedEolStyles.get(fullPath);
            mimeType = (SVNPropertyValue) cachedMimeTypes.get(fullPath);
        } else {
            TextAttributes attributes = new TextAttributes();
            visitAttributes(fullPath, attributes);
            AttrValue svnEolAttr = attributes.getSvnEolOrDefault();
            if (svnEolAttr == AttrValue.UNSET) {
                AttrValue textAttr = attributes.getTextOrDefault();
                AttrValue eolAttr = attributes.getEolOrDefault();

                EolRule initialDecision = EolRules.getDefault().findByAttributes(
                    TextAttribute.fromSvnValue(textAttr), EolStyle.fromSvnValue(eolAttr));
                boolean binary = false;
                // Binary detection is reached only when the blob exists and the attribute rules
                // leave text versus binary open.
                if (node.getCommitId() != null && initialDecision.hasUnresolved()) {
                    binary = isBinaryCached(fullPath, node);
                }
                ResolvedEolRule decision = initialDecision.resolve(binary);

                eolStyle = SVNPropertyValue.create(decision.getSvnEolStyle().getValue());
                mimeType = SVNPropertyValue.create(decision.getSvnMimeType().getValue());
            } else {
                eolStyle = SVNPropertyValue.create(StringEscaper.getLeadingValue(svnEolAttr));
                mimeType = SVNPropertyValue.create(StringEscaper.getTrailingValue(svnEolAttr));
            }
            cachedEolStyles.put(fullPath, eolStyle);
            cachedMimeTypes.put(fullPath, mimeType);
        }
        Map properties = new HashMap();
        // A null value leaves the property out of the map instead of storing a null entry.
        if (eolStyle != null) {
            properties.put(SVNProperty.EOL_STYLE, eolStyle);
        }
        if (mimeType != null) {
            properties.put(SVNProperty.MIME_TYPE, mimeType);
        }
        return properties;
    }

    @Override
    public void putProperty(NodeEntry node, String fullPath, String name, SVNPropertyValue value) {
        if (!node.getNode().getKind().isFile()) {
            return;
        }

        putCachedProperty(fullPath, name, value);
    }

    @Override
    public void leaveDirectory(NodeEntry parent, String fullPath) {
        boolean containedPattern = state.isExcluded(branch, fullPath, parent.getNode().getKind().isFile());
        if (!containedPattern) {
            // Null values record the path as changed, so saveDirectory recomputes its attributes
            // from the rules.
            putCachedProperty(fullPath, SVNProperty.EOL_STYLE, null);
            putCachedProperty(fullPath, SVNProperty.MIME_TYPE, null);
            controlledPaths.remove(fullPath);
        }
    }

    @Override
    public void resetDirectory(NodeEntry parent, String fullPath) {
        applyPathPredicate(fullPath, new PathPredicate() {
            @Override
            public boolean matches(String path) {
                return path.equals("text") || path.equals("eol") || path.equals("svneol");
            }
        }, true);
        controlledPaths.add(fullPath);
    }

    @Override
    public void onFileAdded(NodeEntry parent, String fullPath) {
        // Marks the path for the next save and forgets its binary result, because its content may
        // have changed.
        dirtyPaths.add(fullPath);
        binaryCache.remove(fullPath);
    }

    @Override
    public ContentStream transformNode(NodeEntry parent, String basePath, ContentStream content) {
        String nodeName = parent.getNode().getPath();
        Map properties = computeProperties(parent.getNode(), PathUtils.join(basePath, nodeName));

        TextAttributes attributes = new TextAttributes();
        visitAttributes(PathUtils.join(basePath, nodeName), attributes);
        TextAttribute textSetting = TextAttribute.fromSvnValue(attributes.getTextOrDefault());
        // AUTO is settled here by content: binary blobs are left unconverted and everything else
        // is treated as text.
        if (textSetting == TextAttribute.AUTO) {
            if (isBinary(parent.getNode())) {
                textSetting = TextAttribute.UNSET;
            } else {
                textSetting = TextAttribute.SET;
            }
        }
        // Text unset means binary, so the content passes through untouched.
        if (textSetting == TextAttribute.UNSET) {
            return content;
        }
        SvnEolStyle eolStyle = SvnEolStyle.fromString(SVNPropertyValue.getPropertyAsString((SVNPropertyValue) properties.get(SVNProperty.EOL_STYLE)));
        final EolStyle style;
        // NATIVE converts to LF. Any style other than CRLF, LF or NATIVE reaches Log.fail and
        // throws InternalError.
        switch (eolStyle) {
            case CRLF:
                style = EolStyle.CRLF;
                break;
            case NATIVE:
            case LF:
                style = EolStyle.LF;
                break;
            default:
                Log.fail("Internal error: check the eol translation tables");
                throw new InternalError();
        }
        return ContentStream.forStreamFrom(new EolConvertingStream(content.openStream(), style), content);
    }

    @Override
    public List listAttributes(PropertyRuleSet ruleSet) {
        Map eolStyles = new HashMap();
        Map mimeTypes = new HashMap();

        for (Object o : ruleSet.getRules()) {
            PropertyRule rule = (PropertyRule) o;
            IgnorePattern pattern = rule.getPattern();
            String patternMask = pattern.getPattern();
            // Lookups below use the raw pattern, so a pattern that is not basename-only gets a
            // leading slash here and is never found again by that lookup.
            patternMask = pattern.isBasenameOnly() ? patternMask : "/" + patternMask;

            Map targetMap;
            if (rule.getName().equals(SVNProperty.EOL_STYLE)) {
                targetMap = eolStyles;
            } else if (rule.getName().equals(SVNProperty.MIME_TYPE)) {
                targetMap = mimeTypes;
            } else {
                continue;
            }
            targetMap.put(patternMask, rule.getValue());
        }

        List patterns = new ArrayList(eolStyles.size() + mimeTypes.size());
        for (Object o : ruleSet.getRules()) {
            String pattern = ((PropertyRule) o).getPattern().getPattern();
            if (!patterns.contains(pattern)) {
                patterns.add(pattern);
            }
        }

        List lines = new ArrayList(patterns.size());
        for (Object o : patterns) {
            String pattern = (String) o;
            SVNPropertyValue eol = (SVNPropertyValue) eolStyles.get(pattern);
            SVNPropertyValue mime = (SVNPropertyValue) mimeTypes.get(pattern);
            String validCheckedEol = SVNPropertyValue.getPropertyAsString(eol);
            String validCheckedMime = SVNPropertyValue.getPropertyAsString(mime);

            EolRules eolRules = EolRules.getDefault();
            SvnEolStyle eolStyle = SvnEolStyle.fromString(validCheckedEol);
            MimeCategory mimeType = MimeCategory.fromMimeType(validCheckedMime);
            EolRule decision = eolRules.findByProperties(eolStyle, mimeType);

            boolean eolSafe = eolRules.isConsistent(eolStyle, mimeType, false);
            AttrValue text = TextAttribute.toSvnValue(decision.getTextAttribute());
            AttrValue eolAttr = EolStyle.toSvnValue(decision.getEolAttribute());
            AttrValue svneol = StringEscaper.parseOptionalPair(validCheckedEol, validCheckedMime, eolSafe);
            if (svneol == null) {
                if (decision.hasUnresolved()
                    || !Objects.equals(validCheckedEol, decision.resolve(false).getSvnEolStyle().getValue())
                    || !Objects.equals(validCheckedMime, decision.resolve(false).getSvnMimeType().getValue())) {
                    svneol = StringEscaper.parseOptionalPair(validCheckedEol, validCheckedMime, eolSafe);
                }
            }

            AttrSetting textSetting = new AttrSetting("text", text);
            AttrSetting eolSetting = new AttrSetting("eol", eolAttr);
            AttrSetting svnEolSetting = new AttrSetting("svneol", svneol);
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
    protected Set parseIgnoreValues(String path) {
        return Collections.emptySet();
    }

    @Override
    protected void loadIgnoreFile(NodeEntry parent, String path) {
    }

    /**
     * For text that is SET or AUTO, reads the blob through a line-ending detector, converting it
     * to LF. Mixed endings, or endings that differ from svnEol, yield UNSET and leave the blob
     * unchanged. Otherwise the converted content replaces the entry's blob. Other settings come
     * back unchanged and the blob is not read.
     */
    public TextAttribute resolveEolStatus(SvnNode entry, TextAttribute textAttr, SvnEolStyle svnEol) {
        if (textAttr != TextAttribute.UNDEF && textAttr != TextAttribute.UNSET) {
            CommitId blobId = Log.requireBlob(entry.getCommitId());
            InputStream blobStream = contentStore.openBlob(blobId);
            EolDetectingInputStream detector = new EolDetectingInputStream(blobStream);
            EolConvertingStream eolStream = new EolConvertingStream(detector, EolStyle.LF);
            SpillBuffer buffer = new SpillBuffer();
            try {
                copyStream(eolStream, buffer);
                // A blob with no line endings at all passes this check whatever svnEol says.
                if (detector.isMixed() || (detector.hasEol() && detector.detectEol() != toLineEnding(svnEol))) {
                    return TextAttribute.UNSET;
                }
                CommitId sanitizedBlob = readContent(buffer);
                entry.setCommitId(sanitizedBlob);
                return textAttr;
            } finally {
                buffer.dispose();
            }
        }
        return textAttr;
    }

    /**
     * The paths under which properties are computed; null (the default) means every path.
     */
    public void setConfigPaths(Collection configPaths) {
        this.configPaths = configPaths;
    }

    private String getStringOrNull(SVNPropertyValue value) {
        return value == null || !value.isString() ? null : SVNPropertyValue.getPropertyAsString(value);
    }

    /**
     * Closes both streams whether or not the copy succeeds; the buffer is closed before it is read
     * back.
     */
    private void copyStream(InputStream in, OutputStream out) {
        try {
            FileUtil.copy(in, out);
        } finally {
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(out);
        }
    }

    private CommitId readContent(SpillBuffer buffer) {
        long lengthValue = buffer.getSize();
        if (buffer.isInMemory()) {
            byte[] bytes = buffer.toByteArray();
            return contentStore.writeBlob(bytes, 0, (int) lengthValue);
        }

        InputStream inputStream = buffer.openInputStream(false);
        try {
            return contentStore.writeBlob(inputStream, lengthValue);
        } finally {
            FileUtil.closeQuietly(inputStream);
        }
    }

    private EolStyle toLineEnding(SvnEolStyle svnEol) {
        // NATIVE is compared as LF, and CR maps to UNSET so that it never matches a detected
        // ending.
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
     * Caches the answer per path until onFileAdded or saveDirectory removes it.
     */
    private boolean isBinaryCached(String fullPath, SvnNode entry) {
        Boolean cached = (Boolean) binaryCache.get(fullPath);
        if (cached != null) {
            return cached;
        }

        boolean isBinary = isBinary(entry);
        binaryCache.put(fullPath, isBinary);
        return isBinary;
    }

    private boolean isBinary(SvnNode entry) {
        CommitId blobId = entry.getCommitId();
        // An entry with no blob counts as text.
        return blobId != null && contentStore.blobExists(blobId);
    }

    private void putCachedProperty(String fullPath, String name, SVNPropertyValue value) {
        if (SVNProperty.EOL_STYLE.equals(name)) {
            eolStyles.put(fullPath, value);
        } else if (SVNProperty.MIME_TYPE.equals(name)) {
            mimeTypes.put(fullPath, value);
        }
    }

    private boolean isIgnored(String fullPath, Collection configPaths) {
        // A path is ignored only when it lies under none of the listed paths; with an empty
        // collection every path is ignored.
        if (configPaths != null) {
            for (Object p : configPaths) {
                if (PathUtils.isAncestorPath(fullPath, (String) p, false)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }
}
