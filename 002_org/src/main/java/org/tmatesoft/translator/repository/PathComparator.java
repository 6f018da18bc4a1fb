/*
 * Orders raw path byte arrays in tree order as if both were regular files, so only their bytes and
 * lengths decide; it orders LicenseNotesUpdater's pending set.
 */
package org.tmatesoft.translator.repository;

import java.util.Comparator;

import org.eclipse.jgit.lib.FileMode;

final class PathComparator implements Comparator {

  public int compareBytes(final byte[] pathAsBytesA, final byte[] pathAsBytesB) {
    return LicenseNotesUpdater.comparePaths(pathAsBytesA, FileMode.REGULAR_FILE.getBits(), pathAsBytesB, FileMode.REGULAR_FILE.getBits());
  }

  public int compare(Object o1, Object o2) {
    return compareBytes((byte[])o1, (byte[])o2);
  }
}
