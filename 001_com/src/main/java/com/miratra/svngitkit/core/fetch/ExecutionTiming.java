/*
 * Three named timing choices; the enum adds no fields or behavior.
 */
package com.miratra.svngitkit.core.fetch;

public enum ExecutionTiming {
	FSFS_BASIC_AUTH_MANAGER,

	AFTER_TRANSACTION,

	WITHIN_AND_AFTER_TRANSACTION
}
