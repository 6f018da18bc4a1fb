// Stands in for the org.tmatesoft.svn library: the diff callback; here only its kinds of change to a patched node.
package org.tmatesoft.svn.core.internal.wc2.ng;

public class SvnDiffCallback {

    public enum OperationKind {
        Unchanged, Added, Deleted, Copied, Moved, Modified
    }
}
