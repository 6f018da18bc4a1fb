/*
 * Finds indexed files whose work-tree copy matches the indexed blob except for line endings, yet
 * differs from the blob as the current text and eol attributes would check it out. Each entry is
 * compared twice. First both sides are normalised to LF; only if they match is the raw work-tree
 * file compared with the converted blob. Every mismatch goes to a ModifiedFileCollector, which
 * adds the file to the caller's collection. The conversion is chosen from the attributes,
 * core.eol, or core.autocrlf.
 */
package com.miratra.svngitkit.core.internal.attributes;

import com.miratra.svngitkit.core.internal.ignore.AttrValue;

import com.miratra.svngitkit.core.commit.AuthInfo;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.FileSystemPolicy;
import com.miratra.svngitkit.core.internal.ExecutableSupport;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.eol2.EolStyle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.CoreConfig.AutoCRLF;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.jallefen.lib.config.CoreConfig;

class EolChangeChecker implements EntryProcessor {

    private final ChangeVisitor recorder;

    /**
     * The caller's collection collects the results; it is filled in place.
     */
    public EolChangeChecker(final Collection files) {
        this.recorder = new ModifiedFileCollector(files);
    }

    @Override
    public void processEntry(final String path,
        final FileMode fileMode,
        final CommitId blobId,
        final Repository repository,
        final CoreConfig coreConfig,
        final FileSystemPolicy options,
        final AttributeState state) {
        EolChangeChecker.checkFile(path, fileMode, blobId, repository, coreConfig, options, this.recorder, state);
    }

    /**
     * SneakyThrows lets IOException from reading or closing streams escape without being declared
     * by processEntry.
     */
    @SneakyThrows
    private static void checkFile(final String path,
        final FileMode fileMode,
        final CommitId blobId,
        final Repository repository,
        final CoreConfig coreConfig,
        final FileSystemPolicy options,
        final ChangeVisitor notifier,
        final AttributeState state) {
        final File physicalFile = new File(repository.getWorkTree(), path);
        if (!physicalFile.exists()) {
            return;
        }

        if (!physicalFile.isFile()) {
            return;
        }

        // Only regular and executable files are compared; symlinks and other modes are skipped.
        if (!fileMode.equals(FileMode.EXECUTABLE_FILE) && !fileMode.equals(FileMode.REGULAR_FILE)) {
            return;
        }

        final InputStream in = ExecutableSupport.openBlob(repository, blobId, null);
        try {
            // Example: blob "a\nb\n" and work file "a\r\nb\r\n" both read as "a\nb\n" after LF
            // normalisation, so this passes and the check moves on to the attribute-driven
            // conversion.
            if (WorkTreeChangeDetector.contentEquals(physicalFile, in)) {
                markIfChanged(repository, coreConfig, options, physicalFile, notifier, state, blobId);
            }
        } finally {
            in.close();
        }
    }

    private static void markIfChanged(final Repository repository,
        final CoreConfig coreConfig,
        final FileSystemPolicy options,
        final File sourceFile,
        final ChangeVisitor notifier,
        final AttributeState state,
        final CommitId blobId) throws IOException {
        BufferedInputStream in1 = null;
        InputStream in2 = null;

        // If the file is gone by now, same is false and the file is reported.
        boolean same = sourceFile.exists() && sourceFile.isFile();
        if (same) {
            try {
                in1 = new BufferedInputStream(new FileInputStream(sourceFile));
                in2 = openConverted(repository, coreConfig, options, state, blobId);
                // Example: blob "a\nb\n" with eol=crlf converts to "a\r\nb\r\n". A work file with
                // LF endings differs from it and is reported; one with CRLF endings is not.
                same = WorkTreeChangeDetector.streamsEqual(in1, in2);
            } finally {
                FileUtil.closeQuietly(in1);
                FileUtil.closeQuietly(in2);
            }
        }

        if (!same) {
            notifier.visit(repository, coreConfig, options, sourceFile, state, blobId);
        }
    }

    private static InputStream openConverted(final Repository repository,
        final CoreConfig coreConfig,
        final FileSystemPolicy options,
        final AttributeState state,
        final CommitId blobId) {
        return openByAttributes(repository, blobId, coreConfig, options, state);
    }

