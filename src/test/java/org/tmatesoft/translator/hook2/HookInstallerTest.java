package org.tmatesoft.translator.hook2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.translator.jobs.ProgramRun;

/**
 * The Git hooks install writes: a hook found in place that is not the program's (no token) is kept
 * as user-NAME and run first; the program's own hook is never taken for a user hook, and an earlier
 * user-NAME backup is never overwritten. The hook starts Java with the configured options
 * ([hooks] javaOptions, bare NAME=VALUE as -D), which replace the default ones.
 */
class HookInstallerTest {

    /**
     * Holds no program token, so install takes it for the user's own hook.
     */
    private static final String USER_HOOK = "#!/bin/sh\necho user hook\n";

    @TempDir
    Path tmp;

    @Test
    void keepsForeignHookAsUserHookAndReinstallLeavesItAlone() throws Exception {
        File git = configuredMirrorWithUserHook();

        // The first install moves the user hook aside and writes the program's hook in its place.
        String first = program("install", git.getAbsolutePath());

        File hooks = new File(git, "hooks");
        assertEquals(USER_HOOK, Files.readString(new File(hooks, "user-pre-receive").toPath()), first);
        String ours = Files.readString(new File(hooks, "pre-receive").toPath());
        // The program's hook runs user-<its own name> from its own directory, so one script serves
        // every hook name.
        assertTrue(ours.contains("USER_HOOK=\"$SCRIPT_DIR/user-$(basename \"$0\")\""), ours);
        // Git runs only executable hooks.
        assertTrue(new File(hooks, "pre-receive").canExecute());

        // The second install finds its own token in pre-receive and must not back it up as a user
        // hook.
        String second = program("install", git.getAbsolutePath());

        assertFalse(second.contains("Unable to install user hook"), second);
        assertEquals(USER_HOOK, Files.readString(new File(hooks, "user-pre-receive").toPath()));
        // Both files stay byte for byte the same after the second install.
        assertEquals(ours, Files.readString(new File(hooks, "pre-receive").toPath()));
    }

    @Test
    void refusesToOverwriteAnEarlierUserHookBackup() throws Exception {
        File git = configuredMirrorWithUserHook();
        File backup = new File(git, "hooks/user-pre-receive");
        // An older backup already in place; install reports it and leaves its content untouched.
        Files.writeString(backup.toPath(), "#!/bin/sh\necho older\n");

        String install = program("install", git.getAbsolutePath());

        assertTrue(install.contains("Unable to install user hook: file '" + backup.getPath() + "' already exists."), install);
        assertEquals("#!/bin/sh\necho older\n", Files.readString(backup.toPath()));
    }

    @Test
    void configuredJavaOptionsReplaceTheDefaultsInTheHook() throws Exception {
        File git = configuredMirrorWithUserHook();
        // APPEND adds a [hooks] section to the configuration configure wrote.
        Files.writeString(new File(git, "subgit/config").toPath(), "[hooks]\n\tjavaOptions = -Xmx64m my.flag=1\n",
                java.nio.file.StandardOpenOption.APPEND);

        String install = program("install", git.getAbsolutePath());

        String hook = Files.readString(new File(git, "hooks/pre-receive").toPath());
        // "-Xmx64m" is passed as is; the bare "my.flag=1" becomes "-Dmy.flag=1".
        assertTrue(hook.contains("/bin/java\" -Xmx64m -Dmy.flag=1 -cp "), install + hook);
        // No default option such as -Xint remains once options are configured.
        assertFalse(hook.contains("-Xint"), hook);
    }

    private File configuredMirrorWithUserHook() throws Exception {
        File git = ProgramRun.configuredMirror(tmp.toFile(), ProgramRun.svnRepository(tmp.resolve("svn").toFile()));
        File hook = new File(git, "hooks/pre-receive");
        Files.writeString(hook.toPath(), USER_HOOK);
        // Fails early where the file system cannot set the executable bit.
        assertTrue(hook.setExecutable(true));
        return git;
    }

    private String program(String... args) throws Exception {
        return ProgramRun.cli(tmp.toFile(), args).all();
    }
}
