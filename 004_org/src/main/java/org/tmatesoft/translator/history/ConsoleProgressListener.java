/*
 * Prints a one-line console report with the elapsed milliseconds of each phase of the history and
 * layout work. Each start callback prints a label without a newline and pushes the current time
 * onto the timer stack. Its matching end callback pops that time and prints "ok." with the
 * difference. The pairs are beginHistory/endHistory, finish/beginEntry, onCancel/endEntry,
 * beginMerge/endMerge, begin/end, beginCommits/endCommits and flushCommits/abortSync. The visit
 * and progress callbacks print nothing.
 */
package org.tmatesoft.translator.history;

import java.util.Stack;

import org.tmatesoft.translator.history2.HistoryListener;

final class ConsoleProgressListener implements HistoryListener
{
	public ConsoleProgressListener()
	{
		this.timers = new Stack<Long>();
	}

	private void startTimer()
	{
		timers.push(System.currentTimeMillis());
	}

	/**
	 * Returns 0 instead of failing when an end callback arrives with no pending start, so an
	 * unmatched end prints "ok. (0ms)".
	 */
	private long stopTimer()
	{
		return !timers.isEmpty() ? System.currentTimeMillis() - timers.pop() : 0;
	}

	@Override
	public void beginHistory(HistoryFetcher history)
	{
		System.out.printf("fetching history...");
		startTimer();
	}

	@Override
	public void visitRange(HistoryFetcher configuration, long start, long end, long total)
	{
	}

	@Override
	public void endHistory(HistoryFetcher configuration)
	{
		System.out.printf("ok. (%sms)\n", stopTimer());
	}

	@Override
	public void finish()
	{
		System.out.printf("checking peg location...");
		startTimer();
	}

	@Override
	public void beginEntry(BranchOrigin entry)
	{
		System.out.printf("ok. (%sms)\n", stopTimer());
	}

	@Override
	public void onCancel()
	{
		System.out.printf("following origin location...");
		startTimer();
	}

	@Override
	public void endEntry(BranchOrigin entry)
	{
		System.out.printf("ok. (%sms) : %s\n", stopTimer(), entry);
	}

	@Override
	public void beginMerge(LayoutBuilder b)
	{
		System.out.printf("buidling branches layout...");
		startTimer();
	}

	@Override
	public void visitMerge(LayoutBuilder b, long left, long right)
	{
	}

	@Override
	public void endMerge(LayoutBuilder builder)
	{
		System.out.printf("ok. (%sms)\n", stopTimer());
	}

	@Override
	public void begin()
	{
		System.out.printf("generating configuration...");
		startTimer();
	}

	@Override
	public void end()
	{
		System.out.printf("ok. (%sms)\n", stopTimer());
	}

	@Override
	public void beginCommits(HistoryFetcher configuration)
	{
		System.out.printf("rearraning history...");
		startTimer();
	}

	@Override
	public void visitCommits(HistoryFetcher configuration, long left, long right)
	{
	}

	@Override
	public void endCommits(HistoryFetcher configuration)
	{
		System.out.printf("ok. (%sms)\n", stopTimer());
	}

	@Override
	public void flushCommits()
	{
		System.out.printf("discovering known paths...");
		startTimer();
	}

	@Override
	public void reportProgress(long scanned, long total)
	{
	}

	@Override
	public void abortSync()
	{
		System.out.printf("ok. (%sms)\n", stopTimer());
	}

	/**
	 * Because this is a stack rather than a single value, phases can nest: an inner start/end pair
	 * pops its own time and leaves the outer one in place.
	 */
	private final Stack<Long> timers;
}
