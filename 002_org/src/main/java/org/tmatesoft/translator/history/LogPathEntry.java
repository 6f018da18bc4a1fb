/*
 * Holds one changed path read back from a commit's paths blob: a one-character action, the path,
 * its node kind as text and an optional copy source. The action checks compare with 'A', 'D', 'M'
 * and 'R'. The kind checks compare with the text of SVNKit's directory and file kinds.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.svn.core.SVNNodeKind;

public class LogPathEntry {

    private static final String DIR_KIND = SVNNodeKind.DIR.toString();
    private static final String FILE_KIND = SVNNodeKind.FILE.toString();

    private final String path;
    private final String kind;
    private final String copyPath;
    private final long copyRevision;
    private final char action;

    public LogPathEntry(char action, String path, String kind,
                        String copyPath, long copyRevision) {
        this.action = action;
        this.path = path;
        this.kind = kind;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
    }

    public String getPath() {
        return path;
    }

    public String getCopyPath() {
        return copyPath;
    }

    public long getCopyRevision() {
        return copyRevision;
    }

    public boolean isAdded() {
        return action == 'A';
    }

    public boolean isDeleted() {
        return action == 'D';
    }

    public boolean isModified() {
        return action == 'M';
    }
    public boolean isReplaced(){
        return action == 'R';
    }
    public boolean isDirectory() {
        return DIR_KIND.equals(kind);
    }

    public boolean isFile() {
        return FILE_KIND.equals(kind);
    }

    /**
     * True for any other kind text, including the unknown kind and null.
     */
    public boolean isOther() {
        return !isFile() && !isDirectory();
    }

    /**
     * Gives the action, then the path, then the kind only for a file or directory, then the copy
     * source as path:revision when there is one. For example action 'A', path /b, copied from
     * /trunk at 40, gives "A /b <kind> /trunk:40".
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(action);
        b.append(' ');
        b.append(path);
        if (isFile() || isDirectory()) {
            b.append(' ');
            b.append(kind);
        }
        if (getCopyPath() != null) {
            b.append(' ');
            b.append(getCopyPath());
            b.append((':'));
            b.append(getCopyRevision());
        }
        return b.toString();
    }
}
