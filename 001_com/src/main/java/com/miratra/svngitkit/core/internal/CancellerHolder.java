/*
 * A canceller whose check never signals cancellation, so operations always continue.
 */
package com.miratra.svngitkit.core.internal;

import org.tmatesoft.svn.core.ISVNCanceller;

final class CancellerHolder implements ISVNCanceller
{
    @Override
    public void checkCancelled() {
    }
}
