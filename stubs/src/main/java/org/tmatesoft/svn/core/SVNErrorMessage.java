// Stands in for the org.tmatesoft.svn library: an error (code, text, cause, chained child) as Subversion reports it.
package org.tmatesoft.svn.core;

import java.text.MessageFormat;

public class SVNErrorMessage {

    private static final int TYPE_ERROR = 0;
    private static final int TYPE_WARNING = 1;

    private final SVNErrorCode errorCode;
    private final String messageTemplate;
    private final Object[] relatedObjects;
    private final Throwable cause;
    private final int type;
    private SVNErrorMessage childErrorMessage;

    protected SVNErrorMessage(SVNErrorCode code, String message, Object[] relatedObjects, Throwable cause, int type) {
        this.errorCode = code == null ? SVNErrorCode.UNKNOWN : code;
        this.messageTemplate = message == null ? "" : message;
        this.relatedObjects = relatedObjects;
        this.cause = cause;
        this.type = type;
    }

    public static SVNErrorMessage create(SVNErrorCode code) {
        return new SVNErrorMessage(code, "", null, null, TYPE_ERROR);
    }

    public static SVNErrorMessage create(SVNErrorCode code, String message) {
        return new SVNErrorMessage(code, message, null, null, TYPE_ERROR);
    }

    /** The message is a java.text.MessageFormat pattern ({0}, {1}, ...) filled with the objects. */
    public static SVNErrorMessage create(SVNErrorCode code, String message, Object... objects) {
        return new SVNErrorMessage(code, message, objects, null, TYPE_ERROR);
    }

    public static SVNErrorMessage create(SVNErrorCode code, Throwable cause) {
        String message = cause == null ? "" : cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
        return new SVNErrorMessage(code, message, null, cause, TYPE_ERROR);
    }

    public static SVNErrorMessage create(SVNErrorCode code, String message, Throwable cause) {
        return new SVNErrorMessage(code, message, null, cause, TYPE_ERROR);
    }

    public SVNErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public Throwable getCause() {
        return cause;
    }

    public int getType() {
        return type;
    }

    public boolean isWarning() {
        return type == TYPE_WARNING;
    }

    public void setChildErrorMessage(SVNErrorMessage childErrorMessage) {
        // a message never becomes its own descendant
        for (SVNErrorMessage m = childErrorMessage; m != null; m = m.childErrorMessage) {
            if (m == this) {
                return;
            }
        }
        this.childErrorMessage = childErrorMessage;
    }

    /** A new message of this code whose child is this message. */
    public SVNErrorMessage wrap(String parentMessage) {
        SVNErrorMessage parent = new SVNErrorMessage(errorCode, parentMessage, null, null, type);
        parent.setChildErrorMessage(this);
        return parent;
    }

    /** The message text (the code's description when the message has none). */
    public String getMessage() {
        String message = messageTemplate;
        if (relatedObjects != null && relatedObjects.length > 0) {
            try {
                message = MessageFormat.format(messageTemplate, relatedObjects);
            } catch (IllegalArgumentException e) {
                message = messageTemplate;
            }
        }
        if (message.isEmpty()) {
            message = errorCode.getDescription();
        }
        return message;
    }

    /** The message as Subversion prints it ("svn: E160013: ..."), followed by its children, one a line. */
    public String getFullMessage() {
        StringBuilder sb = new StringBuilder();
        for (SVNErrorMessage m = this; m != null; m = m.childErrorMessage) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(m.isWarning() ? "svn: warning: W" : "svn: E").append(m.errorCode.getCode()).append(": ").append(m.getMessage());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getFullMessage();
    }
}
