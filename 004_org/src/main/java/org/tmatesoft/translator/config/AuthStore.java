/*
 * Holds PasswordFileCache providers and gathers the authentications they return. With exactly one
 * provider its list is returned directly; otherwise a new list concatenates each provider's list
 * in insertion order.
 */
package org.tmatesoft.translator.config;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.auth.SVNAuthentication;

public class AuthStore 
{
	
	private final List<PasswordFileCache> providers = new ArrayList<PasswordFileCache>();
	
	public void addProvider(PasswordFileCache provider){
		providers.add(provider);
	}
	
	public List<SVNAuthentication> getAuthentications(){
		// The single-provider case builds no new list. With zero providers the else branch runs
		// and returns an empty list.
		if (providers.size() == 1) {
			return providers.get(0).getAuthentications();
		} else {
			List<SVNAuthentication> auths = new ArrayList<SVNAuthentication> ();
			
			for (PasswordFileCache provider : providers) {
				auths.addAll(provider.getAuthentications());
			}
			
			return auths;
		}
	}

	/**
	 * True when a provider's passwords file changed since it was read; false when there are no
	 * providers.
	 */
	public boolean hasAuthentication() {
		for (PasswordFileCache provider : providers) {
			if (provider.isStale()) {
				return true;
			}
		}
		return false;
	}
}
