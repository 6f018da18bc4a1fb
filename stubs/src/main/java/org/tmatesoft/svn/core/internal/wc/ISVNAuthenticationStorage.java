// Stands in for the org.tmatesoft.svn library: credentials kept in memory for the run, by kind and realm.
package org.tmatesoft.svn.core.internal.wc;

public interface ISVNAuthenticationStorage {

    void putData(String kind, String realm, Object data);

    Object getData(String kind, String realm);
}
