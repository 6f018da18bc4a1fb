/*
 * Decides for each Ref2 whether it is accepted. GitPushOperation compares filters by identity with
 * the ACCEPT_ALL and REJECT_ALL constants.
 */
package org.tmatesoft.translator.push;

public interface CommitFilter {

  public static final CommitFilter ACCEPT_ALL = new CommitFilter() {
    @Override
    public boolean accepts(Ref2 ref) {
      return true;
    }
  };

  public static final CommitFilter REJECT_ALL = new CommitFilter() {
    @Override
    public boolean accepts(Ref2 ref) {
      return false;
    }
  };

  boolean accepts(Ref2 ref);


}
