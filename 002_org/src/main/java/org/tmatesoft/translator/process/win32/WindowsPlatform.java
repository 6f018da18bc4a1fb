/*
 * Implements platform services for Windows through kernel32 calls obtained from Kernel32Loader. It
 * starts detached Java processes with CreateProcess, terminates or queries processes by pid
 * through process handles, and finds hook scripts by trying the .bat, .cmd and .exe extensions.
 * Settings directories sit under the application data paths reported by SVNKit's SVNFileUtil.
 * Permission changes and file deletion do nothing on this platform.
 */
package org.tmatesoft.translator.process.win32;

import com.sun.jna.LastErrorException;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.Log;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.Kernel32Loader;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.PlatformSupport;

public class WindowsPlatform extends PlatformSupport {
    private static final String[] EXECUTABLE_EXTENSIONS = new String[] { ".bat", ".cmd", ".exe" };
    /**
     * CreateProcess creation flag so the child does not inherit the parent's console.
     */
    private static final int DETACHED_PROCESS = 0x00000008;

    public WindowsPlatform() {
    }

    @Override
    public OperatingSystem getOperatingSystem() {
        return OperatingSystem.WINDOWS;
    }

    @Override
    public File getDefaultSystemDir() {
        File commonDir = SVNFileUtil.getSystemApplicationDataPath();
        return new File(commonDir, Version.getInstance().getName());
    }

    @Override
    public File getDefaultUserDir() {
        File roamingDir = SVNFileUtil.getApplicationDataPath();

        return new File(roamingDir, Version.getInstance().getName());
    }

    @Override
    public boolean startJava(File dir, List vmArgs, Class mainClass, List args, String classpath) {
        // The Java path and each VM argument are wrapped in double quotes as they are, while the
        // classpath and each program argument go through CommandLine's quoting helpers.
        StringBuffer cmdLine = new StringBuffer();
        cmdLine.append('"');
        cmdLine.append(getJavaExecutable());
        cmdLine.append('"');
        cmdLine.append(' ');
        for (Iterator it = vmArgs.iterator(); it.hasNext();) {
            String vmArg = (String) it.next();
            cmdLine.append('"');
            cmdLine.append(vmArg);
            cmdLine.append('"');
            cmdLine.append(' ');
        }
        cmdLine.append("-cp ");
        cmdLine.append(CommandLine.quotePathList(classpath));

        cmdLine.append(" ");
        cmdLine.append(mainClass.getName());
        for (Iterator it = args.iterator(); it.hasNext();) {
            String arg = (String) it.next();
            cmdLine.append(" ");
            cmdLine.append(CommandLine.quoteArgument(arg, false));
        }

        // CreateProcess takes the command line as a writable, NUL-terminated character buffer, so
        // the terminator is appended before the text is turned into a char array.
        cmdLine.append('\0');

        if (dir == null) {
            // A null directory becomes the empty path, whose absolute form is the JVM's current
            // working directory.
            dir = new File("");
        }
        String dirString = dir.getAbsolutePath();
        IKernel32.StartupInfo startupInfo = new IKernel32.StartupInfo();
        startupInfo.clear();
        // cb must hold the structure's size for Windows to accept it; write() then copies the
        // Java-side fields into native memory before the pointers are passed.
        startupInfo.cb = startupInfo.size();
        startupInfo.lpTitle = mainClass.getSimpleName();
        IKernel32.ProcessInformation procInfo = new IKernel32.ProcessInformation();
        procInfo.clear();
        startupInfo.write();
        procInfo.write();
        boolean created = false;
        try {
            // A LastErrorException is logged and leaves created false, so callers only ever see a
            // boolean.
            created = Kernel32Loader.getKernel32().CreateProcess(null, cmdLine.toString().toCharArray(), null, null, false, DETACHED_PROCESS, null, dirString, startupInfo.getPointer(), procInfo.getPointer());
        } catch(LastErrorException e) {
            Log.getInstance().logException(e);
        }
        return created;
    }

    @Override
    protected boolean probeProcessAlive(int pid) {
        if (pid <= 0) {
            return false;
        }

        IKernel32 kernel32 = Kernel32Loader.getKernel32();
        // 1 = PROCESS_TERMINATE
        Pointer hProcess = kernel32.OpenProcess(1, false, pid);

        if (hProcess != null) {
            // Terminates with exit code 0 and closes the handle whether or not that succeeded; a
            // null handle, for example for a missing pid or denied access, returns false.
            boolean result = kernel32.TerminateProcess(hProcess, 0);
            kernel32.CloseHandle(hProcess);
            return result;
        }
        return false;
    }

    @Override
    protected boolean probeProcessRunning(int pid) {
        if (pid <= 0) {
            return false;
        }

        IKernel32 kernel32 = Kernel32Loader.getKernel32();
        // 1024 = PROCESS_QUERY_INFORMATION
        Pointer hProcess = kernel32.OpenProcess(1024, false, pid);

        if (hProcess != null) {
            final IntByReference ret = new IntByReference();
            kernel32.GetExitCodeProcess(hProcess, ret.getPointer());

            // 259 = STILL_ACTIVE
            boolean result = ret.getValue() == 259;
            kernel32.CloseHandle(hProcess);
            return result;
        }
        return false;
    }

    @Override
    public void setExecutable(boolean recursive, File... files) {
    }

    @Override
    public void setWritable(boolean recursive, File... files) {
    }

    @Override
    public void deleteFiles(File... files) {
    }

    @Override
    protected String getJavaBinaryName() {
        return "java.exe";
    }

    @Override
    protected File resolveHook(File name) {
        // A name that already ends in one of the extensions is returned as it is, provided it
        // exists as a file.
        for (String ext : WindowsPlatform.EXECUTABLE_EXTENSIONS) {
            if (name.getName().endsWith(ext) && name.isFile()) {
                return name;
            }
        }
        // Otherwise each extension is appended in order, so for a hook named post-commit,
        // post-commit.bat wins over post-commit.cmd and post-commit.exe; null means none exists or
        // the name has no parent.
        for (String ext : WindowsPlatform.EXECUTABLE_EXTENSIONS) {
            File parent = name.getParentFile();
            if (parent != null) {
                File file = new File(parent, name.getName() + ext);
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }
}
