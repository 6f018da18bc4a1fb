// Stands in for the org.tmatesoft.svn library: the default configuration directory and the managers made from it.
package org.tmatesoft.svn.core.wc;

import java.io.File;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;

public class SVNWCUtil {

    /** ~/.subversion, as Subversion's command-line client uses it. */
    public static File getDefaultConfigurationDirectory() {
        // Used on Windows too, where SVNKit uses the Subversion folder under APPDATA.
        return new File(System.getProperty("user.home"), ".subversion");
    }

    public static ISVNAuthenticationManager createDefaultAuthenticationManager() {
        return createDefaultAuthenticationManager(getDefaultConfigurationDirectory(), null, (char[]) null, true);
    }

    public static ISVNAuthenticationManager createDefaultAuthenticationManager(File configDir, String userName, char[] password, boolean storeAuth) {
        return new DefaultSVNAuthenticationManager(configDir, storeAuth, userName, password, null, null);
    }

    public static ISVNAuthenticationManager createDefaultAuthenticationManager(File configDir, String userName, String password,
                                                                               File privateKey, String passphrase, boolean storeAuth) {
        return new DefaultSVNAuthenticationManager(configDir, storeAuth, userName, password == null ? null : password.toCharArray(),
                privateKey, passphrase == null ? null : passphrase.toCharArray());
    }
}
