/*
 * TranslatorException made from a message and its parameters only, with no cause.
 */
package org.tmatesoft.translator.util;

public class MessageException2 extends TranslatorException {
    
    public MessageException2(String message, Object...params) {
        super(message, params);
    }
    
}
