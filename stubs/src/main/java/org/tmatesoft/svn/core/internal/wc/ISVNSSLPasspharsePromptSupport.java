// Stands in for the org.tmatesoft.svn library: tells whether an SSL client certificate passphrase may be asked for.
package org.tmatesoft.svn.core.internal.wc;

public interface ISVNSSLPasspharsePromptSupport {

    boolean isSSLPassphrasePromtSupported();
}
