package org.tmatesoft.translator.chook;

import java.security.cert.X509Certificate;

import com.miratra.svngitkit.core.c.aA;
import com.miratra.svngitkit.core.c.ai;
import com.miratra.svngitkit.core.c.al;
import com.miratra.svngitkit.core.c.au;
import com.miratra.svngitkit.core.c.aw;
import com.miratra.svngitkit.core.internal.ay;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;

/**
 * The only state is the tunnel provider. Lookups answer null, 0 or false, and the void methods
 * store nothing.
 */
public class SvnAuthAdapter implements aA {

    @Nullable
    private final ISVNTunnelProvider tunnelProvider;

    /**
     * The provider may be null. It is returned unchanged by a().
     */
    public SvnAuthAdapter(@Nullable ISVNTunnelProvider tunnelProvider) {
        this.tunnelProvider = tunnelProvider;
    }

    public String a(au server) {
        return null;
    }

    public int b(au server) {
        return 0;
    }

    public String c(au server) {
        return null;
    }

    public String d(au server) {
        return null;
    }

    public void a(au server, String password) {

    }

    public ai a(au server, String user, boolean store) {
        return null;
    }

    public void a(au server,
                  String user,
                  ai credentials,
                  String password) {

    }

    public ay b(au server,
                                  String user,
                                  boolean store) {
        return null;
    }

    public void a(au server,
                  String user,
                  ay sshCredentials,
                  String password) {

    }

    /**
     * Answers false for every certificate chain, whatever the server, user or id.
     */
    public boolean a(au server,
                     String user,
                     X509Certificate[] chain,
                     String id) {

        return false;
    }

    public al c(au server,
                                String user,
                                boolean store) {

        return null;
    }

    public void a(au server,
                  String user,
                  al credentials,
                  String password) {

    }

    public void a(au server,
                  String password,
                  au sshDir) {
    }

    public aw a(au path,
                                   boolean store) {
        // The only lookup that returns an object rather than null. Each call builds a new aw from
        // null.
        return new aw(null);
    }

    public void a(au server,
                  aw sslCredentials,
                  String user) {
    }

    /**
     * Returns the provider passed to the constructor as is, so it may be null.
     */
    public ISVNTunnelProvider a() {
        return tunnelProvider;
    }
}
