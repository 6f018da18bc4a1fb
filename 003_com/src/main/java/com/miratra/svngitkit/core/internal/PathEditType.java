/*
 * The three kinds of report step a PathEdit can replay.
 */
package com.miratra.svngitkit.core.internal;

enum PathEditType {
	SET_PATH,
	LINK_PATH,
	DELETE_PATH
}
