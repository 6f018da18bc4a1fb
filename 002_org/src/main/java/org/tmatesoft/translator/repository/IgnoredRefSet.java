/*
 * Holds the ref names RefMapper skips: HEAD, FETCH_HEAD and MERGE_HEAD, each both bare and under
 * the refs/heads/ prefix.
 */
package org.tmatesoft.translator.repository;

import java.util.HashSet;

import org.eclipse.jgit.lib.Constants;

final class IgnoredRefSet extends HashSet {
  IgnoredRefSet() {
    add(Constants.HEAD);
    add(Constants.R_HEADS + Constants.HEAD);
    add(Constants.FETCH_HEAD);
    add(Constants.R_HEADS + Constants.FETCH_HEAD);
    add(Constants.MERGE_HEAD);
    add(Constants.R_HEADS + Constants.MERGE_HEAD);
  }
}
