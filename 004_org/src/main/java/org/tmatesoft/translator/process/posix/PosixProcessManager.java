/*
 * Handles process, permission and path tasks for POSIX systems mostly by running shell commands
 * (`kill`, `ps`, `chmod`) through `CommandRunner`. Every command runs from the user home
 * directory, and every command failure is logged rather than thrown. `getPid` tries the
 * `sun.java.launcher.pid` system property, then the `/proc/self` link on Linux, then the
 * superclass. `checkSupported` combines `kill -0` with a `ps` listing parsed by
 * `PidMatchingStream`.
 */
package org.tmatesoft.translator.process.posix;

import com.miratra.svngitkit.core.CommandRunner;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.TranslatorException;

public class PosixProcessManager extends Platform2 {
    // Both pid lookups are enabled unless switched off through system properties.
    private static final boolean usePidFromLauncher;
    private static final boolean usePidFromProcFs;

    private final OsType osType;

    static {
        // Both flags are read once at class load. Any value other than "true" (in any case) turns
        // the lookup off, and an unset property counts as "true".
        final String pidLauncherRaw = System.getProperty("subgit.useGetPidByJavaLauncherProperty", Boolean.TRUE.toString());
        usePidFromLauncher = Boolean.TRUE.toString().equalsIgnoreCase(pidLauncherRaw);

        final String pidProcFsRaw = System.getProperty("subgit.useGetPidByProcFs", Boolean.TRUE.toString());
        usePidFromProcFs = Boolean.TRUE.toString().equalsIgnoreCase(pidProcFsRaw);
    }

    public PosixProcessManager(@NotNull GitRepositoryAccess gitAccess, @NotNull OsType osType) {
        super(gitAccess);
        this.osType = osType;
    }

    @Override
    @NotNull
    public OsType getOsType() {
        return osType;
    }

    @Override
    @NotNull
    protected File getDefaultSystemDir() {
        // The system directory is `/etc` joined with the product name from `Version`.
        return new File(new File("/etc"), Version.getInstance().getName());
    }

    @Override
    protected File getDefaultUserDir() {
        return getUserDotDir();
    }

    @Override
    protected File resolvePath(File path) {
        return path;
    }

    /**
     * The order is fixed: launcher property, then `/proc/self`, then the superclass. A lookup
     * returning 0 or less moves on to the next one.
     */
    @Override
    public int getPid() {
        if (usePidFromLauncher) {
            final int pidViaLauncher = findPidViaProcessHandle();
            if (pidViaLauncher > 0) {
                return pidViaLauncher;
            }
        }
        if (usePidFromProcFs) {
            final int pidViaJmx = findPidViaJmx();
            if (pidViaJmx > 0) {
                return pidViaJmx;
            }
        }
        return super.getPid();
    }

    private int findPidViaProcessHandle() {
        // An absent or empty property gives -1. An unparsable value is logged and also gives -1.
        final String pid = System.getProperty("sun.java.launcher.pid");
        if (pid == null || "".equals(pid)) {
            return -1;
        }
        try {
            return Integer.parseInt(pid);
        } catch (Throwable e) {
            Log2.getInstance().error(e);
            return -1;
        }
    }

    /**
     * Parse /proc/self to get current process id.
     * No-op on non-Linux Unix systems.
     */
    private int findPidViaJmx() {
        if (getOsType() != OsType.LINUX) {
            return -1;
        }
        try {
            // `/proc/self` links to `/proc/<pid>`, so the canonical file name is the pid:
            // `/proc/4711` gives 4711.
            return Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        } catch (Throwable e) {
            Log2.getInstance().error(e);
            return -1;
        }
    }

    @Override
    protected boolean checkAtLeast(int pid) {
        if (pid <= 0) {
            return false;
        }
        int code = 0;
        try {
            // Signal 9 is sent through the `kill` command. An exit code of 0 is reported as
            // success.
            code = runCommand(getUserHome(), "kill", "-9", Integer.toString(pid));
        } catch (TranslatorException e) {
            Log2.getInstance().error(e);
        }
        return code == 0;
    }

