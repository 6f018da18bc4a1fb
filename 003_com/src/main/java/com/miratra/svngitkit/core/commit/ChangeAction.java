/*
 * Progress message templates for commit and update events, each a MessageFormat pattern whose {0}
 * slot is filled with a path by format. equals is not overridden, so constants with identical
 * text, such as ADD_DIRECTORY and ADD_DIRECTORY_NODE, are still told apart by reference, while the
 * aliases further down are the very same objects as their targets.
 */
package com.miratra.svngitkit.core.commit;

import java.text.MessageFormat;

public class ChangeAction {

	public static final ChangeAction OPEN_DIRECTORY = new ChangeAction("Opening directory {0}");
	public static final ChangeAction SEND_PROPERTIES = new ChangeAction("Sending properties for {0}");
	public static final ChangeAction OPEN_FILE = new ChangeAction("Opening file {0}");
	/**
	 * Same text as SEND_PROPERTIES but a separate instance; FILE_PROPERTIES below points here,
	 * while DIR_PROPERTIES points to SEND_PROPERTIES.
	 */
	public static final ChangeAction SEND_DIRECTORY_PROPERTIES = new ChangeAction("Sending properties for {0}");
	public static final ChangeAction ADD_DIRECTORY = new ChangeAction("Adding directory {0}");
	public static final ChangeAction DELETE_DIRECTORY = new ChangeAction("Deleting directory {0}");
	public static final ChangeAction DELETE_FILE = new ChangeAction("Deleting file {0}");
	public static final ChangeAction ADD_FILE = new ChangeAction("Adding file {0}");
	public static final ChangeAction SEND_DELTA = new ChangeAction("Sending delta for {0}");
	/**
	 * This pattern has no {0}, so format ignores its argument.
	 */
	public static final ChangeAction REVISION_COMMITTED = new ChangeAction("Revision committed");
	public static final ChangeAction NODE_DELETED = new ChangeAction("{0} deleted");
	public static final ChangeAction ADD_DIRECTORY_NODE = new ChangeAction("Adding directory {0}");
	public static final ChangeAction OPEN_DIRECTORY_NODE = new ChangeAction("Opening directory {0}");
	public static final ChangeAction ADD_FILE_NODE = new ChangeAction("Adding file {0}");
	public static final ChangeAction OPEN_FILE_NODE = new ChangeAction("Opening file {0}");
	public static final ChangeAction CHANGE_PROPERTIES = new ChangeAction("Changing properties of {0}");
	public static final ChangeAction CHANGE_PROPERTIES_NODE = new ChangeAction("Changing properties of {0}");
	public static final ChangeAction RECEIVE_DELTA = new ChangeAction("Receiving delta for {0}");

	// The same messages under the names the commit editors use.
	public static final ChangeAction OPEN = OPEN_DIRECTORY;
	public static final ChangeAction OPEN_DIR = OPEN_DIRECTORY;
	public static final ChangeAction DIR_PROPERTIES = SEND_PROPERTIES;
	public static final ChangeAction FILE_PROPERTIES = SEND_DIRECTORY_PROPERTIES;
	public static final ChangeAction TEXT_DELTA = SEND_DELTA;
	public static final ChangeAction ADD = ADD_DIRECTORY;
	public static final ChangeAction ADD_DIR = ADD_DIRECTORY;
	public static final ChangeAction DELETE = DELETE_DIRECTORY;
	public static final ChangeAction DELETE_DIR = DELETE_DIRECTORY;
	public static final ChangeAction COMMITTED = REVISION_COMMITTED;
	private final String pattern;

	/**
	 * Protected so subclasses can add actions; the pattern is stored unparsed, so a malformed one
	 * only fails when format builds its MessageFormat.
	 */
	protected ChangeAction(String pattern) {
		this.pattern = pattern;
	}

	@Override
    public String toString() {
		return pattern;
	}

	/**
	 * Parses the pattern anew on every call; for example OPEN_FILE.format("trunk/a.txt") gives
	 * "Opening file trunk/a.txt", and a null arg is rendered as the text null.
	 */
	public String format(String arg) {
		return new MessageFormat(this.pattern).format(new Object[] { arg });
	}

}
