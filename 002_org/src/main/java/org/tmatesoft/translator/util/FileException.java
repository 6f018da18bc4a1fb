/*
 * Context exception that also carries the File it concerns. The message and parameters, with an
 * optional cause, go to ContextException, and getFile returns the stored file.
 */
package org.tmatesoft.translator.util;

import java.io.File;

public class FileException extends ContextException {

    private final File file;
    
    public FileException(File file, String message, Object...params) {
        super(message, params);
        this.file = file;
    }

    public FileException(Throwable cause, File file, String message, Object...params) {
        super(cause, message, params);
        this.file = file;
    }
    
    public File getFile() {
        return file;
    }
    
}
