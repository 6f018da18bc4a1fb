package com.miratra.svngitkit.core.fetch;

/**
 * Specifies when to execute code related to a transaction
 */
public enum TransactionTiming {
	/**
	 * Run code within transaction scope
	 */
	FSFS_WITHIN_TRANSACTION,

	/**
	 * Run code after the transaction
	 */
	AFTER_TRANSACTION;
}
