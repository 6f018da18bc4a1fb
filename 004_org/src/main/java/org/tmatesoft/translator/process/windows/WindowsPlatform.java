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
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.CommandLineParser;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.Version;

/**
 * The Windows platform: application data directories, Win32 process handling through JNA and hook
 * files found by their executable extension.
 */
public class WindowsPlatform extends Platform2 {

    /**
     * Win32 creation flag: the child gets no console and is not tied to this process's console.
     */
    private static final int DETACHED_PROCESS = 0x00000008;
    /**
     * The exit code GetExitCodeProcess reports while the process is still running.
     */
    private static final int STILL_ACTIVE = 0x00000103;

    /**
     * Order matters: when several variants exist, .bat wins over .cmd, and .cmd over .exe.
     */
    private static final String[] EXECUTABLE_EXTENSIONS = new String[] {".bat", ".cmd", ".exe"};

    public WindowsPlatform(@NotNull GitRepositoryAccess gitAccess) {
        super(gitAccess);
    }

    @Override
    public OsType getOsType() {
        return OsType.WINDOWS;
    }

    @Override
    @NotNull
    protected File getDefaultSystemDir() {
        return new File(SVNFileUtil.getSystemApplicationDataPath(), Version.getInstance().getName());
    }

    @Override
    @Nullable
    protected File getDefaultUserDir() {
        return new File(SVNFileUtil.getApplicationDataPath(), Version.getInstance().getName());
    }

    @Override
    protected String getJavaExecutableName() {
        return "java.exe";
    }

    /**
     * Starts the JVM detached from this console with CreateProcess; the executable and each JVM
     * argument are quoted so paths with spaces stay one argument.
     */
    @Override
    public boolean startJavaProcess(File tmpDir, List<String> jvmArgs, Class<?> mainClass, List<String> mainClassArgs, String classPath) {
        StringBuilder cmdLine = new StringBuilder();
        cmdLine.append('"').append(getJavaExecutable()).append('"').append(' ');
        for (String jvmArg : jvmArgs) {
            cmdLine.append('"').append(jvmArg).append('"').append(' ');
        }
        cmdLine.append("-cp ");
        // The class path is quoted as a list, and main-class arguments through quoteArgument,
        // unlike the plainly quoted JVM arguments.
        cmdLine.append(CommandLineParser.quotePathList(classPath));
        cmdLine.append(' ').append(mainClass.getName());
        for (String mainClassArg : mainClassArgs) {
            cmdLine.append(' ').append(CommandLineParser.quoteArgument(mainClassArg, false));
        }
        cmdLine.append('\0');

        File workingDir = tmpDir == null ? new File("") : tmpDir;
        WinBase.STARTUPINFO startupInfo = new WinBase.STARTUPINFO();
        WinBase.PROCESS_INFORMATION processInfo = new WinBase.PROCESS_INFORMATION();
        // Win32 requires cb to hold the structure size before the call.
        startupInfo.cb = new WinDef.DWORD(startupInfo.size());
        startupInfo.lpTitle = mainClass.getSimpleName();

        boolean result = false;
        try {
            result = Kernel32.INSTANCE.CreateProcess(null, cmdLine.toString(), null, null, false,
                    new WinDef.DWORD(DETACHED_PROCESS), null, workingDir.getAbsolutePath(), startupInfo, processInfo);
        } catch (LastErrorException e) {
            Log2.getInstance().error(e);
        } finally {
            try {
                Kernel32.INSTANCE.CloseHandle(processInfo.hProcess);
            } catch (Throwable th) {
                Log2.getInstance().error(th);
            }
            try {
                Kernel32.INSTANCE.CloseHandle(processInfo.hThread);
            } catch (Throwable th) {
                Log2.getInstance().error(th);
            }
        }
        return result;
    }

    /**
     * Ends the process with exit code 0; false when it cannot be opened.
     */
    @Override
    protected boolean checkAtLeast(int pid) {
        // Without PROCESS_TERMINATE access the handle is null and false is returned.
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

    /**
     * True only while the exit code reads STILL_ACTIVE.
     */
    @Override
    protected boolean checkSupported(int pid) {
        final WinNT.HANDLE processHandle = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid);
        try {
            if (processHandle == null) {
                return false;
            }
            final IntByReference exitCodeRef = new IntByReference();
            // The call's own success is not checked, so a failed query reads whatever the
            // reference held.
            Kernel32.INSTANCE.GetExitCodeProcess(processHandle, exitCodeRef);
            return exitCodeRef.getValue() == STILL_ACTIVE;
        } finally {
            Kernel32.INSTANCE.CloseHandle(processHandle);
        }
    }

    /**
     * A name that already ends in .bat, .cmd or .exe is used as is; otherwise each extension is
     * tried in that order.
     */
    @Override
    @Nullable
    protected File resolvePath(@NotNull File hookFile) {
        for (String extension : EXECUTABLE_EXTENSIONS) {
            if (hookFile.getName().endsWith(extension) && hookFile.isFile()) {
                return hookFile;
            }
        }
        File parent = hookFile.getParentFile();
        if (parent != null) {
            for (String extension : EXECUTABLE_EXTENSIONS) {
                File candidate = new File(parent, hookFile.getName() + extension);
                if (candidate.isFile()) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Windows files carry no POSIX permission bits to change.
     */
    @Override
    public void setWritable(boolean writable, File... files) {
    }

    /**
     * Like setWritable, this does nothing on Windows.
     */
    @Override
    public void setExecutable(boolean executable, File... files) {
    }

    /**
     * Files are removed by the callers' own deletes on Windows.
     */
    @Override
    public void removeFiles(File... files) {
    }
}
