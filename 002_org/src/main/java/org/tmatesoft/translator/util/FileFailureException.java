/*
 * Context exception that carries the File whose handling failed. It takes a message with
 * parameters and an optional cause, both handed to ContextException, and exposes the file through
 * getFile.
 */
package org.tmatesoft.translator.util;

import java.io.File;

public class FileFailureException extends ContextException {

    private final File file;
    
    public FileFailureException(Throwable cause, File file, String message, Object...params) {
        super(cause, message, params);
        this.file = file;
    }

    public FileFailureException(File file, String message, Object...params) {
        super(message, params);
        this.file = file;
    }
    
    public File getFile() {
        return file;
    }
    
}
