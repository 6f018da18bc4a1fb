package org.tmatesoft.translator.chook;

/**
 * Listener that does nothing on completion.
 */
final class EmptyListener implements Listener {

  @Override
  public void onComplete() {
  }

}
