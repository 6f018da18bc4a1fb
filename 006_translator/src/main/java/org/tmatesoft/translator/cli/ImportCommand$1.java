package org.tmatesoft.translator.cli;

import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;

/*package*/ class ImportCommand$1 implements ISVNAuthenticationStorage {
    /**
     * Credentials are held in memory only for the life of this object.
     */
    private Map<String, Object> storedData;
    final ImportCommand command;

    ImportCommand$1(ImportCommand this$0) {
        command = this$0;
        storedData = new HashMap<String, Object>();
    }

    // Entries are keyed by kind and realm joined with '$'.
    public void putData(String kind, String realm, Object data) {
        // A kind or realm containing '$' can share a key with another pair, which then overwrites
        // it.
        storedData.put(kind + "$" + realm, data);
    }

    public Object getData(String kind, String realm) {
        return storedData.get(kind + "$" + realm);
    }
}
