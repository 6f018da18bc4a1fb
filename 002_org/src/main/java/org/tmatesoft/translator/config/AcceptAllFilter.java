/*
 * Location filter that accepts every location; RepositoryConfig uses it when no filter is set.
 */
package org.tmatesoft.translator.config;

final class AcceptAllFilter implements LocationFilter {

    @Override
    public boolean accept(LocationOptions location) {
        return true;
    }
}
