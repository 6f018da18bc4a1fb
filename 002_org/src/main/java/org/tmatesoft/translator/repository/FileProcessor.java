package org.tmatesoft.translator.repository;

import java.io.File;

import org.tmatesoft.translator.process.DaemonFile;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Processes one file using the given platform support; failures surface as TranslatorException.
 */
public interface FileProcessor {
    void processFile(File file, PlatformSupport platformSupport) throws TranslatorException;

    /**
     * Variant that also receives the daemon info and daemon file for that file.
     */
    public void process(File file, DaemonInfo info, DaemonFile daemonFile, PlatformSupport platformSupport) throws TranslatorException;
}
