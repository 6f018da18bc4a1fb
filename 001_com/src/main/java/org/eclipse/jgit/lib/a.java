/*
 * Holds two attribute-file path names as shared string constants.
 */
package org.eclipse.jgit.lib;

public final class a {

    public static final String a = "info/attributes"; //$NON-NLS-1$
    public static final String b = ".gitattributes"; //$NON-NLS-1$
}
