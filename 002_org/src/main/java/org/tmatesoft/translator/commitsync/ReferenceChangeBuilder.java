/*
 * Turns a reference change into a CommitTask that carries one merged ReferenceCommand and a
 * ReferenceChangeCommitInfo used for the message. createReferenceChange starts from a commit node
 * and the plan's mapping for a branch. createChange starts from a raw old/new commit pair and
 * classifies it as a creation, deletion or update. Both wrap commits in ReferenceNode objects,
 * which look up pushed-commit info and metadata lazily through this builder's lookups. The build
 * methods then decide whether the new ref is copied from an already pushed branch or given a tree,
 * and attach author and date from the default resolvers.
 */
package org.tmatesoft.translator.commitsync;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.internal.Log;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.graph.CommitLookup;
import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.PushedCommit;
import org.tmatesoft.translator.graph.PushedCommitLookup;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.command2.CreationType;
import org.tmatesoft.translator.command2.DateResolver;
import org.tmatesoft.translator.command2.PersonIdentResolver;
import org.tmatesoft.translator.command2.CommitTask;
import org.tmatesoft.translator.command2.ReferenceCommand;
import org.tmatesoft.translator.command2.ReferenceModification;
import org.tmatesoft.translator.command2.TreeModification;

public class ReferenceChangeBuilder {
  private final TranslationPlan repositoryView;
  final CommitLookup nodeResolver;
  final PushedCommitLookup commitLookup;

  public ReferenceChangeBuilder(TranslationPlan repositoryView, PushedCommitLookup svnCommitLookup, CommitLookup commitNodeLookup) {
    this.repositoryView = repositoryView;
    this.commitLookup = svnCommitLookup;
    this.nodeResolver = commitNodeLookup;
  }

  /**
   * Returns null in three cases: the plan has no mapping for the branch, the node is not the
   * mapping's new commit, or the mapping is neither an addition nor a move. Nodes built here are
   * pre-filled with the node's pushed commit, metadata and parent ids, so lazy lookups run only
   * where those values are null.
   */
  public CommitTask createReferenceChange(RefKey primaryBranch, CommitNode commitNode) {
    org.tmatesoft.translator.graph.ReferenceModification modification = repositoryView.getMapping(primaryBranch);
    if(modification == null) return null;
    if(!commitNode.getCommitId().equals(modification.getNewCommit())) return null;

    if(modification.isAdded()) {
      CommitMetadata commit = nodeResolver.lookupByNode(commitNode);
      ReferenceNode newReferenceNode = new ReferenceNode(this, commitNode.getCommitId(), commitNode.getPushedCommit(), commit, collectParentRefs(commitNode));

      return buildCreation(primaryBranch, newReferenceNode);
    }

    if(modification.isMoved()) {
      CommitId checkNotNull = (CommitId) Log.check(modification.getOldCommit());
      // The old side gets only its id, and passing null parents makes hasParentRefs false. As a
      // result, buildDeletionNode marks it CREATE unless some target-graph ref already points at
      // that commit.
      ReferenceNode oldReferenceNode = new ReferenceNode(this, checkNotNull, null, null, null);

      CommitMetadata ncommit = nodeResolver.lookupByNode(commitNode);
      ReferenceNode newReferenceNode = new ReferenceNode(this, commitNode.getCommitId(), commitNode.getPushedCommit(), ncommit, collectParentRefs(commitNode));

      return buildUpdate(primaryBranch, oldReferenceNode, newReferenceNode);
    }

    return null;
  }

  /**
   * Collects the ids of the direct ancestors in iteration order. A root commit yields an empty
   * set, which ReferenceNode still treats as known parents.
   */
  private Set collectParentRefs(CommitNode commitNode) {
    if(commitNode.getAncestors().isEmpty()) return Collections.emptySet();

    Set parents = new LinkedHashSet();

    for(CommitNode node : (Set<CommitNode>) commitNode.getAncestors()) {
      parents.add(node.getCommitId());
    }

    return parents;
  }

