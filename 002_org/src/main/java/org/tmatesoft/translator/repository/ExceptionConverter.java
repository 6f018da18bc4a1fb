/*
 * Turns a DisallowedRefUpdateException into a MessageException2 with the same message; wrap is the
 * only way to build one, and it records the original as cause.
 */
package org.tmatesoft.translator.repository;

import org.tmatesoft.translator.graph.DisallowedRefUpdateException;
import org.tmatesoft.translator.util.MessageException2;

public class ExceptionConverter extends MessageException2 {

    private ExceptionConverter(DisallowedRefUpdateException e) {
        super(e.getMessage());
    }

    public static ExceptionConverter wrap(DisallowedRefUpdateException e) {
        ExceptionConverter converter = new ExceptionConverter(e);
        converter.initCause(e);
        return converter;
    }
}
