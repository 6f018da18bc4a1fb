/*
 * Adds SVN auto-properties to a node's own attributes. The SVNKit options match rules against the
 * path's file name. Names that PropertiesManager.isSpecialFor marks for the given settings are
 * skipped. When there are no auto-properties, the node's own map is returned as it is. Otherwise a
 * merged copy is returned, in which an auto-property overrides a node attribute with the same
 * name.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.fetch.GitSvnSettings;

import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.attributes2.PropertiesManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.ISVNOptions;

public class AutoPropertyProvider implements PropertyProvider {
    private final ISVNOptions options;
    private final GitSvnSettings skipFilter;

    public static AutoPropertyProvider create(final GitSvnSettings skipFilter) {
        // Uses SVNKit's default options, with no configuration directory given.
        return new AutoPropertyProvider(new DefaultSVNOptions(), skipFilter);
    }

    public static AutoPropertyProvider createForFile(final File file, final GitSvnSettings skipFilter) {
        // The second argument opens the given configuration directory read-only.
        final ISVNOptions options = new DefaultSVNOptions(file, true);
        return new AutoPropertyProvider(options, skipFilter);
    }

    public AutoPropertyProvider(final ISVNOptions options, final GitSvnSettings skipFilter) {
        this.options = options;
        this.skipFilter = skipFilter;
    }

    @Override
    public Map getProperties(final GitContext context, final String path, final SvnNode node) {
        final Map nodeProperties = node.getAttributes();
        // Passing null asks SVNKit for a new map of the matching auto-properties.
        final Map autoProperties = this.options.applyAutoProperties(new File(path), null);
        return this.mergeProperties(nodeProperties, autoProperties);
    }

    private Map mergeProperties(final Map nodeProperties, final Map autoProperties) {
        if (autoProperties == null || autoProperties.size() == 0) {
            // The node's map itself is returned, not a copy, so callers share it.
            return nodeProperties;
        }
        final Map mergedProperties = new HashMap(nodeProperties);
        this.putAutoProperties(mergedProperties, autoProperties);
        return mergedProperties;
    }

    private void putAutoProperties(final Map mergedProperties, final Map autoProperties) {
        for (final Object o : autoProperties.entrySet()) {
            // Entries are taken to map String to String; each value is wrapped as an
            // SVNPropertyValue before it is stored.
            final Map.Entry<String, String> next = (Map.Entry<String, String>) o;
            final String name = next.getKey();
            final String value = next.getValue();
            if (this.isIgnored(name)) {
                continue;
            }
            mergedProperties.put(name, SVNPropertyValue.create(value));
        }
    }

    private boolean isIgnored(final String name) {
        return PropertiesManager.isSpecialFor(name, this.skipFilter);
    }
}
