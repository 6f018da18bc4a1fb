/*
 * Object database backed by the git command line. Each call creates a new inserter or reader
 * around the shared GitExecutor. close does nothing, since this class holds only the executor.
 */
package com.miratra.svngitkit.core.cli;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.jetbrains.annotations.NotNull;

public class GitObjectDatabase extends ObjectDatabase {

    private final GitExecutor runner;

    public GitObjectDatabase(GitExecutor runner) {
        this.runner = runner;
    }

    @Override
    public ObjectInserter newInserter() {
        return new GitObjectInserter(runner);
    }

    @Override
    public ObjectReader newReader() {
        return new CliObjectReader(runner);
    }

    @Override
    public void close() {
    }

    @NotNull
    static String typeName(int typeHint) {
        String type;
        switch (typeHint) {
            case Constants.OBJ_COMMIT:
                type = "commit";
                break;
            case Constants.OBJ_TREE:
                type = "tree";
                break;
            case Constants.OBJ_BLOB:
                type = "blob";
                break;
            case Constants.OBJ_TAG:
                type = "tag";
                break;
            default:
                throw new UnsupportedOperationException("TODO: unsupported typeHint = " + typeHint);
        }
        return type;
    }

}
