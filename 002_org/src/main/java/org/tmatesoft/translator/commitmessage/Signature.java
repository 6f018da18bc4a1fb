/*
 * Task key that can turn itself into branch candidates; Tally counts signatures as map keys, so
 * equality and hash must be value-based.
 */
package org.tmatesoft.translator.commitmessage;

import java.util.List;

import org.tmatesoft.translator.graph.TaskProvider;
import org.tmatesoft.translator.chook.RepositoryLayout;

public interface Signature extends TaskProvider {
  List linksFor(RepositoryLayout store);

  @Override
  boolean equals(Object obj);

  @Override
  int hashCode();
}
