// Stands in for the org.tmatesoft.svn library: one window of a text delta; the stand-in's windows carry the target text itself.
package org.tmatesoft.svn.core.io.diff;

public class SVNDiffWindow {

    private final byte[] newData;

    SVNDiffWindow(byte[] newData) {
        this.newData = newData;
    }

    byte[] getNewData() {
        return newData;
    }

    /** A window for the next part of a file's new text (the text itself, no reference to the base). */
    static SVNDiffWindow create(byte[] newData, int offset, int length) {
        byte[] data = new byte[length];
        System.arraycopy(newData, offset, data, 0, length);
        return new SVNDiffWindow(data);
    }

    @Override
    public String toString() {
        return "SVNDiffWindow[newData=" + newData.length + "]";
    }
}
