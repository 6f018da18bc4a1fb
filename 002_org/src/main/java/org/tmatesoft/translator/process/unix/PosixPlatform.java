/*
 * Implements platform services for POSIX systems by running shell commands such as kill, ps and
 * chmod through CommandRunner, with the home directory as the working directory. Process ids come
 * first from the Java launcher property, then from /proc on Linux, then from the superclass. Each
 * of the first two sources is switched by a system property read once at class load. Liveness
 * checks try kill -0 first and parse ps output only when that fails.
 */
package org.tmatesoft.translator.process.unix;

import com.miratra.svngitkit.core.CommandRunner;
import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.PlatformSupport;
import org.tmatesoft.translator.util.TranslatorException;

public class PosixPlatform extends PlatformSupport {
    private static final boolean useJavaLauncherPid;
    private static final boolean useProcFsPid;

    static {
        // Both switches default to true; only a value equal to "true" ignoring case keeps a source
        // enabled, so any other value, such as "no", disables it.
        String launcherOptionValue = System.getProperty("subgit.useGetPidByJavaLauncherProperty", Boolean.TRUE.toString());
        useJavaLauncherPid = Boolean.TRUE.toString().equalsIgnoreCase(launcherOptionValue);

        String procOptionValue = System.getProperty("subgit.useGetPidByProcFs", Boolean.TRUE.toString());
        useProcFsPid = Boolean.TRUE.toString().equalsIgnoreCase(procOptionValue);
    }

    private final OperatingSystem platform;

    public PosixPlatform(OperatingSystem platform) {
        this.platform = platform;
    }

    @Override
    public OperatingSystem getOperatingSystem() {
        return platform;
    }

    @Override
    public int getPid() {
        // A source result of zero or less counts as unavailable, and the next source is tried.
        if (useJavaLauncherPid) {
            int pid = getLauncherPid();

            if (pid > 0) {
                return pid;
            }
        }

        if (useProcFsPid) {
            int pid = getProcFsPid();

            if (pid > 0) {
                return pid;
            }
        }

        return super.getPid();
    }

    @Override
    protected File resolveHook(File executablePath) {
        return executablePath;
    }

    @Override
    protected boolean probeProcessAlive(int pid) {
        if (pid <= 0) {
            return false;
        }

        int signalResult = 0;
        try {
            // kill -9 sends SIGKILL, so the command's exit code is zero only when the signal was
            // delivered.
            signalResult = runCommand(getHomeDir(), "kill", "-9", Integer.toString(pid));
        } catch (TranslatorException e) {
            Log.getInstance().logException(e);
        }
        return signalResult == 0;
    }

    @Override
    protected boolean probeProcessRunning(int pid) {
        if (pid <= 0) {
            return false;
        }

        // A nonzero kill -0 result, for example from a permission error on another user's process,
        // leads to the ps check, whose exit code and output decide instead.
        int exitCode = probeWithKillZero(pid);

        if (exitCode != 0) {
            exitCode = probeWithPs(pid);
        }

        return exitCode == 0;
    }

    @Override
    public void setExecutable(boolean recursive, File... files) {
        List<String> cmdline = new ArrayList<String>();
        cmdline.add("chmod");
        if (recursive) {
            cmdline.add("-R");
        }
        // g+rwX adds group read and write, plus execute only for directories or files already
        // executable by someone; null entries are skipped, and the exit code is not checked, so
        // failures are only logged.
        cmdline.add("g+rwX");
        for (File file : files) {
            if (file != null) {
                cmdline.add(file.getAbsolutePath());
            }
        }

        String[] cmdlineArray = cmdline.toArray(new String[cmdline.size()]);
        try {
            runCommand(getHomeDir(), cmdlineArray);
        } catch (TranslatorException e) {
            Log.getInstance().logException(e);
        }
    }

