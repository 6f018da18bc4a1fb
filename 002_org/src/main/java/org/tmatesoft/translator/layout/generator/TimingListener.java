package org.tmatesoft.translator.layout.generator;

import java.util.Stack;

import org.tmatesoft.translator.layout.BranchOrigin;
import org.tmatesoft.translator.layout.HistoryFetcher;
import org.tmatesoft.translator.layout.LayoutBuilder;
import org.tmatesoft.translator.layout.ProgressListener;

/**
 * Prints each phase name on start and the elapsed milliseconds on end, on the same console line.
 */
final class TimingListener implements ProgressListener {

  /**
   * Start times are pushed and popped in LIFO order, so nested phases each measure their own
   * duration as long as starts and ends pair up.
   */
  private final Stack startTimes = new Stack();

  private void startTimer() {
    startTimes.push(System.currentTimeMillis());
  }

  private long stopTimer() {
    // An end without a matching start reports zero instead of failing on an empty stack.
    if (!startTimes.isEmpty()) {
      return System.currentTimeMillis() - ((Long) startTimes.pop()).longValue();
    } else {
      return 0;
    }
  }

  @Override
  public void onHistoryFetchStart(HistoryFetcher fetcher) {
    System.out.printf("fetching history...");
    startTimer();
  }

  @Override
  public void onHistoryProgress(HistoryFetcher fetcher, long done, long total, long revision) {
  }

  @Override
  public void onHistoryFetchEnd(HistoryFetcher fetcher) {
    System.out.printf("ok. (%sms)\n", stopTimer());
  }

  @Override
  public void onPegCheckStart() {
    System.out.printf("checking peg location...");
    startTimer();
  }

  @Override
  public void onPegCheckEnd(BranchOrigin pegOrigin) {
    System.out.printf("ok. (%sms)\n", stopTimer());
  }

  @Override
  public void onOriginFollowStart() {
    System.out.printf("following origin location...");
    startTimer();
  }

  @Override
  public void onOriginFollowEnd(BranchOrigin origin) {
    System.out.printf("ok. (%sms) : %s\n", stopTimer(), origin);
  }

  @Override
  public void onLayoutStart(LayoutBuilder builder) {
    System.out.printf("buidling branches layout...");
    startTimer();
  }

  @Override
  public void onLayoutProgress(LayoutBuilder layoutBuilder, long done, long total) {
  }

  @Override
  public void onLayoutEnd(LayoutBuilder builder) {
    System.out.printf("ok. (%sms)\n", stopTimer());
  }

  @Override
  public void onConfigStart() {
    System.out.printf("generating configuration...");
    startTimer();
  }

  @Override
  public void onConfigEnd() {
    System.out.printf("ok. (%sms)\n", stopTimer());
  }

  @Override
  public void onRearrangeStart(HistoryFetcher fetcher) {
    System.out.printf("rearraning history...");
    startTimer();
  }

  @Override
  public void onRearrangeProgress(HistoryFetcher fetcher, long done, long total) {
  }

  @Override
  public void onRearrangeEnd(HistoryFetcher fetcher) {
    System.out.printf("ok. (%sms)\n", stopTimer());
  }

  @Override
  public void onKnownPathsStart() {
    System.out.printf("discovering known paths...");
    startTimer();
  }

  @Override
  public void onKnownPathsProgress(long done, long total) {
  }

  @Override
  public void onKnownPathsEnd() {
    System.out.printf("ok. (%sms)\n", stopTimer());
  }
}
