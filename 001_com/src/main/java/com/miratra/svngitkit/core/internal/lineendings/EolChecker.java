/*
 * Decides for each index entry whether the working-tree file differs from its blob only in line
 * endings, in a way its attributes no longer expect. processFile first compares file and blob with
 * both normalized to LF. If they match, reportIfChanged compares the raw file bytes with the blob
 * as converted for checkout. Files that fail this second test go to a FileCollector, which fills
 * the collection passed to the constructor. The checkout form is chosen in openWithEol from the
 * eol and text attributes, falling back to the autocrlf setting.
 */
package com.miratra.svngitkit.core.internal.lineendings;

import com.miratra.svngitkit.core.internal.EolConvertingStream;
import com.miratra.svngitkit.core.internal.ignore.TextAttributes;
import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Config2;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;
import com.miratra.svngitkit.core.internal.CommitBuilders;
import com.miratra.svngitkit.core.internal.FileUtil;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.eol2.EolStyle;
import com.miratra.svngitkit.core.internal.ignore.AttrValue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.CoreConfig;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;

class EolChecker implements EntryVisitor {

    private final ChangeSink collector;

    public EolChecker(Collection<File> files) {
        // The caller's collection receives every reported file.
        collector = new FileCollector(files);
    }

    @Override
    public void visit(String path,
                      FileMode fileMode,
                      CommitId sha1,
                      Repository repository,
                      org.eclipse.jgit.treewalk.a workingTreeIterator,
                      Config2 settings,
                      TextAttributes attributes) {
        // The stored FileCollector is passed as the sink, so results accumulate across all visit
        // calls on this instance.
        processFile(path, fileMode, sha1, repository, workingTreeIterator, settings, collector, attributes);
    }

    // A file that matches its blob up to line endings is reported when it differs from the expected checkout form.
    @SneakyThrows
    private static void processFile(String path,
                                    FileMode fileMode,
                                    CommitId sha1,
                                    Repository repository,
                                    org.eclipse.jgit.treewalk.a workingTreeIterator,
                                    Config2 settings,
                                    ChangeSink sink,
                                    TextAttributes attributes) {
        final File file = new File(repository.getWorkTree(), path);
        // Entries deleted from the working tree, or replaced by a directory, are skipped rather
        // than reported.
        if (!file.exists() || !file.isFile()) {
            return;
        }
        // Only regular and executable files are compared; other modes such as symlinks and
        // gitlinks are ignored.
        if (fileMode.equals(FileMode.EXECUTABLE_FILE) || fileMode.equals(FileMode.REGULAR_FILE)) {
            InputStream refStream = CommitBuilders.openBlob(repository, sha1, null);
            try {
                if (WorkingCopyState.sameContent(file, refStream)) {
                    reportIfChanged(repository, workingTreeIterator, settings, file, sink, attributes, sha1);
                }
            } finally {
                refStream.close();
            }
        }
    }

    private static void reportIfChanged(Repository repository,
                                        org.eclipse.jgit.treewalk.a workingTreeIterator,
                                        Config2 settings,
                                        File file,
                                        ChangeSink sink,
                                        TextAttributes attributes,
                                        CommitId sha1) throws IOException {
        // Re-checks existence: if the file vanished after processFile's check, match stays false
        // and the file is reported.
        boolean match = file.exists() && file.isFile();
        if (match) {
            BufferedInputStream fileStream = null;
            InputStream refStream = null;
            try {
                fileStream = new BufferedInputStream(new FileInputStream(file));
                refStream = openCanonical(repository, workingTreeIterator, settings,
                        attributes, sha1);
                // Raw bytes are compared here, so a file stored with LF is reported when its
                // attributes now call for CRLF, and the reverse.
                match = WorkingCopyState.streamsEqual(fileStream, refStream);
            } finally {
                FileUtil.closeQuietly(fileStream);
                FileUtil.closeQuietly(refStream);
            }
        }
        if (!match) {
            sink.accept(repository, workingTreeIterator, settings, file, attributes, sha1);
        }
    }

    private static InputStream openCanonical(Repository repository,
                                             org.eclipse.jgit.treewalk.a workingTreeIterator,
                                             Config2 settings,
                                             TextAttributes attributes,
                                             CommitId sha1) {
        // Delegates through openByAttributes, which splits the attributes into their eol and text
        // values for openWithEol.
        return openByAttributes(repository, sha1, workingTreeIterator, settings, attributes);
    }

    private static InputStream openByAttributes(Repository repository,
                                                CommitId sha1,
                                                org.eclipse.jgit.treewalk.a workingTreeIterator,
                                                Config2 settings,
                                                TextAttributes attributes) {
        return openWithEol(repository, sha1, attributes.getEol(), attributes.getText(), workingTreeIterator, settings);
    }

