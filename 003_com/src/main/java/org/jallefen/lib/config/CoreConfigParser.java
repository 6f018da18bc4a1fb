/*
 * Hands JGit's Config a factory that builds CoreConfig from the core section.
 */
package org.jallefen.lib.config;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Config.SectionParser;

final class CoreConfigParser implements SectionParser<CoreConfig> {
    public CoreConfig parse(Config cfg) {
        return new CoreConfig(cfg);
    }
}