    private static InputStream openByAttributes(final Repository repository,
        final CommitId blobId,
        final CoreConfig coreConfig,
        final FileSystemPolicy options,
        final AttributeState state) {
        final AttrValue eolMode = state.getEolMode();
        final AttrValue textMode = state.getTextMode();
        return openWithEolMode(repository, blobId, eolMode, textMode, coreConfig, options);
    }

    private static InputStream openBlob(final Repository repository, final CommitId blobId) {
        return ExecutableSupport.openBlob(repository, blobId, null);
    }

    private static InputStream openWithEolMode(final Repository repository,
        final CommitId blobId,
        final AttrValue eolMode,
        final AttrValue textModeP,
        final CoreConfig coreConfig,
        final FileSystemPolicy options) {
        AttrValue textMode = textModeP;

        // Explicit or implicit eol mode overrides ordinary text mode.
        if (eolMode != null && eolMode != AttrValue.UNSET) {
            textMode = AttrValue.SET;
        }

        // Text data, convert line endings.
        if (textMode == AttrValue.SET) {
            return openWithEol(repository, blobId, eolMode, coreConfig);
        }

        // Binary data, does not need conversion in any case.
        if (textMode == AttrValue.UNSET) {
            return openBlob(repository, blobId);
        }

        // Automatic text mode, convert only non-binary content.
        if (AttrValue.of("auto").equals(textMode)) {
            // This separate stream of the blob is read only to test for binary content. The
            // returned stream is opened afresh.
            if (ExecutableSupport.isBinary(ExecutableSupport.openBlob(repository, blobId, null), true)) {
                return openBlob(repository, blobId);
            }

            return openWithEol(repository, blobId, eolMode, coreConfig);
        }

        // Text mode not set in .gitattributes, default behaviour depends on core.autocrlf.
        final AutoCRLF eolStyle = readAutoCrlf(repository, coreConfig, options);
        // Only TRUE reaches the CRLF conversion below; FALSE and INPUT leave the blob as stored.
        if (eolStyle == AutoCRLF.FALSE || eolStyle == AutoCRLF.INPUT) {
            return openBlob(repository, blobId);
        }

        return wrapEol(openBlob(repository, blobId), EolStyle.CRLF);
    }

    private static AutoCRLF readAutoCrlf(
        final Repository repository, final CoreConfig coreConfig, final FileSystemPolicy options) {
        // When a policy is given, its boolean answer for core.autocrlf decides the mode, so only
        // TRUE or FALSE come out of this branch, never INPUT.
        if (options != null) {
            final GitContext context = GitContext.create(repository.getWorkTree(), AuthInfo.DEFAULT, options);
            try {
                if (options.syncRef(context, "core", "autocrlf", false)) {
                    return AutoCRLF.TRUE;
                }
                return AutoCRLF.FALSE;
            } finally {
                // The context is released even if syncRef throws.
                context.release();
            }
        } else {
            // With no policy, the repository's own core.autocrlf setting is used.
            return coreConfig.getAutoCrlf();
        }
    }

    private static InputStream openWithEol(final Repository repository,
        final CommitId blobId,
        final AttrValue eolMode,
        final CoreConfig coreConfig) {
        // Take EOL from attribute.
        EolStyle eolStyle = eolFromAttribute(eolMode);

        // Take EOL from repository configuration.
        if (eolStyle == null) {
            eolStyle = eolFromString(coreConfig.getEol());
        }

        // Use LF as default value.
        if (eolStyle == null) {
            eolStyle = EolStyle.LF;
        }

        return wrapEol(openBlob(repository, blobId), eolStyle);
    }

    private static InputStream wrapEol(final InputStream in, final EolStyle style) {
        return new EolTranslatingStream(in, style);
    }

    private static EolStyle eolFromString(final String value) {
        // A missing core.eol becomes a null attribute, and EolStyle decides what that maps to.
        return EolStyle.fromAttribute(value == null ? null : AttrValue.of(value));
    }

    private static EolStyle eolFromAttribute(final AttrValue value) {
        if (value == null || value == AttrValue.UNSET) {
            return null;
        }

        // A bare, set eol attribute with no value means LF.
        if (value == AttrValue.SET) {
            return EolStyle.LF;
        }

        return EolStyle.fromAttribute(value);
    }

}
