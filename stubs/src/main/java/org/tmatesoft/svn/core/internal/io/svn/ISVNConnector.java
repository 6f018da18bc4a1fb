// Stands in for the org.tmatesoft.svn library: a connection to an svn server (only handed on by the parts; JavaHL makes its own).
package org.tmatesoft.svn.core.internal.io.svn;

public interface ISVNConnector {
}
