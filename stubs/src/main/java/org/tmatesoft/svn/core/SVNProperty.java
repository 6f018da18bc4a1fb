// Stands in for the org.tmatesoft.svn library: Subversion's versioned property names (svn:*) and their values.
package org.tmatesoft.svn.core;

public final class SVNProperty {

    private static final String SVN_PREFIX = "svn:";
    private static final String SVN_WC_PREFIX = "svn:wc:";
    private static final String SVN_ENTRY_PREFIX = "svn:entry:";

    public static final String EOL_STYLE = "svn:eol-style";
    public static final String IGNORE = "svn:ignore";
    public static final String MIME_TYPE = "svn:mime-type";
    public static final String EXECUTABLE = "svn:executable";
    public static final String EXTERNALS = "svn:externals";
    public static final String SPECIAL = "svn:special";
    public static final String MERGE_INFO = "svn:mergeinfo";

    public static final String EOL_STYLE_NATIVE = "native";
    private static final String EOL_STYLE_LF = "LF";
    private static final String EOL_STYLE_CR = "CR";
    private static final String EOL_STYLE_CRLF = "CRLF";

    public static final byte[] EOL_LF_BYTES = {'\n'};
    private static final byte[] EOL_CR_BYTES = {'\r'};
    public static final byte[] EOL_CRLF_BYTES = {'\r', '\n'};

    private SVNProperty() {
    }

    public static boolean isSVNProperty(String name) {
        return name != null && name.startsWith(SVN_PREFIX);
    }

    /** Whether the name is one of the working copy's own bookkeeping properties (svn:wc:*). */
    public static boolean isWorkingCopyProperty(String name) {
        return name != null && name.startsWith(SVN_WC_PREFIX);
    }

    /** Whether the name is one of the entry properties that the repository reports (svn:entry:*). */
    public static boolean isEntryProperty(String name) {
        return name != null && name.startsWith(SVN_ENTRY_PREFIX);
    }

    /** Whether a file of this svn:mime-type is text: no type, or a text/* type. */
    public static boolean isTextMimeType(String mimeType) {
        return mimeType == null || mimeType.startsWith("text/");
    }

    /** The line end bytes of an svn:eol-style value (native: this system's); null for none or an unknown style. */
    public static byte[] getEOLBytes(String eolStyle) {
        if (eolStyle == null) {
            return null;
        }
        switch (eolStyle) {
            case EOL_STYLE_NATIVE: return System.lineSeparator().getBytes();
            case EOL_STYLE_LF: return EOL_LF_BYTES;
            case EOL_STYLE_CR: return EOL_CR_BYTES;
            case EOL_STYLE_CRLF: return EOL_CRLF_BYTES;
            default: return null;
        }
    }
}
