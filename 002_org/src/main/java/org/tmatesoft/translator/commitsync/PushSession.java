/*
 * Gathers the components from SequencerSettings that a push needs and exposes them as one object.
 * Commit lookups go to a CommitResolver built from the repository info, pushed-commit lookups go
 * to the commit options, and identity mapping goes to the connector. Reference acceptance runs the
 * deletions list as a chain of RefRule checks. Matching, applying and rating of tail nodes walk
 * the commits, branches and tags lists in their stored order, so the list order sets rule
 * precedence.
 */
package org.tmatesoft.translator.commitsync;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.graph.CommitLookup;
import org.tmatesoft.translator.graph.CommitMetadata;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.PushedCommit;
import org.tmatesoft.translator.graph.PushedCommitLookup;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.detect.BranchDetector;
import org.tmatesoft.translator.rule2.RefRule;
import org.tmatesoft.translator.rule.NodeRule;
import org.tmatesoft.translator.rule.Rule;
import org.tmatesoft.translator.tailsearch.AbstractTailNode;
import org.tmatesoft.translator.tailsearch.MutableTailNode;
import org.tmatesoft.translator.tailsearch.CandidateSource;
import org.tmatesoft.translator.tailsearch.TailNode;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.auth.SvnAuthProvider;

public class PushSession implements com.miratra.svngitkit.core.internal.authors.IdentityResolver, CommitLookup, PushedCommitLookup, RefRule {
  /**
   * Raw lists whose elements the methods cast as follows: matchers to BranchDetector, nodeBuilders
   * to Rule, nodeProcessors to NodeRule and commitFilters to RefRule.
   */
  private final List matchers;
  private final List nodeBuilders;
  private final List nodeProcessors;
  private final List commitFilters;
  private final RepositoryLayout repository;
  private final PushedCommitLookup commitLookup;
  private final com.miratra.svngitkit.core.internal.authors.IdentityResolver identFactory;
  private final SvnAuthProvider pathResolver;
  private final CommitResolver referenceResolver;
  private final MergeInfoFetcher pushRoot;


  /**
   * Field names differ from the settings getters. matchers comes from getCommits, nodeBuilders
   * from getBranches, nodeProcessors from getTags and commitFilters from getDeletions.
   */
  PushSession(SequencerSettings settings) {
      referenceResolver = new CommitResolver(settings.getRepositoryInfo());
      pushRoot = settings.getMergeInfoFetcher();
      commitLookup = settings.getCommitOptions();
      repository = settings.getRepositoryProvider();
      identFactory = settings.getConnector();
      matchers = settings.getCommits();
      nodeProcessors = settings.getTags();
      nodeBuilders = settings.getBranches();
      commitFilters = settings.getDeletions();
      pathResolver = settings.getSettings();
  }

  @Override
  public boolean accept(TailNode node, TranslationPlan changes) {
    // Every filter must accept, and the first rejection stops the loop; an empty filter list
    // accepts any node.
    for(RefRule rule : (List<RefRule>) commitFilters) {
      if(!rule.accept(node, changes)) return false;
    }
    return true;
  }

  public MergeInfoFetcher getPushRoot() {
    return pushRoot;
  }

  public List getNodeBuilders() {
    return nodeBuilders;
  }

  public List getNodeProcessors() {
    return nodeProcessors;
  }

  @Override
  public CommitMetadata lookupByNode(CommitNode node) {
    return referenceResolver.lookupByNode(node);
  }

  @Override
  public CommitMetadata lookupById(CommitId gitSha) {
    return referenceResolver.lookupById(gitSha);
  }

  /**
   * Hands the set to the same CommitResolver used by the lookups and by findMatchingChange.
   */
  public void registerCommits(Set registry) {
    referenceResolver.setOverrides(registry);
  }

  @Override
  public PushedCommit resolve(CommitId gitSha) {
    return commitLookup.resolve(gitSha);
  }

  @Override
  public String mapAuthorName(PersonIdent ident) {
    return identFactory.mapAuthorName(ident);
  }

  @Override
  public PersonIdent mapIdent(String name, String login, Date date) {
    return identFactory.mapIdent(name, login, date);
  }

  public TailNode findMatchingChange(AbstractTailNode currentNode, TranslationPlan changes) {
    // Detectors are tried in list order and the first non-null result wins; null means no detector
    // matched.
    for(BranchDetector matcher : (List<BranchDetector>) matchers) {
      TailNode matchingChange = matcher.detect(currentNode, changes, referenceResolver);
      if(matchingChange != null) return matchingChange;
    }

    return null;
  }

  public void applyHandlers(MutableTailNode tailNode, TranslationPlan changes) {
    // All builder rules run before any processor rule, so processors see the node as the builders
    // left it.
    for(Rule handler : (List<Rule>) nodeBuilders) {
      handler.apply(tailNode, changes);
    }

    for(NodeRule rule : (List<NodeRule>) nodeProcessors) {
      rule.apply(tailNode, changes);
    }
  }

  public Rating buildCreateResult(TailNode tailNode, CandidateSource context) {
    // Rates the node with each builder rule and returns SumCandidate's average; buildProcessResult
    // does the same over the processor rules.
    SumCandidate sumCandidate = new SumCandidate();

    for(Rule handler : (List<Rule>) nodeBuilders) {
      sumCandidate.add(handler.rate(tailNode, context));
    }

    return sumCandidate.average();
  }

  public Rating buildProcessResult(TailNode tailNode, CandidateSource context) {
    SumCandidate result = new SumCandidate();

    for(NodeRule handler : (List<NodeRule>) nodeProcessors) {
      result.add(handler.rate(tailNode, context));
    }

    return result.average();
  }

  /**
   * Returns the RepositoryLayout from settings, while getRepository returns the SvnAuthProvider.
   */
  public RepositoryLayout getPathResolver() {
    return repository;
  }

  public SvnAuthProvider getRepository() {
    return pathResolver;
  }
}
