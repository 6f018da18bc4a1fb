/*
 * Windows implementation of the Config2 platform hooks. It places configuration under the system
 * and user application data directories. It starts Java as a detached process through
 * Kernel32.CreateProcess via JNA, and kills or probes processes through OpenProcess handles that
 * are closed in finally blocks. Hook files are resolved by trying the known executable extensions,
 * and the permission and deletion hooks do nothing.
 */
package org.tmatesoft.translator.process.windows;

import com.sun.jna.LastErrorException;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.CommandLineParser;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.Version;

public class WindowsProcessManager extends Config2 {

    /**
     * Win32 creation flag that starts the child without the parent's console, and the exit code
     * GetExitCodeProcess reports for a process that has not ended.
     */
    private static final int DETACHED_PROCESS = 0x00000008;
    private static final int STILL_ACTIVE = 0x00000103;

    /**
     * Order matters in resolveHookFile: for a bare name, .bat is tried before .cmd and .exe.
     */
    private static final String[] EXECUTABLE_EXTENSIONS = new String[] {".bat", ".cmd", ".exe"};

    public WindowsProcessManager(@NotNull GitRepositoryAccess location) {
        super(location);
    }

    @Override
    public OsType getOsType() {
        return OsType.WINDOWS;
    }

    @Override
    @NotNull
    public File getDefaultSystemDir() {
        File applicationData = SVNFileUtil.getSystemApplicationDataPath();
        return new File(applicationData, Version.getInstance().getName());
    }

    @Override
    @Nullable
    public File getDefaultUserDir() {
        File applicationData = SVNFileUtil.getApplicationDataPath();
        return new File(applicationData, Version.getInstance().getName());
    }

    @Override
    protected String getJavaBinaryName() {
        return "java.exe";
    }

    @Override
    public boolean runJava(@NotNull File dir,
                           @NotNull List<String> jvmArgs,
                           @NotNull Class<?> mainClass,
                           @NotNull List<String> mainClassArgs,
                           @NotNull String classPath) {
        // Builds a single command line in this order: the quoted java path, then each JVM argument
        // wrapped in double quotes as given, then -cp with the class path quoted by quotePathList,
        // then the main class name, then each program argument quoted by quoteArgument. An
        // explicit NUL ends the string.
        StringBuilder cmdLine = new StringBuilder();
        cmdLine.append('"');
        cmdLine.append(getJavaExecutable());
        cmdLine.append('"');
        cmdLine.append(' ');
        for (String jvmArg : jvmArgs) {
            cmdLine.append('"');
            cmdLine.append(jvmArg);
            cmdLine.append('"');
            cmdLine.append(' ');
        }
        cmdLine.append("-cp ");
        cmdLine.append(CommandLineParser.quotePathList(classPath));
        cmdLine.append(" ");
        cmdLine.append(mainClass.getName());
        for (String mainClassArg : mainClassArgs) {
            cmdLine.append(" ");
            cmdLine.append(CommandLineParser.quoteArgument(mainClassArg, false));
        }
        cmdLine.append('\0');

        // A null dir becomes new File(""), whose absolute path is the JVM's current directory.
        File workingDir = dir == null ? new File("") : dir;
        String dirPath = workingDir.getAbsolutePath();
        WinBase.STARTUPINFO startupInfo = new WinBase.STARTUPINFO();
        WinBase.PROCESS_INFORMATION processInfo = new WinBase.PROCESS_INFORMATION();

        // STARTUPINFO needs cb set to its own size before CreateProcess reads it; lpTitle gives
        // the console window title the main class name.
        startupInfo.cb = new WinDef.DWORD(startupInfo.size());
        startupInfo.lpTitle = mainClass.getSimpleName();

        boolean result = false;
        try {
            // With no application name, Windows takes the executable from the first token of the
            // command line. Handles are not inherited, a null environment means the parent's is
            // used, and DETACHED_PROCESS drops the console. The call returns without waiting for
            // the child.
            result = Kernel32.INSTANCE.CreateProcess(
                    null,
                    cmdLine.toString(),
                    null,
                    null,
                    false,
                    new WinDef.DWORD(DETACHED_PROCESS),
                    null,
                    dirPath,
                    startupInfo,
                    processInfo
            );
        } catch (LastErrorException e) {
            // A LastErrorException leaves result false, so the caller sees a failed launch.
            Logger2.getInstance().logException(e);
        } finally {
            try {
                // Both handles are closed whether or not the launch succeeded; the child keeps
                // running, and only this process's references are released. Each close has its own
                // try, so a failure on one still closes the other.
                Kernel32.INSTANCE.CloseHandle(processInfo.hProcess);
            } catch (Throwable th) {
                Logger2.getInstance().logException(th);
            }
            try {
                Kernel32.INSTANCE.CloseHandle(processInfo.hThread);
            } catch (Throwable th) {
                Logger2.getInstance().logException(th);
            }
        }

        return result;
    }

    @Override
    protected boolean doTerminateProcess(int pid) {
        if (pid <= 0) {
            return false;
        }

        // OpenProcess returns null when the pid does not exist or access is denied, which reports
        // false. TerminateProcess ends the process with exit code 0.
        final WinNT.HANDLE processHandle = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_TERMINATE, false, pid);

        try {
            if (processHandle == null) {
                return false;
            }
            return Kernel32.INSTANCE.TerminateProcess(processHandle, 0);
        } finally {
            Kernel32.INSTANCE.CloseHandle(processHandle);
        }
    }

    @Override
    protected boolean checkProcessRunning(int pid) {
        if (pid <= 0) {
            return false;
        }

        // The process counts as running only when its exit code reads STILL_ACTIVE; a pid that
        // cannot be opened reports false.
        final WinNT.HANDLE processHandle = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid);

        try {
            if (processHandle == null) {
                return false;
            }
            final IntByReference exitCodeRef = new IntByReference();
            Kernel32.INSTANCE.GetExitCodeProcess(processHandle, exitCodeRef);
            return exitCodeRef.getValue() == STILL_ACTIVE;
        } finally {
            Kernel32.INSTANCE.CloseHandle(processHandle);
        }
    }

    @Override
    @Nullable
    protected File resolveHookFile(@NotNull File hookFile) {
        // First pass: a name that already ends in a listed extension is returned as is if it is an
        // existing file.
        for (String executableExtension : EXECUTABLE_EXTENSIONS) {
            String executableFileName = hookFile.getName();
            if (executableFileName.endsWith(executableExtension)) {
                if (hookFile.isFile()) {
                    return hookFile;
                }
            }
        }

        // Second pass appends each extension to the name in the same directory and returns the
        // first existing file, so hook tries hook.bat, then hook.cmd, then hook.exe. Returns null
        // when nothing matches or the path has no parent.
        for (String executableExtension : EXECUTABLE_EXTENSIONS) {
            File parentFileName = hookFile.getParentFile();
            if (parentFileName != null) {
                File candidate = new File(parentFileName, hookFile.getName() + executableExtension);
                if (candidate.isFile()) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * No-op on Windows: permission requests have no effect.
     */
    @Override
    public void setPermissions(boolean recursive, File... files) {
    }

    @Override
    public void setOwnerPermissions(boolean recursive, File... files) {
    }

    /**
     * No-op on Windows: nothing is changed or removed.
     */
    @Override
    public void deleteFiles(File... files) {
    }
}
