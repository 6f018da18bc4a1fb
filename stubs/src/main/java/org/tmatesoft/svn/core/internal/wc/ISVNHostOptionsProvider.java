// Stands in for the org.tmatesoft.svn library: per-host settings of the Subversion configuration (only handed around by the parts).
package org.tmatesoft.svn.core.internal.wc;

public interface ISVNHostOptionsProvider {
}
