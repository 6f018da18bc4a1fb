/*
 * A fixed set of three processing modes; the constants carry no data.
 */
package com.miratra.svngitkit.core.commit;

public enum ProcessingMode {
	FSFS_BASIC_AUTH_MANAGER,
	AFTER_TRANSACTION,
	WITHIN_AND_AFTER_TRANSACTION
}