  /**
   * One predicate holds unless both ids are null, which ends in InternalError. Example: (null, X)
   * creates the branch at X, (X, null) deletes it, and (X, Y) replaces it, even when X equals Y.
   */
  public CommitTask createChange(RefKey branch, CommitId oldCommit, CommitId newCommit) {
    if(isCreation(oldCommit, newCommit)) {
      CommitId checkNotNull = (CommitId) Log.check(newCommit);
      ReferenceNode newReferenceNode = new ReferenceNode(this, checkNotNull, null, null, null);

      return buildCreation(branch, newReferenceNode);
    }

    if(isDeletion(oldCommit, newCommit)) {
      CommitId checkNotNull = (CommitId) Log.check(oldCommit);
      ReferenceNode oldReferenceNode = new ReferenceNode(this, checkNotNull, null, null, null);

      return buildDeletion(branch, oldReferenceNode);
    }

    if(isUpdate(oldCommit, newCommit)) {
      CommitId checkNotNull = (CommitId) Log.check(oldCommit);
      ReferenceNode oldReferenceNode = new ReferenceNode(this, checkNotNull, null, null, null);
      checkNotNull = (CommitId) Log.check(newCommit);
      ReferenceNode newReferenceNode = new ReferenceNode(this, checkNotNull, null, null, null);

      return buildUpdate(branch, oldReferenceNode, newReferenceNode);
    }

    throw new InternalError("newReferenceNode and oldReferenceNode shouldn't be null simultaneously");
  }

  private boolean isCreation(CommitId oldCommit, CommitId newCommit) {
    return oldCommit == null && newCommit != null;
  }

  private boolean isDeletion(CommitId oldCommit, CommitId newCommit) {
    return oldCommit != null && newCommit == null;
  }

  private boolean isUpdate(CommitId oldCommit, CommitId newCommit) {
    return oldCommit != null && newCommit != null;
  }

  /**
   * If the new commit is already pushed, the command copies from its binding and revision.
   * Otherwise copyFrom stays null, copyRevision stays -1, and the creation is merged with a second
   * command that carries a tree modification of that same commit.
   */
  private CommitTask buildCreation(RefKey branch, ReferenceNode newReferenceNode) {
    PushedCommit info = newReferenceNode.getInfo();

    com.miratra.svngitkit.core.fetch.BranchBinding copyFrom = null;
    long copyRevision = -1;
    if(info != null) {
      copyFrom = info.getRef();
      copyRevision = info.getRevision();
    }

    ReferenceCommand command = ReferenceChangeBuilder.toNode(branch, newReferenceNode, copyFrom, copyRevision);

    if(info == null) {
      CommitId checkoutCommit = newReferenceNode.getRef();
      ReferenceCommand secondCommand = ReferenceCommand.createWithTree(ReferenceModification.of(checkoutCommit, checkoutCommit), branch, TreeModification.of(checkoutCommit), null);
      command = command.merge(secondCommand);
    }

    // Author and date come from the new commit's metadata; getCommit may trigger a lookup by id
    // here.
    PersonIdent authorIdent = getIdentFactory().authorOf(branch, newReferenceNode.getCommit());
    Date commitDate = getDateFactory().authorDate(branch, newReferenceNode.getCommit());

    ReferenceChangeCommitInfo branchInfo = new ReferenceChangeCommitInfo(ChangeType.CREATION, branch, authorIdent, commitDate, copyFrom, copyRevision);
    CommitInfo commitInfo = new CommitInfo(null, null, null, null);

    return new CommitTask(branchInfo, commitInfo, Collections.singletonList(command), null);
  }

  /**
   * A deletion has no copy source, so the message gets no " from" suffix. It uses the committer
   * identity and date of the old commit rather than the author ones.
   */
  private CommitTask buildDeletion(RefKey branch, ReferenceNode oldReferenceNode) {
    ReferenceCommand command = buildDeletionNode(branch, oldReferenceNode);

    Date commitDate = getDateFactory().committerDate(branch, oldReferenceNode.getCommit());
    PersonIdent committerIdent = getIdentFactory().committerOf(branch, oldReferenceNode.getCommit());

    ReferenceChangeCommitInfo branchInfo = new ReferenceChangeCommitInfo(ChangeType.DELETION, branch, committerIdent, commitDate, null, -1);
    CommitInfo commitInfo = new CommitInfo(null, null, null, null);

    return new CommitTask(branchInfo, commitInfo, Collections.singletonList(command), null);
  }

