package org.jallefen.lib.attributes;

/** Names of git attributes files */
public final class AttributeNames {
    /** Attributes file name */
    public static final String GITATTRIBUTES_NAME = ".gitattributes";
    /** Relative path of gitattributes file within a GIT_DIR directory */
    public static final String ATTRIBUTES_PATH = "info/attributes";
}
