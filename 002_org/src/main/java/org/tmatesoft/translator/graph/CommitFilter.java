/*
 * Predicate over refs, with shared accept-all and reject-all instances that callers compare by
 * reference.
 */
package org.tmatesoft.translator.graph;

public interface CommitFilter {

    CommitFilter ACCEPT_ALL = new AcceptAllFilter();
    CommitFilter REJECT_ALL = new RejectAllFilter();

    boolean accepts(RefKey ref);

}
