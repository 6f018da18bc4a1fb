/*
 * Rewrites a Submodule for a given protocol; IDENTITY returns it unchanged.
 */
package com.miratra.svngitkit.core.fetch;

public interface Scope {

    Scope IDENTITY = new Scope() {
        @Override
        public Submodule remap(String protocol, Submodule submod) {
            return submod;
        }
    };

    Submodule remap(String protocol, Submodule submodule);

}
