package com.miratra.svngitkit.core.fetch;

import java.io.File;

import org.eclipse.jgit.util.FS;

import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.ReplayCallback;

public interface Config2 {
    /**
     * Always enabled. File modes and symlinks are supported everywhere except Windows.
     */
    Config2 NOOP = new Config2() {
        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean accepts(GitSvnRepository repository, String key, String value, boolean fallback) {
            // Reads a boolean from the repository's git config: section key, no subsection, name
            // value, default the fallback argument.
            return repository.getGitConfig().getBoolean(key, null, value, fallback);
        }

        @Override
        public FS getFileSystem() {
            return ReplayCallback.INSTANCE;
        }

        @Override
        public boolean isFileModeSupported(File directory) {
            return !GitSvnRepository.isWindows();
        }

        @Override
        public boolean isSymlinksSupported(File file) {
            return !GitSvnRepository.isWindows();
        }
    };

    /**
     * The options used where none are given.
     */
    Config2 DEFAULT = NOOP;

    boolean isEnabled();

    boolean accepts(GitSvnRepository repository, String key, String value, boolean fallback);

    FS getFileSystem();

    boolean isFileModeSupported(File file);

    boolean isSymlinksSupported(File directory);

    /**
     * The options under the other names their callers use: isEnabled decides UTF-8 path
     * encoding, accepts reads a boolean setting, getFileSystem is the FS.
     */
    default boolean isUtf8Encoding() {
        return isEnabled();
    }

    default boolean matchesPath(GitSvnRepository repository, String key, String value, boolean fallback) {
        return accepts(repository, key, value, fallback);
    }

    default boolean prepareEntry(GitSvnRepository repository, String key, String value, boolean fallback) {
        return accepts(repository, key, value, fallback);
    }

    default boolean getBooleanValue(GitSvnRepository repository, String key, String value, boolean fallback) {
        return accepts(repository, key, value, fallback);
    }

    default boolean getBoolean(GitSvnRepository repository, String key, String value, boolean fallback) {
        return accepts(repository, key, value, fallback);
    }

    default FS getFS() {
        return getFileSystem();
    }

    default FS getFs() {
        return getFileSystem();
    }

    default boolean acceptsDirectory(File directory) {
        return isFileModeSupported(directory);
    }

    default boolean acceptsRepositoryDirectory(File directory) {
        return isSymlinksSupported(directory);
    }

    default boolean isTracked(File file) {
        return isFileModeSupported(file);
    }
}