    @Override
    public void setWritable(boolean recursive, File... files) {
        List<String> cmdline = new ArrayList<String>();
        cmdline.add("chmod");
        if (recursive) {
            cmdline.add("-R");
        }
        // Same command shape as setExecutable, but grants read, write and the conditional execute
        // to user, group and others.
        cmdline.add("ugo+rwX");
        for (File file : files) {
            if (file != null) {
                cmdline.add(file.getAbsolutePath());
            }
        }

        String[] cmdlineArray = cmdline.toArray(new String[cmdline.size()]);
        try {
            runCommand(getHomeDir(), cmdlineArray);
        } catch (TranslatorException e) {
            Log.getInstance().logException(e);
        }
    }

    @Override
    public void deleteFiles(File... files) {
        List<String> cmdline = new ArrayList<String>();
        // Runs a single chmod ugo+r over the non-null files; as with the other chmod methods, a
        // failure is only logged.
        cmdline.add("chmod");
        cmdline.add("ugo+r");
        for (File file : files) {
            if (file != null) {
                cmdline.add(file.getAbsolutePath());
            }
        }

        String[] cmdlineArray = cmdline.toArray(new String[cmdline.size()]);
        try {
            runCommand(getHomeDir(), cmdlineArray);
        } catch (TranslatorException e) {
            Log.getInstance().logException(e);
        }
    }

    private int getLauncherPid() {
        // The launcher may publish its pid in this property; a missing, empty or unparsable value
        // yields -1, so getPid moves on to the next source.
        String pid = System.getProperty("sun.java.launcher.pid");
        if (pid != null && !"".equals(pid)) {
            try {
                return Integer.parseInt(pid);
            } catch (Throwable e) {
                Log.getInstance().logException(e);
                return -1;
            }
        }
        return -1;
    }

    private int getProcFsPid() {
        if (getOperatingSystem() != OperatingSystem.LINUX) {
            return -1;
        }

        try {
            // /proc/self links to the calling process's own /proc entry, so resolving it
            // canonically gives, for example, /proc/4321, whose name parses to 4321.
            return Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        } catch (Throwable e) {
            Log.getInstance().logException(e);
            return -1;
        }
    }

    private int probeWithKillZero(int pid) {
        int exitCode;
        try {
            exitCode = runCommand(getHomeDir(), "kill", "-0", Integer.toString(pid));
            Log.getInstance().logFormatted("'kill -0 %s' exit code = %s", pid, exitCode);
        } catch (TranslatorException e) {
            Log.getInstance().logException(e);
            // Mapping the exception to -1 lets probeProcessRunning still fall through to the ps
            // check.
            exitCode = -1;
        }

        return exitCode;
    }

    // Falls back to "ps" output when "kill -0" does not succeed.
    private int probeWithPs(int pid) {
        PidOutputCollector out = new PidOutputCollector(pid);
        int exitCode = runCommandWithOutput(getHomeDir(), out, "ps", "-p", String.valueOf(pid), "-o", "pid");
        Log.getInstance().logFormatted("'ps -p %s -o pid' exit code = %s\nOut: %s", pid, exitCode, out);

        if (exitCode != 0) {
            return exitCode;
        }

        // A nonzero ps exit code is passed through unchanged; otherwise for pid 4321 the output "
        // PID\n 4321\n" matches and yields 0, while output holding only 43210 does not, since the
        // pid must be whole and followed by whitespace.
        return out.matchesPid() ? 0 : 1;
    }

    @Override
    protected String getJavaBinaryName() {
        return "java";
    }

    @Override
    protected File getDefaultSystemDir() {
        // System-wide settings live under /etc in a directory named after the product name from
        // Version.
        return new File(new File("/etc"), Version.getInstance().getName());
    }

    @Override
    protected File getDefaultUserDir() {
        return getHiddenHomeDir();
    }

    /**
     * Runs the command without capturing its output and returns its exit code.
     */
    private int runCommand(File workDir, String... args) throws TranslatorException {
        return runCommandWithOutput(workDir, null, args);
    }

    /**
     * Lets the wrapped TranslatorException propagate without being declared, so runCommand can
     * still declare it for its callers.
     */
    @SneakyThrows
    private int runCommandWithOutput(File workDir, OutputStream out, String... args) {
        try {
            return CommandRunner.runWithOutput(Arrays.asList(args), workDir, out, null);
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
    }
}
