package com.miratra.svngitkit.core.fetch;

import java.io.File;

import org.eclipse.jgit.util.FS;

import com.miratra.svngitkit.core.internal.GitRepository;
import com.miratra.svngitkit.core.internal.ReplayCallback;

public interface Config2 {
    /**
     * Always enabled. File and directory skipping is on everywhere except Windows.
     */
    Config2 NOOP = new Config2() {
        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean matchesPath(GitRepository repository, String key, String value, boolean fallback) {
            // Reads a boolean from the repository's git config: section key, no subsection, name
            // value, default false. The fallback argument is ignored.
            return repository.getGitConfig().getBoolean(key, null, value, false);
        }

        @Override
        public FS getFileSystem() {
            return ReplayCallback.INSTANCE;
        }

        @Override
        public boolean shouldSkipFile(File directory) {
            return !GitRepository.isWindows();
        }

        @Override
        public boolean shouldSkipDirectory(File file) {
            return !GitRepository.isWindows();
        }
    };

    boolean isEnabled();

    boolean matchesPath(GitRepository repository, String key, String value, boolean fallback);

    FS getFileSystem();

    boolean shouldSkipFile(File file);

    boolean shouldSkipDirectory(File directory);
}
