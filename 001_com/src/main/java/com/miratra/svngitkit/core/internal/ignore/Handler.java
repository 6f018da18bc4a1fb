/*
 * Receives attribute settings one at a time during matching; isFinished lets the caller ask
 * whether more settings are still wanted.
 */
package com.miratra.svngitkit.core.internal.ignore;

public interface Handler {

  public boolean isFinished();

  public void accept(AttrSetting setting);
}
