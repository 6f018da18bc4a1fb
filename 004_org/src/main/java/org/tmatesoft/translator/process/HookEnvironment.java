package org.tmatesoft.translator.process;

/**
 * The environment a repository hook runs in: the hook registry of SubGitHook creates its commands
 * with it.
 */
public interface HookEnvironment extends ExecutionEnvironment {
}
