package org.tmatesoft.translator.hook;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.packet.Packet;
import org.tmatesoft.translator.process.CommandFactory;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.HookEnvironment;
import org.tmatesoft.translator.process.ReflectiveCommandFactory;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Git update hook, run once per updated ref with "&lt;ref&gt; &lt;old&gt; &lt;new&gt;" as its
 * parameters: applies the ref checks of pre-receive to that one ref (refs under refs/svn/ and refs
 * outside the layout are rejected) without a daemon request.
 */
public class UpdateHook extends AbstractRefHook {

    public static final String HOOK_NAME = "update";

    private static final CommandSpec PROCESS_DEFINITION = new CommandSpecBuilder()
            .setName(HOOK_NAME)
            .build();

    @NotNull
    public static CommandFactory<HookSettings, HookEnvironment, UpdateHook> createFactory() {
        return ReflectiveCommandFactory.of(PROCESS_DEFINITION, HookSettings.class, UpdateHook.class);
    }

    public UpdateHook(@NotNull HookEnvironment environment, @NotNull HookSettings settings) {
        super(environment, settings);
    }

    @Override
    protected void runHook() throws TranslatorException {
        // The check runs locally and no daemon request is sent. A rejected ref ends the hook
        // through the exception.
        PreReceiveHook.rejectInvalidRefs(createLocation().getLocation(), getRefUpdates());
    }

    /**
     * The ref update comes from the parameters, written as the "&lt;old&gt; &lt;new&gt;
     * &lt;ref&gt;" line pre-receive reads from its input.
     */
    @Override
    @NotNull
    protected List<CommitRecord> readRefUpdates() throws TranslatorException {
        final List<String> parameters = getDaemonConfig().getParameters();
        // Git passes exactly ref, old and new. Any other count is refused rather than guessed at.
        if (parameters.size() != 3) {
            throw TranslatorException.of("Invalid %s hook arguments: %s.", HOOK_NAME, parameters);
        }
        // The parameters are reordered into pre-receive's "old new ref" form so the shared parser
        // reads them. Example: "refs/heads/main A B" becomes "A B refs/heads/main".
        final String line = parameters.get(1) + " " + parameters.get(2) + " " + parameters.get(0);
        return CommitRecord.parseAll(Collections.singletonList(line));
    }

    /**
     * The ref update as a request packet; runHook checks the ref itself and sends nothing.
     */
    @Override
    @NotNull
    protected Packet createHookExecution() throws TranslatorException {
        // This is the single record readRefUpdates built, formatted back into one line.
        return Packet.build(HOOK_NAME, CommitRecord.formatList(getRefUpdates()), null);
    }
}
