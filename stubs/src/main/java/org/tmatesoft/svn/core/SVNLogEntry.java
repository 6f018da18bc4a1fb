// Stands in for the org.tmatesoft.svn library: one revision as svn log reports it.
package org.tmatesoft.svn.core;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class SVNLogEntry {

    private final Map<String, SVNLogEntryPath> changedPaths;
    private final long revision;
    private final SVNProperties revisionProperties;
    private boolean hasChildren;

    /** The changed paths map path -> SVNLogEntryPath (null for none). */
    @SuppressWarnings("unchecked")
    public SVNLogEntry(Map<String, ?> changedPaths, long revision, String author, Date date, String message) {
        this.changedPaths = changedPaths == null ? new LinkedHashMap<>() : (Map<String, SVNLogEntryPath>) changedPaths;
        this.revision = revision;
        this.revisionProperties = new SVNProperties();
        if (author != null) {
            revisionProperties.put(SVNRevisionProperty.AUTHOR, author);
        }
        if (date != null) {
            revisionProperties.put(SVNRevisionProperty.DATE, org.tmatesoft.svn.core.internal.util.SVNDate.formatDate(date));
        }
        if (message != null) {
            revisionProperties.put(SVNRevisionProperty.LOG, message);
        }
    }

    /** An entry with all its revision properties (author, date and log among them). */
    @SuppressWarnings("unchecked")
    public SVNLogEntry(Map<String, ?> changedPaths, long revision, SVNProperties revisionProperties, boolean hasChildren) {
        this.changedPaths = changedPaths == null ? new LinkedHashMap<>() : (Map<String, SVNLogEntryPath>) changedPaths;
        this.revision = revision;
        this.revisionProperties = revisionProperties == null ? new SVNProperties() : revisionProperties;
        this.hasChildren = hasChildren;
    }

    public Map<String, SVNLogEntryPath> getChangedPaths() {
        return changedPaths;
    }

    public long getRevision() {
        return revision;
    }

    public String getAuthor() {
        return revisionProperties.getStringValue(SVNRevisionProperty.AUTHOR);
    }

    public Date getDate() {
        String date = revisionProperties.getStringValue(SVNRevisionProperty.DATE);
        return date == null ? null : org.tmatesoft.svn.core.internal.util.SVNDate.parseDate(date);
    }

    public String getMessage() {
        return revisionProperties.getStringValue(SVNRevisionProperty.LOG);
    }

    public SVNProperties getRevisionProperties() {
        return revisionProperties;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    @Override
    public String toString() {
        return "r" + revision + " | " + getAuthor() + " | " + getDate() + " | " + getMessage() + " | " + changedPaths.values();
    }
}
