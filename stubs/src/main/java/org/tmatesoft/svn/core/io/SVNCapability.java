// Stands in for the org.tmatesoft.svn library: a capability a repository server may have.
package org.tmatesoft.svn.core.io;

import org.apache.subversion.javahl.ISVNRemote;

/**
 * Only INHERITED_PROPS exists here; SVNKit defines many more capabilities.
 */
public final class SVNCapability {

    public static final SVNCapability INHERITED_PROPS = new SVNCapability(ISVNRemote.Capability.inherited_props);

    private final ISVNRemote.Capability capability;

    private SVNCapability(ISVNRemote.Capability capability) {
        this.capability = capability;
    }

    ISVNRemote.Capability toJavaHL() {
        return capability;
    }

    @Override
    public String toString() {
        return capability.toString();
    }
}
