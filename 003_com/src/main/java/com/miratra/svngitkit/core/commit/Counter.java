/*
 * Keeps a running long total that addValue adds to, and a separate count that only incrementCount
 * raises; the two never affect each other.
 */
package com.miratra.svngitkit.core.commit;

public class Counter {

	private long value = 0;
	private long count;

	public long getValue() {
		return value;
	}

	public long valueWith(long value) {
		return this.value + value;
	}

	public void addValue(long value) {
		this.value = valueWith(value);
	}

	public long getCount() {
		return count;
	}

	public void incrementCount() {
		count++;
	}
}
