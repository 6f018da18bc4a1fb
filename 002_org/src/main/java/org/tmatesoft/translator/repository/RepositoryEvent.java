/*
 * Event whose source is the repository directory, carrying the sync direction that sent it, a
 * mapping record, a revision number and a target commit id.
 */
package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.chook.SyncDirection;
import java.io.File;
import java.util.EventObject;

import com.miratra.svngitkit.core.model.MappingRecord;
import com.miratra.svngitkit.core.fetch.CommitId;

/**
 * Event about a change at a repository location.
 */
public class RepositoryEvent extends EventObject{
  private static final long serialVersionUID = 1L;

  private final MappingRecord kind;
  private final long revision;
  private final CommitId target;
  /**
   * Not final, unlike the other fields.
   */
  private SyncDirection notifier;
  
  public RepositoryEvent(File repository, SyncDirection sender, MappingRecord kind, long revision, CommitId target){
    // EventObject throws IllegalArgumentException for a null source, so repository must be
    // non-null.
    super(repository);
    this.notifier = sender;
    this.kind = kind;
    this.revision = revision;
    this.target = target;
  }
  
  public SyncDirection getNotifier() {
    return notifier;
  }
  
  public MappingRecord getKind() {
    return kind;
  }
  
  public long getRevision() {
    return revision;
  }
  
  public CommitId getTarget() {
    return target;
  }  
  
  /**
   * Only kind and location appear, e.g. "<kind>, location: <dir>", or just "location: <dir>" when
   * kind is null; revision, target and sender are omitted.
   */
  public String toString(){
    final StringBuilder buf = new StringBuilder();
    if(kind != null){
      buf.append(kind);
      buf.append(", ");
    }
    final Object source = getSource();
    if(source != null){
      buf.append("location: ");
      buf.append(source);
    }
    return buf.toString();
  }
}
