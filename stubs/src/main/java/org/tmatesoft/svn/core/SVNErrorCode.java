// Stands in for the org.tmatesoft.svn library: a Subversion error code (numbers as in Subversion's svn_error_codes.h).
package org.tmatesoft.svn.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SVNErrorCode {

    private static final Map<Integer, SVNErrorCode> CODES = new ConcurrentHashMap<>();

    // Subversion's categories start at 120000 + n * 5000.
    private static final int XML_CATEGORY = 130000;
    private static final int IO_CATEGORY = 135000;
    private static final int FS_CATEGORY = 160000;
    private static final int RA_CATEGORY = 170000;
    private static final int RA_DAV_CATEGORY = 175000;
    private static final int MISC_CATEGORY = 200000;
    private static final int AUTHN_CATEGORY = 215000;

    public static final SVNErrorCode UNKNOWN = new SVNErrorCode(MISC_CATEGORY, "A problem occurred; see other errors for details");
    public static final SVNErrorCode XML_MALFORMED = new SVNErrorCode(XML_CATEGORY + 3, "XML data was not well-formed");
    public static final SVNErrorCode IO_ERROR = new SVNErrorCode(IO_CATEGORY + 999, "I/O error");
    public static final SVNErrorCode FS_PATH_SYNTAX = new SVNErrorCode(FS_CATEGORY + 5, "Invalid filesystem path syntax");
    public static final SVNErrorCode FS_NOT_FOUND = new SVNErrorCode(FS_CATEGORY + 13, "Filesystem has no item");
    public static final SVNErrorCode FS_NOT_DIRECTORY = new SVNErrorCode(FS_CATEGORY + 16, "Name does not refer to a filesystem directory");
    public static final SVNErrorCode FS_CONFLICT = new SVNErrorCode(FS_CATEGORY + 24, "Merge conflict during commit");
    public static final SVNErrorCode FS_TXN_OUT_OF_DATE = new SVNErrorCode(FS_CATEGORY + 28, "Transaction is out of date");
    public static final SVNErrorCode RA_ILLEGAL_URL = new SVNErrorCode(RA_CATEGORY, "Bad URL passed to RA layer");
    public static final SVNErrorCode RA_NOT_AUTHORIZED = new SVNErrorCode(RA_CATEGORY + 1, "Authorization failed");
    public static final SVNErrorCode RA_DAV_REQUEST_FAILED = new SVNErrorCode(RA_DAV_CATEGORY + 2, "RA layer request failed");
    public static final SVNErrorCode BAD_URL = new SVNErrorCode(125002, "Bad URL");
    public static final SVNErrorCode CLIENT_INVALID_EXTERNALS_DESCRIPTION = new SVNErrorCode(195005, "Invalid externals description");
    public static final SVNErrorCode MERGE_INFO_PARSE_ERROR = new SVNErrorCode(MISC_CATEGORY + 20, "Unable to parse mergeinfo");
    public static final SVNErrorCode CHECKSUM_MISMATCH = new SVNErrorCode(MISC_CATEGORY + 14, "Checksum mismatch");
    public static final SVNErrorCode CANCELLED = new SVNErrorCode(MISC_CATEGORY + 15, "The operation was interrupted");
    public static final SVNErrorCode ASSERTION_FAIL = new SVNErrorCode(235000, "Assertion failure");
    public static final SVNErrorCode AUTHN_CREDS_UNAVAILABLE = new SVNErrorCode(AUTHN_CATEGORY, "Credential data unavailable");

    private final int code;
    private final String description;

    private SVNErrorCode(int code, String description) {
        this(code, description, true);
    }

    private SVNErrorCode(int code, String description, boolean register) {
        this.code = code;
        this.description = description;
        if (register) {
            CODES.put(code, this);
        }
    }

    /** The code of this number (a new one, described by its number, when none is defined here). */
    public static SVNErrorCode getErrorCode(int code) {
        SVNErrorCode errorCode = CODES.get(code);
        return errorCode != null ? errorCode : CODES.computeIfAbsent(code, c -> new SVNErrorCode(c, "Error " + c, false));
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAuthentication() {
        return this == RA_NOT_AUTHORIZED || (code >= AUTHN_CATEGORY && code < AUTHN_CATEGORY + 5000);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNErrorCode && ((SVNErrorCode) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + ": " + description;
    }
}
