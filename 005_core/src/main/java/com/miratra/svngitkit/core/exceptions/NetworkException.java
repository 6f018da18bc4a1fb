/*
 * Decides whether a failure is a transient network error, and gives such errors their own
 * GitKitException2 subtype. isTransient only accepts SVNException instances. It then looks for a
 * fixed set of message fragments, and failing that walks the cause chain for a socket timeout or a
 * NetworkException.
 */
package com.miratra.svngitkit.core.exceptions;

import com.miratra.svngitkit.core.error.GitKitException2;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;

/**
 * An exception that represents a transient failure to connect to the SVN server.
 */
public class NetworkException extends GitKitException2 {
    protected NetworkException(Throwable e) {
        super(e);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public static boolean isTransient(Throwable e) {
        if (!(e instanceof SVNException)) {
            return false;
        }

        final String message = e.getMessage();

        if (message != null && (message.contains("Malformed network data") ||
            message.contains("Connection reset") ||
            message.contains("chunked stream ended unexpectedly") ||
            message.contains("Compression of svndiff data failed") ||
            message.contains("CRLF expected at end of chunk: -1/-1"))) {
            return true;
        }

        // Records the causes already seen so that a cyclic chain ends the walk instead of looping.
        // The starting exception is not recorded first, so for e -> b -> e the loop stops when b
        // is reached a second time.
        final Set<Throwable> visited = new HashSet<Throwable>();
        Throwable cause = e;

        while (cause != null) {
            if (cause instanceof SocketTimeoutException) {
                return true;
            }

            if (cause instanceof NetworkException) {
                return true;
            }

            cause = cause.getCause();

            if (visited.contains(cause)) {
                break;
            }

            visited.add(cause);
        }

        return false;
    }
}
