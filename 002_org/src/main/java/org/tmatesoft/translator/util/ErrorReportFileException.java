package org.tmatesoft.translator.util;

import java.io.File;

/**
 * Stops a hook because the error report of the repository at the given path closes it; the
 * report's description is the message, and the hook runner stores the report against the file.
 */
public class ErrorReportFileException extends TranslatorException {

    private final File file;
    private final ErrorReport report;

    public ErrorReportFileException(File file, ErrorReport report) {
        // The description is passed as the argument of "%s". It is therefore not read as a format
        // pattern, and a '%' in it shows as is.
        super("%s", report.getDescription());
        this.file = file;
        this.report = report;
    }

    public File getFile() {
        return file;
    }

    public ErrorReport getReport() {
        return report;
    }
}
