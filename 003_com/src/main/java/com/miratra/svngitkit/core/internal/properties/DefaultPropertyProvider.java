/*
 * Returns a node's own attributes unchanged; this is what PropertyProvider.DEFAULT uses.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.GitContext;

import java.util.Map;

final class DefaultPropertyProvider implements PropertyProvider {
    @Override
    public Map getProperties(final GitContext context, final String path, final SvnNode node) {
        return node.getAttributes();
    }
}
