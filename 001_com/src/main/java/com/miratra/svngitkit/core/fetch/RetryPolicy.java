package com.miratra.svngitkit.core.fetch;

/**
 * How many times an operation that fails on network problems is attempted. A policy counts the
 * failures of one round of attempts: start() begins a round; a round that has used up its attempts
 * reports so once and then starts over, so a shared policy (NO_RETRY, DEFAULT) serves the next
 * round from the beginning.
 */
public class RetryPolicy {

	/**
	 * One attempt, no retry.
	 */
	public static final RetryPolicy NO_RETRY = withAttempts(1);

	public static final RetryPolicy DEFAULT = withAttempts(3);

	/**
	 * A count below 1 still allows one attempt.
	 */
	public static RetryPolicy withAttempts(int attempts) {
		return new RetryPolicy(Math.max(1, attempts));
	}

	private final int attempts;
	private int failures;

	private RetryPolicy(int attempts) {
		this.attempts = attempts;
		this.failures = 0;
	}

	public int getAttempts() {
		return attempts;
	}

	public void start() {
		failures = 0;
	}

	public boolean hasAttemptsLeft() {
		// Running out resets the count, so the next call returns true again for a fresh round.
		if (failures < attempts) {
			return true;
		}
		start();
		return false;
	}

	public boolean canRetry() {
		return hasAttemptsLeft();
	}

	public void recordFailure() {
		failures++;
	}

	public void failed() {
		recordFailure();
	}

	/**
	 * A failure after the attempt made progress: the earlier failures no longer count, this one
	 * does.
	 */
	public void failedAfterProgress() {
		// Example with three attempts: two failures followed by progress leave one counted
		// failure, so two attempts remain.
		failures = 1;
	}
}
