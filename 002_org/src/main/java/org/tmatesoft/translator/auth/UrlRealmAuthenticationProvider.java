/*
 * A persistent SVN credential provider whose cache file names mix the user name into the realm.
 * Its realms are cut down to their leading angle-bracketed part, so one saved entry covers any
 * realm text a server adds after it.
 */
package org.tmatesoft.translator.auth;

import java.io.File;

import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNPersistentAuthenticationProvider;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNHostOptionsProvider;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

class UrlRealmAuthenticationProvider extends DefaultSVNPersistentAuthenticationProvider {

    final String userName;
    final PersistentAuthenticationManager owner;

    UrlRealmAuthenticationProvider(PersistentAuthenticationManager owner, File configDir, String userName,
                                   ISVNAuthenticationStorageOptions options,
                                   DefaultSVNOptions tunnelOptionsProvider,
                                   ISVNHostOptionsProvider hostOptions,
                                   String userNameForFileAttributes) {
        super(configDir, userName, options, tunnelOptionsProvider, hostOptions);

        this.owner = owner;
        this.userName = userNameForFileAttributes;
    }

    protected String getAuthFileName(String realm) {
        // A checksum of "realm:userName", so different users get different files for the same
        // realm.
        return SVNFileUtil.computeChecksum(realm + ":" + this.userName);
    }

    protected String preprocessRealm(String realm) {
        if (realm.startsWith("<")) {
            final int rightAngleIndex = realm.indexOf('>');
            if (rightAngleIndex >= 0) {
                realm = realm.substring(0, rightAngleIndex + 1);
            }
        }
        return realm;
    }
}
