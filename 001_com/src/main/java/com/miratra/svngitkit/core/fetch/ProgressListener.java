/*
 * Reports import progress as an end revision, a real end revision and the current SVN revision;
 * NOOP ignores every call.
 */
package com.miratra.svngitkit.core.fetch;

public interface ProgressListener {
  ProgressListener NOOP = new ProgressListener() {
    @Override
    public void onProgress(long svnEndRevision, long svnRealEndRevision, long curSvnRev) {
    }
  };

  void onProgress(long svnEndRevision, long svnRealEndRevision, long curSvnRev);
}
