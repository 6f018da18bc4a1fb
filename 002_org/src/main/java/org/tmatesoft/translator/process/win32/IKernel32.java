package org.tmatesoft.translator.process.win32;

import com.sun.jna.LastErrorException;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The kernel32 functions WindowsPlatform calls, loaded by Kernel32Loader with the Unicode options.
 */
public interface IKernel32 extends StdCallLibrary {

    /**
     * The command line is a char array, not a String, because CreateProcessW may write into that
     * buffer; it has to end with a NUL char. A failure surfaces as LastErrorException carrying
     * GetLastError.
     */
    boolean CreateProcess(String applicationName, char[] commandLine, Pointer processAttributes, Pointer threadAttributes,
                          boolean inheritHandles, int creationFlags, Pointer environment, String currentDirectory,
                          Pointer startupInfo, Pointer processInformation) throws LastErrorException;

    /**
     * A failed open returns a NULL handle, which JNA hands back as null.
     */
    Pointer OpenProcess(int desiredAccess, boolean inheritHandle, int processId);

    boolean TerminateProcess(Pointer process, int exitCode);

    /**
     * exitCode points to a 4-byte DWORD that receives the code.
     */
    boolean GetExitCodeProcess(Pointer process, Pointer exitCode);

    boolean CloseHandle(Pointer handle);

    /**
     * STARTUPINFOW.
     */
    @Structure.FieldOrder({"cb", "lpReserved", "lpDesktop", "lpTitle", "dwX", "dwY", "dwXSize", "dwYSize",
            "dwXCountChars", "dwYCountChars", "dwFillAttribute", "dwFlags", "wShowWindow", "cbReserved2",
            "lpReserved2", "hStdInput", "hStdOutput", "hStdError"})
    class StartupInfo extends Structure {
        // CreateProcess requires cb to hold the size of this structure, so set it from size()
        // before the call.
        public int cb;
        public String lpReserved;
        public String lpDesktop;
        public String lpTitle;
        public int dwX;
        public int dwY;
        public int dwXSize;
        public int dwYSize;
        public int dwXCountChars;
        public int dwYCountChars;
        public int dwFillAttribute;
        public int dwFlags;
        public short wShowWindow;
        public short cbReserved2;
        public Pointer lpReserved2;
        public Pointer hStdInput;
        public Pointer hStdOutput;
        public Pointer hStdError;
    }

    /**
     * PROCESS_INFORMATION.
     */
    @Structure.FieldOrder({"hProcess", "hThread", "dwProcessId", "dwThreadId"})
    class ProcessInformation extends Structure {
        // Both handles CreateProcess fills in here have to be closed with CloseHandle.
        public Pointer hProcess;
        public Pointer hThread;
        public int dwProcessId;
        public int dwThreadId;
    }
}
