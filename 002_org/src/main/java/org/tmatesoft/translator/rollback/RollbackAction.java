package org.tmatesoft.translator.rollback;

/**
 * One undo step recorded on a Rollback; RollbackStack runs the steps in reverse order.
 */
public interface RollbackAction {

  /**
   * Takes no arguments, so each step must capture the state it needs when it is created.
   */
  void run();

}
