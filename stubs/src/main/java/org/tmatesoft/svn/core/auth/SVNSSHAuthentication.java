// Stands in for the org.tmatesoft.svn library: an SSH login by password, private key or SSH agent.
package org.tmatesoft.svn.core.auth;

import java.io.File;

import com.jcraft.jsch.agentproxy.TrileadAgentProxy;
import org.tmatesoft.svn.core.SVNURL;

public class SVNSSHAuthentication extends SVNAuthentication {

    private final String password;
    private final File privateKey;
    private final String passphrase;
    private final int portNumber;
    private final TrileadAgentProxy agentProxy;

    public SVNSSHAuthentication(String userName, String password, int portNumber, boolean storageAllowed, SVNURL url, boolean partial) {
        this(userName, password, null, null, null, portNumber, storageAllowed, url, partial);
    }

    public SVNSSHAuthentication(String userName, File privateKey, String passphrase, int portNumber, boolean storageAllowed, SVNURL url, boolean partial) {
        this(userName, null, privateKey, passphrase, null, portNumber, storageAllowed, url, partial);
    }

    public SVNSSHAuthentication(String userName, TrileadAgentProxy agentProxy, int portNumber, SVNURL url, boolean partial) {
        this(userName, null, null, null, agentProxy, portNumber, false, url, partial);
    }

    private SVNSSHAuthentication(String userName, String password, File privateKey, String passphrase, TrileadAgentProxy agentProxy,
                                 int portNumber, boolean storageAllowed, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.SSH, userName, storageAllowed, url, partial);
        this.password = password;
        this.privateKey = privateKey;
        this.passphrase = passphrase;
        this.agentProxy = agentProxy;
        this.portNumber = portNumber;
    }

    public String getPassword() {
        return password;
    }

    public File getPrivateKeyFile() {
        return privateKey;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public TrileadAgentProxy getAgentProxy() {
        return agentProxy;
    }

    public int getPortNumber() {
        return portNumber;
    }

}
