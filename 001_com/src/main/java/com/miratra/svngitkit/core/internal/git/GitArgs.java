/*
 * Collects, in order, the argument list for one git invocation, starting from what the executor's
 * createBuilder puts in and growing as each command class calls add.
 */
package com.miratra.svngitkit.core.internal.git;

import java.util.ArrayList;
import java.util.List;

public class GitArgs {

    private final List<String> args = new ArrayList<>();

    public static GitArgs of( String arg ) {
        GitArgs result = new GitArgs();
        result.add( arg );
        return result;
    }

    public static GitArgs create() {
        return new GitArgs();
    }

    private GitArgs() {}

    /**
     * Add if not null
     */
    public GitArgs add( String arg ) {
        if ( arg != null ) {
            args.add( arg );
        }
        return this;
    }

    /**
     * Returns the backing list itself, so add calls made later still show up in a list obtained
     * earlier.
     */
    public List<String> getArgs() {
        return args;
    }
}
