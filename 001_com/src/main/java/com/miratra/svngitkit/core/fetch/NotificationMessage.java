/*
 * Named progress-message patterns in MessageFormat syntax; format fills the {0} slot with a path
 * where a pattern has one, and toString returns the raw pattern unfilled.
 */
package com.miratra.svngitkit.core.fetch;

import java.text.MessageFormat;

public class NotificationMessage {
    public static final NotificationMessage openDirectory = new NotificationMessage("Opening directory {0}");
    public static final NotificationMessage sendProperties = new NotificationMessage("Sending properties for {0}");
    public static final NotificationMessage openFile = new NotificationMessage("Opening file {0}");
    /**
     * Same text as sendProperties, like addDirectoryNotice and addDirectory; since equals is not
     * overridden, such constants stay distinct and compare only by identity.
     */
    public static final NotificationMessage sendDirProperties = new NotificationMessage("Sending properties for {0}");
    public static final NotificationMessage addDirectory = new NotificationMessage("Adding directory {0}");
    public static final NotificationMessage deleteDirectory = new NotificationMessage("Deleting directory {0}");
    public static final NotificationMessage deleteFile = new NotificationMessage("Deleting file {0}");
    public static final NotificationMessage addFile = new NotificationMessage("Adding file {0}");
    public static final NotificationMessage sendDelta = new NotificationMessage("Sending delta for {0}");
    /**
     * No placeholder here, so format ignores the path and always returns the fixed text.
     */
    public static final NotificationMessage revisionCommitted = new NotificationMessage("Revision committed");
    public static final NotificationMessage entryDeleted = new NotificationMessage("{0} deleted");
    public static final NotificationMessage addDirectoryNotice = new NotificationMessage("Adding directory {0}");
    public static final NotificationMessage openDirectoryNotice = new NotificationMessage("Opening directory {0}");
    public static final NotificationMessage addFileNotice = new NotificationMessage("Adding file {0}");
    public static final NotificationMessage openFileNotice = new NotificationMessage("Opening file {0}");
    public static final NotificationMessage changePropertiesOfEntry = new NotificationMessage("Changing properties of {0}");
    public static final NotificationMessage changePropertiesNotice = new NotificationMessage("Changing properties of {0}");
    public static final NotificationMessage receiveDelta = new NotificationMessage("Receiving delta for {0}");

    private final String pattern;

    /**
     * Protected, so new messages come from these constants or from subclasses.
     */
    protected NotificationMessage(String pattern) {
        this.pattern = pattern;
    }

    public String toString() {
        return pattern;
    }

    public String format(String path) {
        // A new MessageFormat is built per call, and the argument is inserted verbatim, so quotes
        // or braces in a path are not read as syntax. Example: openFile.format("a/b.txt") gives
        // "Opening file a/b.txt"; a null path prints "null".
        return new MessageFormat(this.pattern).format(new Object[]{path});
    }
}
