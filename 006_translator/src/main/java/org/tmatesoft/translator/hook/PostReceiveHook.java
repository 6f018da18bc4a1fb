package org.tmatesoft.translator.hook;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.HookEnvironment;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Git post-receive hook: after a push has updated the refs, asks the daemon to synchronize the
 * repository (the daemon may add an upgrade notice to its output).
 */
public class PostReceiveHook extends AbstractRefHook {

    public static final String HOOK_NAME = "post-receive";

    private static final CommandSpec PROCESS_DEFINITION = new CommandSpecBuilder()
            .setName(HOOK_NAME)
            .build();

    @NotNull
    public static CommandFactory<HookSettings, HookEnvironment, PostReceiveHook> createFactory() {
        return ReflectiveCommandFactory.of(PROCESS_DEFINITION, HookSettings.class, PostReceiveHook.class);
    }

    public PostReceiveHook(@NotNull HookEnvironment environment, @NotNull HookSettings settings) {
        super(environment, settings);
    }

    /**
     * Sends the working directory and the hook directory, as pre-receive does, with the received
     * ref update lines as the packet's input.
     */
    @Override
    @NotNull
    protected Packet createHookExecution() throws TranslatorException {
        // The ref updates go as the packet's input, in "old new ref" lines. The working directory
        // and the hook directory go as arguments, both as slash paths.
        return Packet.build(HOOK_NAME, CommitRecord.formatList(getRefUpdates()), null,
                DaemonClient.toSlashPath(getWorkingDirectory()),
                DaemonClient.toSlashPath(getDaemonConfig().getDirectory()));
    }
}
