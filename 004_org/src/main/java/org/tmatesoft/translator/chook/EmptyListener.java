/*
 * A Listener whose onComplete does nothing, for callers needing no completion notice.
 */
package org.tmatesoft.translator.chook;

final class EmptyListener implements org.tmatesoft.translator.listener.Listener {

  @Override
  public void onComplete() {
  }

}
