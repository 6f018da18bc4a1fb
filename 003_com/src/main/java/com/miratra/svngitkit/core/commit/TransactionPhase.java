/*
 * A fixed set of two transaction phases; the constants carry no data.
 */
package com.miratra.svngitkit.core.commit;

public enum TransactionPhase {
	FSFS_WITHIN_TRANSACTION,
	AFTER_TRANSACTION
}
