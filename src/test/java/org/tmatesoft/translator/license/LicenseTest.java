package org.tmatesoft.translator.license;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading a registration key file: a key file that is not there is refused with its path. */
class LicenseTest {

    @TempDir
    Path tmp;

    @BeforeAll
    static void startsLikeTheProgram() {
        // This installs the program's logger once for all tests, so License.load runs as it does
        // at the program's start.
        TranslatorLogger.install();
    }

    @Test
    void refusesMissingKeyFile() {
        File missing = tmp.resolve("missing.key").toFile();
        LicenseException e = assertThrows(LicenseException.class, () -> License.load(missing));
        // The expected path is the File's own string form, as the message prints it.
        assertTrue(e.getMessage().contains("Registration key file '" + missing + "' does not exist"), e.getMessage());
    }
}
