/*
 * Holds a repository format number that is read from and written to a file whose first line is
 * that number, and compares it with the process-wide current format. A missing file reads as
 * format 0, and writing format 0 deletes the file, so read and write round-trip that value.
 * Equality, hashing and ordering all use the number alone.
 */
package org.tmatesoft.translator.hook2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

public class RepositoryFormat implements Comparable {
    /**
     * Shared mutable value taken from Version; setCurrent replaces it for every later isCurrent
     * call.
     */
    public static RepositoryFormat current = Version.getInstance().getRepositoryFormatObject();

    public static void setCurrent(@NotNull RepositoryFormat current) {
        RepositoryFormat.current = current;
    }

    /**
     * Only the first line counts, and it is trimmed, so content "3\n" and " 3 \r\n" both give
     * format 3. A read failure, a non-numeric first line and content made only of newlines all end
     * in the same TranslatorException.
     */
    @NotNull
    public static RepositoryFormat read(@NotNull File file) throws TranslatorException {
        try {
            if (!file.isFile()) {
                return new RepositoryFormat(0);
            }

            byte[] data = FileUtil.readFully(file);
            String firstLine = firstLine(new String(data));
            if (firstLine == null) {
                throw formatError(null, file);
            }

            int version = Integer.parseInt(firstLine.trim());

            return new RepositoryFormat(version);
        } catch (GitKitException2 e) {
            throw formatError(e, file);
        } catch (NumberFormatException e) {
            throw formatError(e, file);
        }
	}

    // @formatter:off
	private final int number;
    // @formatter:on

    public RepositoryFormat(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RepositoryFormat that = (RepositoryFormat) o;
        if (number != that.number) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return number;
    }

    @Override
    public String toString() {
        return String.valueOf(getNumber());
    }

    /**
     * Format 0 is stored by deleting the file. Any other number is written as the number plus a
     * newline, after the parent directory is created.
     */
    public void write(@NotNull File file) throws TranslatorException {
        if (getNumber() == 0) {
            try {
                FileUtil.deleteFile(file);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            }
        } else {
            FileUtil.ensureDirectoryExists(file.getParentFile());
            try {
                FileUtil.writeBytes(file, (getNumber() + "\n").getBytes());
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            }
        }
    }

    /**
     * Orders by the plain difference of the numbers, so 3 against 5 gives -2; any format ranks
     * above null.
     */
    public int compareNumber(@Nullable RepositoryFormat o) {
        if (o == null) {
            return +1;
        }
        return this.number - o.number;
    }

    /**
     * True when this number equals that of the static current format.
     */
    public boolean isCurrent() {
        return current.equals(this);
    }

    public boolean supersedes(@NotNull RepositoryFormat that) {
        return false;
    }

    /**
     * String.split drops trailing empty strings, so content made only of newline characters yields
     * an empty array and null here.
     */
    @Nullable
    private static String firstLine(@NotNull String data) {
        String[] lines = data.split("\n");
        if (lines == null || lines.length == 0) {
            return null;
        }
        return lines[0];
    }

    @NotNull
    private static TranslatorException formatError(@Nullable Throwable cause, @NotNull File file) {
        String message = String.format(
            "Unable to read repository format file '%s': it's content should be a single number.", file);
        if (cause == null) {
            return TranslatorException.create(message);
        } else {
            return TranslatorException.withCause(cause, message);
        }
    }

    /**
     * Raw Comparable: an argument that is not a RepositoryFormat fails the cast with a
     * ClassCastException.
     */
    @Override
    public int compareTo(@Nullable Object o) {
        return compareNumber((RepositoryFormat) o);
    }
}
