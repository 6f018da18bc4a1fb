// Stands in for the org.tmatesoft.svn library: a revision given by number, date or keyword (HEAD, BASE, ...).
package org.tmatesoft.svn.core.wc;

import java.util.Date;
import java.util.Locale;

import org.tmatesoft.svn.core.internal.util.SVNDate;

public final class SVNRevision {

    public static final SVNRevision HEAD = new SVNRevision(-1, null, "HEAD");
    /**
     * Private here, like PREVIOUS below; SVNKit makes WORKING and PREVIOUS public constants.
     */
    private static final SVNRevision WORKING = new SVNRevision(-1, null, "WORKING");
    private static final SVNRevision PREVIOUS = new SVNRevision(-1, null, "PREV");
    public static final SVNRevision BASE = new SVNRevision(-1, null, "BASE");
    public static final SVNRevision COMMITTED = new SVNRevision(-1, null, "COMMITTED");
    public static final SVNRevision UNDEFINED = new SVNRevision(-1, null, "UNDEFINED");

    private final long number;
    private final Date date;
    private final String name;

    private SVNRevision(long number, Date date, String name) {
        this.number = number;
        this.date = date;
        this.name = name;
    }

    public static boolean isValidRevisionNumber(long revision) {
        return revision >= 0;
    }

    /** The revision of this number; UNDEFINED for a negative number. */
    public static SVNRevision create(long revisionNumber) {
        return revisionNumber < 0 ? UNDEFINED : new SVNRevision(revisionNumber, null, null);
    }

    public static SVNRevision create(Date date) {
        return date == null ? UNDEFINED : new SVNRevision(-1, new Date(date.getTime()), null);
    }

    /**
     * Reads a revision as the svn command line takes it: a number (an optional leading "r"), a keyword
     * (HEAD, BASE, COMMITTED, PREV, WORKING, any case) or a date in braces ({2020-01-31T10:00:00Z}).
     * Anything else gives UNDEFINED.
     */
    public static SVNRevision parse(String value) {
        if (value == null) {
            return UNDEFINED;
        }
        String s = value.trim();
        if (s.isEmpty()) {
            return UNDEFINED;
        }
        if (s.startsWith("{") && s.endsWith("}")) {
            Date d = SVNDate.parseDate(s.substring(1, s.length() - 1).trim());
            return d == null ? UNDEFINED : create(d);
        }
        String digits = s.startsWith("r") || s.startsWith("R") ? s.substring(1) : s;
        if (!digits.isEmpty() && digits.chars().allMatch(Character::isDigit)) {
            try {
                return create(Long.parseLong(digits));
            } catch (NumberFormatException e) {
                return UNDEFINED;
            }
        }
        switch (s.toUpperCase(Locale.ENGLISH)) {
            case "HEAD": return HEAD;
            case "BASE": return BASE;
            case "COMMITTED": return COMMITTED;
            case "PREV": return PREVIOUS;
            case "WORKING": return WORKING;
            default: return UNDEFINED;
        }
    }

    public long getNumber() {
        return number;
    }

    public Date getDate() {
        return date == null ? null : new Date(date.getTime());
    }

    /** The keyword of a keyword revision, else null. */
    public String getName() {
        return name;
    }

    public boolean isValid() {
        return this != UNDEFINED && (number >= 0 || date != null || name != null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SVNRevision)) {
            return false;
        }
        SVNRevision r = (SVNRevision) o;
        if (name != null || r.name != null) {
            return name != null && name.equals(r.name);
        }
        if (date != null || r.date != null) {
            return date != null && date.equals(r.date);
        }
        return number == r.number;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : date != null ? date.hashCode() : Long.hashCode(number);
    }

    /** The form that parse() reads back. */
    @Override
    public String toString() {
        if (name != null) {
            return name;
        }
        if (date != null) {
            return "{" + SVNDate.formatDate(date) + "}";
        }
        return Long.toString(number);
    }
}