  /**
   * Builds a replace as the old commit's deletion command merged with the new commit's creation,
   * deletion first. The copy source and tree fallback follow the same rule as in buildCreation.
   */
  private CommitTask buildUpdate(RefKey branch, ReferenceNode oldReferenceNode, ReferenceNode newReferenceNode) {
    PushedCommit info = newReferenceNode.getInfo();

    com.miratra.svngitkit.core.fetch.BranchBinding copyFrom = null;
    long copyRevision = -1;
    if(info != null) {
      copyFrom = info.getRef();
      copyRevision = info.getRevision();
    }

    ReferenceCommand node1 = buildDeletionNode(branch, oldReferenceNode);
    ReferenceCommand node2 = ReferenceChangeBuilder.toNode(branch, newReferenceNode, copyFrom, copyRevision);

    if(info == null) {
      CommitId checkoutCommit = newReferenceNode.getRef();
      ReferenceCommand secondCommand = ReferenceCommand.createWithTree(ReferenceModification.of(checkoutCommit, checkoutCommit), branch, TreeModification.of(checkoutCommit), null);
      node2 = node2.merge(secondCommand);
    }

    node1 = node1.merge(node2);

    // Identity and date are taken from both commits through the merge variants of the default
    // resolvers.
    PersonIdent authorIdent = getIdentFactory().authorOfMerge(branch, oldReferenceNode.getCommit(), newReferenceNode.getCommit());
    Date commitDate = getDateFactory().authorDateOfMerge(branch, oldReferenceNode.getCommit(), newReferenceNode.getCommit());

    ReferenceChangeCommitInfo branchInfo = new ReferenceChangeCommitInfo(ChangeType.UPDATE, branch, authorIdent, commitDate, copyFrom, copyRevision);
    CommitInfo commitInfo = new CommitInfo(null, null, null, null);

    return new CommitTask(branchInfo, commitInfo, Collections.singletonList(node1), null);
  }

  /**
   * Creation modification for the node's commit, copied from copyFrom at copyRevision; with no
   * pushed info these are null and -1.
   */
  static ReferenceCommand toNode(RefKey referenceName, ReferenceNode newReferenceNode, com.miratra.svngitkit.core.fetch.BranchBinding copyFrom, long copyRevision) {
    ReferenceModification modification = ReferenceModification.ofCreation(newReferenceNode.getRef());

    return ReferenceCommand.create(modification, referenceName, copyFrom, copyRevision);
  }


  private ReferenceCommand buildDeletionNode(RefKey branch, ReferenceNode referenceNode) {
    CreationType creationType = computeNodeType(referenceNode);

    ReferenceModification modification = ReferenceModification.withType(referenceNode.getRef(), creationType);
    return ReferenceCommand.createBranchOnly(modification, branch);
  }

  /**
   * Example: any target-graph ref at the commit gives NOT_CREATE. Otherwise a node built without
   * parent info, or with an empty parent set, gives CREATE, and a node with at least one parent id
   * gives NOT_CREATE.
   */
  private CreationType computeNodeType(ReferenceNode referenceNode) {
    CommitId ref = referenceNode.getRef();

    if(repositoryView.getTargetGraph().getRefsAt(ref).size() > 0) return CreationType.NOT_CREATE;
    if(!referenceNode.hasParentRefs()) return CreationType.CREATE;

    Set pushCommits = referenceNode.getParentRefs();

    if(pushCommits.size() == 0) return CreationType.CREATE;
    return CreationType.NOT_CREATE;
  }


  /**
   * Both resolvers are fixed to their DEFAULT instances.
   */
  private PersonIdentResolver getIdentFactory() {
    return PersonIdentResolver.DEFAULT;
  }

  private DateResolver getDateFactory() {
    return DateResolver.DEFAULT;
  }
}
