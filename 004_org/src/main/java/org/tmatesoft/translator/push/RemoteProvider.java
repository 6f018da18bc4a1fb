/*
 * Builds a RefIndex snapshot of the remote for the given repository.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.internal.GitSvnRepository;

public interface RemoteProvider {

  RefIndex createRemote(GitSvnRepository repository);

}
