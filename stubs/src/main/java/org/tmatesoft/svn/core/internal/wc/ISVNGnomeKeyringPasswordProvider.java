// Stands in for the org.tmatesoft.svn library: gives the password of a GNOME keyring (only handed around by the parts).
package org.tmatesoft.svn.core.internal.wc;

public interface ISVNGnomeKeyringPasswordProvider {
}
