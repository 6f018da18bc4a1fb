package org.tmatesoft.translator.hook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.hooks.CommitHookBase;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.HookEnvironment;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Subversion post-commit hook, run with the repository path and the new revision: asks the daemon
 * to fetch, so the revision is translated to Git.
 */
public class PostCommitHook extends CommitHookBase<HookSettings> {

    public static final String HOOK_NAME = "post-commit";
    private static final String FETCH_COMMAND = "fetch";

    private static final CommandSpec PROCESS_DEFINITION = new CommandSpecBuilder()
            .setName(HOOK_NAME)
            .build();

    @NotNull
    public static CommandFactory<HookSettings, HookEnvironment, PostCommitHook> factory() {
        return ReflectiveCommandFactory.of(PROCESS_DEFINITION, HookSettings.class, PostCommitHook.class);
    }

    public PostCommitHook(@NotNull HookEnvironment environment, @NotNull HookSettings settings) {
        super(environment, settings);
    }

    /**
     * The same "fetch &lt;repository&gt;" request DaemonClient sends for a fetch.
     */
    @Override
    @NotNull
    protected Packet createHookExecution() throws TranslatorException {
        // Only the repository path goes to the daemon; the revision the hook received is not part
        // of the request. toSlashPath gives the daemon forward slashes on every platform.
        return Packet.build(FETCH_COMMAND, null, null, DaemonClient.toSlashPath(getRepositoryInfo().getDirectory()));
    }
}
