package org.tmatesoft.translator.config;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.auth.SVNAuthentication;

public class AuthStore 
{
	
	private final List<AuthBundle> providers = new ArrayList<AuthBundle>();
	
	public void addProvider(AuthBundle provider){
		providers.add(provider);
	}
	
	/**
	 * With one provider its list is returned directly. Otherwise a new list joins all providers in
	 * the order they were added, and with no providers it is empty.
	 */
	public List<SVNAuthentication> getAuthentications(){
		if (providers.size() == 1) {
			return providers.get(0).getAuthentications();
		} else {
			List<SVNAuthentication> auths = new ArrayList<SVNAuthentication> ();
			
			for (AuthBundle provider : providers) {
				auths.addAll(provider.getAuthentications());
			}
			
			return auths;
		}
	}

	/**
	 * False when there are no providers.
	 */
	public boolean hasAuthentication() {
		for (AuthBundle provider : providers) {
			if (provider.hasAuthentication()) {
				return true;
			}
		}
		return false;
	}
}
