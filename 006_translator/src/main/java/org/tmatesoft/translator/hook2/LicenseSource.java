package org.tmatesoft.translator.hook2;

import org.jetbrains.annotations.Nullable;

/**
 * GitLab access handed to the licence check, which counts GitLab users: a token and a port.
 */
public interface LicenseSource {

    /**
     * No GitLab access: no token, no port.
     */
    LicenseSource DEFAULT = new LicenseSource() {
        @Override
        public String getGitlabToken() {
            return null;
        }

        @Override
        public int getGitlabPort() {
            // -1 is the "not given" port of getGitlabPort.
            return -1;
        }
    };

    @Nullable
    String getGitlabToken();

    /**
     * -1 when not given.
     */
    int getGitlabPort();

    /**
     * The names under which the configuration (config.SvnGitSettings) holds the GitLab token and
     * port.
     */
    @Nullable
    default String getAuthorsSource() {
        // Unless overridden, these return the GitLab token and port, so DEFAULT gives null and -1
        // here too.
        return getGitlabToken();
    }

    default int getAuthorsFormat() {
        return getGitlabPort();
    }
}
