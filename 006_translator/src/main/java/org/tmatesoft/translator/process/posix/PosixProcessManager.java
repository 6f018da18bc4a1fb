/*
 * POSIX implementation of the Config2 platform hooks. It covers configuration directories under
 * /etc and the hidden home directory, the current process id, and process control and file
 * permissions done by running kill, ps and chmod. Every external command goes through
 * runCommandWithOutput, which calls ProcessUtil.execute in the user's home directory and rethrows
 * a GitKitException2 as a TranslatorException via sneakyThrow; the public methods catch that and
 * only log it. The process id lookup tries the launcher property, then /proc/self on Linux, then
 * the superclass, and the first two steps can each be switched off by a system property read once
 * at class load.
 */
package org.tmatesoft.translator.process.posix;

import com.miratra.svngitkit.core.ProcessUtil;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.RepositoryLocation;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.FileKind;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class PosixProcessManager extends Config2 {

    /**
     * Read once when the class loads. Any value other than true, ignoring case, disables this
     * lookup, for example -Dsubgit.useGetPidByJavaLauncherProperty=false; a missing property means
     * enabled.
     */
    private static final boolean USE_JAVA_LAUNCHER_PID;
    static {
        String property = System.getProperty("subgit.useGetPidByJavaLauncherProperty", Boolean.TRUE.toString());
        USE_JAVA_LAUNCHER_PID = Boolean.TRUE.toString().equalsIgnoreCase(property);
    }

    /**
     * Same rule for the /proc/self lookup, controlled by subgit.useGetPidByProcFs.
     */
    private static final boolean USE_PROC_FS;
    static {
        String property = System.getProperty("subgit.useGetPidByProcFs", Boolean.TRUE.toString());
        USE_PROC_FS = Boolean.TRUE.toString().equalsIgnoreCase(property);
    }

    private final FileKind operatingSystem;

    public PosixProcessManager(@NotNull RepositoryLocation location, @NotNull FileKind operatingSystem) {
        super(location);
        this.operatingSystem = operatingSystem;
    }

    @Override
    @NotNull
    public FileKind getOsType() {
        return operatingSystem;
    }

    @Override
    @NotNull
    protected File getDefaultSystemDir() {
        return new File(new File("/etc"), Version.getInstance().getName());
    }

    @Override
    protected File getDefaultUserDir() {
        return getHiddenHomeDir();
    }

    @Override
    protected File resolveHookFile(File hookFile) {
        return hookFile;
    }

    @Override
    public int getProcessId() {
        // Each source counts only when it yields a positive pid; a -1 from a disabled or failed
        // step falls through to the next one, ending at the superclass lookup.
        if (USE_JAVA_LAUNCHER_PID) {
            final int result = readPidFromHandle();
            if (result > 0) {
                return result;
            }
        }

        if (USE_PROC_FS) {
            final int result = readPidFromRuntimeName();
            if (result > 0) {
                return result;
            }
        }

        return super.getProcessId();
    }

    private int readPidFromHandle() {
        final String property = System.getProperty("sun.java.launcher.pid");
        // A missing or empty property gives -1 without logging; a value that is not an integer is
        // logged and also gives -1.
        if (property == null || "".equals(property)) return -1;
        try {
            return Integer.parseInt(property);
        } catch (Throwable t) {
            Logger2.getInstance().logException(t);
        }

        return -1;
    }

    private int readPidFromRuntimeName() {
        // Only Linux is tried. /proc/self is a symbolic link to the caller's own /proc/<pid>
        // entry, so canonicalizing it and taking the last name yields the pid: /proc/4321 gives
        // 4321.
        if (getOsType() != FileKind.LINUX) return -1;
        try {
            return Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        } catch (Throwable t) {
            Logger2.getInstance().logException(t);
        }

        return -1;
    }

    @Override
    protected boolean doTerminateProcess(int pid) {
        // Rejected before kill runs, because kill treats 0 and negative ids as process groups
        // rather than a single process.
        if (pid <= 0) {
            return false;
        }

        int exitCode = 0;
        try {
            // Sends SIGKILL, which the target cannot catch; success means kill exited with code
            // zero.
            exitCode = runCommand(getUserHome(), "kill", "-9", Integer.toString(pid));
        } catch (TranslatorException e) {
            Logger2.getInstance().logException(e);
        }

        return exitCode == 0;
    }

    @Override
    protected boolean checkProcessRunning(int pid) {
        if (pid <= 0) {
            return false;
        }

        // kill -0 sends no signal and only tests whether the pid can be signalled. It also fails
        // for a process owned by another user, so a nonzero result is checked again with ps, which
        // lists processes of every owner.
        int exitCode = probeProcess(pid);

        if (exitCode != 0) {
            exitCode = probeProcessWithPs(pid);
        }

        return exitCode == 0;
    }

    @Override
    public void setPermissions(boolean recursive, File... files) {
        List<String> command = new ArrayList<String>();
        command.add("chmod");
        if (recursive) {
            command.add("-R");
        }
        // g+rwX gives the group read and write, and execute only on directories and on files
        // already executable by someone; with recursive it applies to whole trees. Null entries
        // are skipped.
        command.add("g+rwX");
        for (File file : files) {
            if (file != null) {
                command.add(file.getAbsolutePath());
            }
        }

        String[] commandArr = command.toArray(new String[command.size()]);
        try {
            runCommand(getUserHome(), commandArr);

        } catch (TranslatorException e) {
            Logger2.getInstance().logException(e);
        }
    }

    @Override
    public void setOwnerPermissions(boolean recursive, File... files) {
        List<String> command = new ArrayList<String>();
        command.add("chmod");
        if (recursive) {
            command.add("-R");
        }
        // Same as setPermissions, but for the owning user.
        command.add("u+rwX");
        for (File file : files) {
            if (file != null) {
                command.add(file.getAbsolutePath());
            }
        }

        String[] commandArr = command.toArray(new String[command.size()]);
        try {
            runCommand(getUserHome(), commandArr);

        } catch (TranslatorException e) {
            Logger2.getInstance().logException(e);
        }
    }

    @Override
    public void deleteFiles(File... files) {
        // Removes nothing: it runs chmod ugo+r on the non-null files so owner, group and others
        // can read them, and failures are only logged.
        List<String> command = new ArrayList<String>();
        command.add("chmod");
        command.add("ugo+r");
        for (File file : files) {
            if (file != null) {
                command.add(file.getAbsolutePath());
            }
        }

        String[] commandArr = command.toArray(new String[command.size()]);
        try {
            runCommand(getUserHome(), commandArr);

        } catch (TranslatorException e) {
            Logger2.getInstance().logException(e);
        }
    }

    private int probeProcess(int pid) {
        int exitCode;
        try {
            exitCode = runCommand(getUserHome(), "kill", "-0", Integer.toString(pid));

            Logger2.getInstance().logFormatted("'kill -0 %s' exit code = %s", pid, exitCode);
        } catch (TranslatorException e) {
            // A command that could not be run maps to -1, which checkProcessRunning treats as a
            // failed probe and passes on to ps.
            exitCode = -1;
            Logger2.getInstance().logException(e);
        }

        return exitCode;
    }

    private int probeProcessWithPs(int pid) {
        ProcessOutput output = new ProcessOutput(pid);
        int exitCode = runCommandWithOutput(getUserHome(), output, "ps", "-p", String.valueOf(pid), "-o", "pid");

        Logger2.getInstance().logFormatted("'ps -p %s -o pid' exit code = %s\nOut: %s", pid, exitCode, output);

        // A nonzero ps exit code is returned as is. With exit code 0 the result is 0 only if
        // containsPid matches and 1 otherwise, so output without the pid counts as not running.
        return exitCode != 0 ? exitCode : output.containsPid() ? 0 : 1;
    }

    @Override
    @NotNull
    protected String getJavaBinaryName() {
        return "java";
    }

    private int runCommand(File dir, String... command) throws TranslatorException {
        // Passes no output stream; only the exit code is used.
        return runCommandWithOutput(dir, null, command);
    }

    private int runCommandWithOutput(@Nullable File dir,
                                     @Nullable OutputStream outputStream,
                                     String... command) {
        List<String> commands = Arrays.asList(command);
        try {
            // dir may be null, as annotated. A GitKitException2 is wrapped and thrown unchecked,
            // and runCommand's throws clause is what lets callers catch it as a
            // TranslatorException.
            return ProcessUtil.execute(commands, dir, outputStream, null);
        } catch (GitKitException2 e) {
            throw sneakyThrow(TranslatorException.wrap(e));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original exception object propagates unchanged.
        // The method never returns normally; its RuntimeException return type only lets callers
        // write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
