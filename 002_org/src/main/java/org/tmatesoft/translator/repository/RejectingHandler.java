package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.b.a;
import com.miratra.svngitkit.core.internal.N;
import com.miratra.svngitkit.core.internal.aL;
import com.miratra.svngitkit.core.internal.ai;
import com.miratra.svngitkit.core.internal.d.W;

import java.util.List;

/**
 * Returns false for every call; none of its arguments are inspected or changed.
 */
final class RejectingHandler implements W {

    @Override
    public boolean a(ai repo, aL tr, a direction,
                     N group, List storedMappings, boolean isNew2, boolean isNew3) {

        return false; // rejecting
    }
}
