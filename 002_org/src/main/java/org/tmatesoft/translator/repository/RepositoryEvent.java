package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.chook.SyncDirection;
import java.io.File;
import java.util.EventObject;

import com.miratra.svngitkit.core.model.ChangeKind;
import com.miratra.svngitkit.core.model.ResolvedRef;

/**
 * Event about a change at a repository location.
 */
public class RepositoryEvent extends EventObject{
  private static final long serialVersionUID = 1L;

  private final ChangeKind kind;
  private final long revision;
  private final ResolvedRef target;
  private SyncDirection notifier;
  
  /**
   * The repository file becomes the event source shown by toString.
   */
  public RepositoryEvent(File repository, SyncDirection sender, ChangeKind kind, long revision, ResolvedRef target){
    super(repository);
    this.notifier = sender;
    this.kind = kind;
    this.revision = revision;
    this.target = target;
  }
  
  public SyncDirection getNotifier() {
    return notifier;
  }
  
  public ChangeKind getKind() {
    return kind;
  }
  
  public long getRevision() {
    return revision;
  }
  
  public ResolvedRef getTarget() {
    return target;
  }  
  
  /**
   * Kind and revision are shown when present; revision and target never are.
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
