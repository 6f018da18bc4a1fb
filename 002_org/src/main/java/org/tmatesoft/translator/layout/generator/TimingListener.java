/*
 * Prints one console line for each detection stage: a start callback prints the stage name without
 * a newline and starts a timer. The matching end callback completes the line with "ok." and the
 * elapsed milliseconds. Start times are kept on a stack, so starts and stops pair in last-in,
 * first-out order. Callbacks that report done/total progress print nothing.
 */
package org.tmatesoft.translator.layout.generator;

import java.util.Stack;

import org.tmatesoft.translator.history.BranchOrigin;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutBuilder;
import org.tmatesoft.translator.history.ProgressListener;

final class TimingListener implements ProgressListener {

  /**
   * Raw stack of boxed Long start times, so stopTimer casts each one back when it pops.
   */
  private final Stack startTimes = new Stack();

  private void startTimer() {
    startTimes.push(System.currentTimeMillis());
  }

  private long stopTimer() {
    // An empty stack yields 0, so a stop without a matching start prints 0ms instead of throwing
    // EmptyStackException.
    if (!startTimes.isEmpty()) {
      return System.currentTimeMillis() - ((Long) startTimes.pop()).longValue();
    } else {
      return 0;
    }
  }

  @Override
  public void onSyncStart(HistoryFetcher fetcher) {
    System.out.printf("fetching history...");
    startTimer();
  }

  /**
   * Per-revision progress is ignored so the stage line is not interrupted.
   */
  @Override
  public void onRevisionReplay(HistoryFetcher fetcher, long done, long total, long revision) {
  }

  @Override
  public void onSyncSkipped(HistoryFetcher fetcher) {
    // Ends the same pending line that onSyncEnd would end, using the timer that onSyncStart
    // started.
    System.out.printf("ok. (%sms)\n", stopTimer());
  }

  @Override
  public void onFinish() {
    System.out.printf("checking peg location...");
    startTimer();
  }

  @Override
  public void onRevisionEntry(BranchOrigin pegOrigin) {
    System.out.printf("ok. (%sms)\n", stopTimer());
  }

  @Override
  public void onFlush() {
    System.out.printf("following origin location...");
    startTimer();
  }

  @Override
  public void onRevisionEntryEnd(BranchOrigin origin) {
    // The origin that was found is appended after the elapsed time.
    System.out.printf("ok. (%sms) : %s\n", stopTimer(), origin);
  }

  @Override
  public void onPathStart(LayoutBuilder builder) {
    System.out.printf("buidling branches layout...");
    startTimer();
  }

  @Override
  public void onPathChange(LayoutBuilder layoutBuilder, long done, long total) {
  }

  @Override
  public void onPathEnd(LayoutBuilder builder) {
    System.out.printf("ok. (%sms)\n", stopTimer());
  }

  @Override
  public void onStart() {
    System.out.printf("generating configuration...");
    startTimer();
  }

  @Override
  public void onStop() {
    System.out.printf("ok. (%sms)\n", stopTimer());
  }

  @Override
  public void onBeforeReplay(HistoryFetcher fetcher) {
    System.out.printf("rearraning history...");
    startTimer();
  }

  @Override
  public void onRevisionRange(HistoryFetcher fetcher, long done, long total) {
  }

  @Override
  public void onSyncEnd(HistoryFetcher fetcher) {
    System.out.printf("ok. (%sms)\n", stopTimer());
  }

  @Override
  public void onCommitsStart() {
    System.out.printf("discovering known paths...");
    startTimer();
  }

  @Override
  public void onRangeSelected(long done, long total) {
  }

  @Override
  public void onCommitsEnd() {
    System.out.printf("ok. (%sms)\n", stopTimer());
  }
}