    private static InputStream openWithEol(Repository repository,
                                           CommitId sha1,
                                           AttrValue eolAttribute,
                                           AttrValue textAttribute,
                                           org.eclipse.jgit.treewalk.a workingTreeIterator,
                                           Config2 settings) {
        // an eol attribute implies text
        if(eolAttribute != null && eolAttribute != AttrValue.UNSET) {
            textAttribute = AttrValue.SET;
        }

        // Example: eol=crlf with no text attribute. The eol is neither null nor UNSET, so text
        // becomes SET, and openWithEolSetting converts the blob using toEolStyle of that value.
        if (textAttribute == AttrValue.SET) {
            return openWithEolSetting(repository, sha1, eolAttribute, workingTreeIterator);
        }
        // text explicitly unset (-text) means the file is expected byte-for-byte as stored.
        if (textAttribute == AttrValue.UNSET) {
            return openBlob(repository, sha1);
        } else if (AttrValue.of("auto").equals(textAttribute)) {
            InputStream stream = CommitBuilders.openBlob(repository, sha1, null);
            // For text=auto, binary-looking content is expected unconverted. Otherwise it is
            // treated as text=SET, with the same eol fallback chain.
            if (CommitBuilders.isBinary(stream, true)) {
                return openBlob(repository, sha1);
            }
            return openWithEolSetting(repository, sha1, eolAttribute, workingTreeIterator);
        }
        // This is reached only when text is neither SET, UNSET nor auto, for example when no text
        // attribute applies.
        final CoreConfig.AutoCRLF autoCrlf = getAutoCrlf(repository, workingTreeIterator, settings);
        // Anything other than FALSE or INPUT, including TRUE, means the blob is expected with CRLF
        // line endings.
        if (autoCrlf == CoreConfig.AutoCRLF.FALSE || autoCrlf == CoreConfig.AutoCRLF.INPUT) {
            return openBlob(repository, sha1);
        }
        return wrapEol(openBlob(repository, sha1), EolStyle.CRLF);
    }

    private static CoreConfig.AutoCRLF getAutoCrlf(Repository repository, org.eclipse.jgit.treewalk.a workingTreeIterator, Config2 settings) {
        // With settings present, core.autocrlf is read as a boolean through a temporarily opened
        // GitSvnRepository, closed in finally. Here the result is only ever TRUE or FALSE, never
        // INPUT. Without settings, the value comes from workingTreeIterator.b().
        if (settings != null) {
            GitSvnRepository gitRepository = GitSvnRepository.open(repository.getWorkTree(), SvnSessionCallbacks.NULL, settings);
            try {
                boolean autoCrlf = settings.getBoolean(gitRepository, "core", "autocrlf", false);
                if (autoCrlf) {
                    return CoreConfig.AutoCRLF.TRUE;
                }
                return CoreConfig.AutoCRLF.FALSE;
            } finally {
                gitRepository.close();
            }
        }
        return workingTreeIterator.b();
    }

    private static InputStream openBlob(Repository repository, CommitId sha1) {
        return CommitBuilders.openBlob(repository, sha1, null);
    }

    private static InputStream openWithEolSetting(Repository repository,
                                                  CommitId sha1,
                                                  AttrValue eolAttribute,
                                                  org.eclipse.jgit.treewalk.a workingTreeIterator) {
        // Fallback order: the eol attribute first, then workingTreeIterator.c() parsed as an eol
        // value, then LF when neither yields a style.
        EolStyle eol = toEolStyle(eolAttribute);
        if (eol == null) {
            eol = parseEol(workingTreeIterator.c());
        }
        if (eol == null) {
            eol = EolStyle.LF;
        }
        return wrapEol(CommitBuilders.openBlob(repository, sha1, null), eol);
    }

    private static InputStream wrapEol(InputStream refStream, EolStyle eol) {
        refStream = new EolConvertingStream(refStream, eol);
        return refStream;
    }

    private static EolStyle parseEol(String eol) {
        return EolStyle.fromAttribute(eol != null ? AttrValue.of(eol) : null);
    }

    private static EolStyle toEolStyle(AttrValue value) {
        // null or UNSET gives null so that openWithEolSetting moves on to its fallbacks. A bare
        // "eol" (SET) is taken as LF.
        if (value == null || value == AttrValue.UNSET) {
            return null;
        }
        if (value == AttrValue.SET) {
            return EolStyle.LF;
        }
        return EolStyle.fromAttribute(value);
    }

}
