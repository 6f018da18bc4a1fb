// Stands in for com.jcraft:jsch.agentproxy.trilead-ssh2 (not served here): a running SSH agent, reached through a connector.
// Subversion's ssh tunnel (run by JavaHL) asks the same agent itself, so this only marks an agent login.
package com.jcraft.jsch.agentproxy;

public class TrileadAgentProxy {

    private final AgentProxy agentProxy;

    public TrileadAgentProxy(Connector connector) {
        this.agentProxy = new AgentProxy(connector);
    }
}
