/*
 * Connects SVNKit's proxy settings interface to a SvnSessionCallbacks object: every getter
 * forwards to the callbacks with the one RepositoryLocation given at construction, so each adapter
 * serves a single location. SVNKit's report on the proxy is passed back to the callbacks.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.fetch.RepositoryLocation;
import com.miratra.svngitkit.core.fetch.SvnSessionCallbacks;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;

class ProxyManagerAdapter implements ISVNProxyManager
{
	private final SvnSessionCallbacks config;
	private final RepositoryLocation location;

	public ProxyManagerAdapter( SvnSessionCallbacks config, RepositoryLocation location )
	{
		this.config = config;
		this.location = location;
	}

	public String getProxyHost()
	{
		return config.getHost( location );
	}

	public int getProxyPort()
	{
		return config.getPort( location );
	}

	public String getProxyUserName()
	{
		return config.getUserName( location );
	}

	public String getProxyPassword()
	{
		return config.getProtocol( location );
	}

	public void acknowledgeProxyContext( boolean accepted, SVNErrorMessage errorMessage )
	{
		// A rejection that has an error message passes that text on; acceptance, or a rejection
		// without a message, passes null.
		String failureMessage = !accepted && errorMessage != null ? errorMessage.getMessage() : null;
		config.storeUserName( location, failureMessage );
	}
}
