/*
 * An exception for ignore and attribute processing that passes an optional cause or message up to
 * GitKitException2.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.error.GitKitException2;

public class IgnoreException extends GitKitException2 {

    public IgnoreException() {
    }

    public IgnoreException(Throwable cause) {
        super(cause);
    }

    public IgnoreException(String message) {
        super(message);
    }
}
