/*
 * Mutable holder for the collaborators and input lists a commit sequencer needs. Callers fill it
 * through the setters in any order, then call createSequencer. createSequencer checks the required
 * fields, wraps this object in a PushSession and returns a new SvnCommitSequencer over that
 * session. MergeInfoFetcher, DefaultCommitReader, IdentityResolver and RepositoryLayout are the
 * collaborators. The commit, branch, tag and deletion lists are the input data, and
 * SvnAuthProvider carries connection settings.
 */
package org.tmatesoft.translator.commitsync;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.authors.IdentityResolver;

import java.util.List;

import org.tmatesoft.translator.graph.DefaultCommitReader;
import org.tmatesoft.translator.graph.PushedCommitLookup;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.auth.SvnAuthProvider;

public class SequencerSettings {
  private DefaultCommitReader repositoryInfo;
  private PushedCommitLookup commitOptions;
  private IdentityResolver connector;
  private MergeInfoFetcher mergeInfoFetcher;
  private List commits;
  private List branches;
  private List tags;
  private List deletions;
  private RepositoryLayout repositoryProvider;
  private SvnAuthProvider settings;

  public DefaultCommitReader getRepositoryInfo() {
    return repositoryInfo;
  }

  public void setRepositoryInfo(DefaultCommitReader info) {
    this.repositoryInfo = info;
  }

  public PushedCommitLookup getCommitOptions() {
    return commitOptions;
  }

  public void setCommitOptions(PushedCommitLookup options) {
    this.commitOptions = options;
  }

  public IdentityResolver getConnector() {
    return connector;
  }

  public void setConnector(IdentityResolver newConnector) {
    this.connector = newConnector;
  }

  public MergeInfoFetcher getMergeInfoFetcher() {
    return mergeInfoFetcher;
  }

  public void setMergeInfoFetcher(MergeInfoFetcher fetcher) {
    mergeInfoFetcher = fetcher;
  }

  public List getCommits() {
    return commits;
  }

  public void setCommits(List commitList) {
    commits = commitList;
  }

  public List getBranches() {
    return branches;
  }

  public void setBranches(List branchList) {
    this.branches = branchList;
  }

  public List getTags() {
    return tags;
  }

  public void setTags(List tagList) {
    this.tags = tagList;
  }

  public List getDeletions() {
    return deletions;
  }

  public void setDeletions(List deletionList) {
    this.deletions = deletionList;
  }

  public RepositoryLayout getRepositoryProvider() {
    return repositoryProvider;
  }

  public void setRepositoryProvider(RepositoryLayout provider) {
    this.repositoryProvider = provider;
  }

  public SvnAuthProvider getSettings() {
    return settings;
  }

  public void setSettings(SvnAuthProvider authSettings) {
    this.settings = authSettings;
  }

  /**
   * Call only after every required setter. Validation happens here rather than in the setters, so
   * fields can be assigned in any order.
   */
  public SvnCommitSequencer createSequencer() {
    validateFields();
    // The session is built from this settings object, which supplies the collaborators the
    // sequencer uses through its session.
    PushSession session = new PushSession(this);
    return new SvnCommitSequencer(session);
  }

  /**
   * Only these eight fields are checked. commitOptions and settings are not, so they may still be
   * null when the sequencer is created.
   */
  private void validateFields() {
    Log.notNull(repositoryInfo);
    Log.notNull(connector);
    Log.notNull(mergeInfoFetcher);

    Log.notNull(commits);
    Log.notNull(branches);
    Log.notNull(tags);
    Log.notNull(deletions);

    Log.notNull(repositoryProvider);
  }
}
