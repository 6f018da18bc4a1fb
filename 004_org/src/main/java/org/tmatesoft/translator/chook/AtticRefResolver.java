package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.c.X;
import com.miratra.svngitkit.core.c.a;
import com.miratra.svngitkit.core.internal.aM;
import com.miratra.svngitkit.core.internal.ai;

import org.jetbrains.annotations.NotNull;

class AtticRefResolver implements aM {

    /**
     * Prefix under which attic bindings are created for each ref.
     */
    private static final String ATTIC_REF_PREFIX = "refs/svn/attic/";

    private final RepositoryLayout refs;

    public AtticRefResolver(@NotNull RepositoryLayout refs) {
        this.refs = refs;
    }

    @NotNull
    @Override
    public X a(@NotNull ai context,
               @NotNull a ref,
               long revision) {

        // The binding is created from ref.a() under ATTIC_REF_PREFIX, and its root ref is the base
        // for the result.
        X bindingRoot = refs
                .createBinding(ref.a(), ATTIC_REF_PREFIX)
                .getRootRef();

        // Appends "/" and the revision, so each revision gets its own ref below the binding root.
        // For example, revision 42 adds "/42".
        X bindingRef = X.b(bindingRoot.a() + "/" + revision);

        return bindingRef;
    }
}