    @Override
    protected boolean checkSupported(int pid) {
        if (pid <= 0) {
            return false;
        }
        // The `ps` check runs only when `kill -0` exits nonzero. Either exit code being 0 means
        // the process exists.
        int code = probeProcess(pid);
        if (code != 0) {
            code = checkProcessWithPs(pid);
        }
        return code == 0;
    }

    @Override
    public void setWritable(boolean recursive, File... path) {
        final List<String> args = new ArrayList<String>();
        args.add("chmod");
        // `-R` applies the mode to everything below each given directory.
        if (recursive) {
            args.add("-R");
        }
        // `g+rwX` gives the group read and write access, and execute only on directories or on
        // files already executable by someone.
        args.add("g+rwX");
        // Null entries are skipped, not passed to `chmod`.
        for (File pathItem : path) {
            if (pathItem != null) {
                args.add(pathItem.getAbsolutePath());
            }
        }
        try {
            runCommand(getUserHome(), args.toArray(new String[args.size()]));
        } catch (TranslatorException e) {
            Log2.getInstance().error(e);
        }
    }

    @Override
    public void setExecutable(boolean recursive, File... path) {
        final List<String> args = new ArrayList<String>();
        args.add("chmod");
        if (recursive) {
            args.add("-R");
        }
        // `ugo+rX` lets everyone read, and lets everyone traverse directories and run files that
        // were already executable.
        args.add("ugo+rX");
        for (File pathItem : path) {
            if (pathItem != null) {
                args.add(pathItem.getAbsolutePath());
            }
        }
        try {
            runCommand(getUserHome(), args.toArray(new String[args.size()]));
        } catch (TranslatorException e) {
            Log2.getInstance().error(e);
        }
    }


    @Override
    public void removeFiles(File... paths) {
        final List<String> args = new ArrayList<String>();
        args.add("chmod");
        // Adds read permission for everyone on each non-null path, in a single `chmod` call.
        args.add("ugo+r");
        for (File pathItem : paths) {
            if (pathItem != null) {
                args.add(pathItem.getAbsolutePath());
            }
        }
        try {
            runCommand(getUserHome(), args.toArray(new String[args.size()]));
        } catch (TranslatorException e) {
            Log2.getInstance().error(e);
        }
    }

    private int probeProcess(int pid) {
        try {
            final int code = runCommand(getUserHome(), "kill", "-0", Integer.toString(pid));
            Log2.getInstance().debug("'kill -0 %s' exit code = %s", pid, code);
            return code;
        } catch (TranslatorException e) {
            Log2.getInstance().error(e);
            return -1;
        }
    }

    private int checkProcessWithPs(int pid) {
        // `ps` output is collected so the pid can be looked for in it.
        final PidMatchingStream stdout = new PidMatchingStream(pid);

        final int code = runCommandWithOutput(getUserHome(), stdout, "ps", "-p", String.valueOf(pid), "-o", "pid");
        Log2.getInstance().debug("'ps -p %s -o pid' exit code = %s\nOut: %s", pid, code, stdout);

        if (code != 0) {
            return code;
        }
        // A zero exit whose output lacks the pid gives 1. For example, a header-only listing
        // counts as the process not running.
        return stdout.containsPid() ? 0 : 1;
    }

    @NotNull
    @Override
    protected String getJavaExecutableName() {
        return "java";
    }

    /**
     * Runs without capturing output.
     */
    private int runCommand(File cwd, String... command) throws TranslatorException {
        return runCommandWithOutput(cwd, null, command);
    }

    @SneakyThrows
    private int runCommandWithOutput(@Nullable File cwd, @Nullable OutputStream stdout, String... commandArray) {
        // cwd and stdout may be null. CommandRunner is given no stdin or extra stream.
        final List<String> command = Arrays.asList(commandArray);
        try {
            return CommandRunner.runWithOutput(command, cwd, stdout, null);
        } catch (Exception e) {
            throw TranslatorException.wrapCause(e);
        }
    }

}
