/*
 * Wraps a trimmed status message with two flags found by scanning it for marker texts. of() does
 * the scanning, and append() rebuilds through of(), so appended text is rescanned. Equality and
 * hashing use only the text.
 */
package org.tmatesoft.translator.repository;

public class UnsyncStatus {

    /**
     * Empty text with both flags false; isEmpty() also holds for any status whose text trims to
     * nothing.
     */
    public static final UnsyncStatus EMPTY = new UnsyncStatus("", false, false);


    public static final String RECOVERY_FAILED_TEXT = "\nAutomatic recovery from the out of sync state has failed:\n\n";
    public static final String CONFLICT_RESOLVED_TEXT = "Conflict has been resolved:\n\n";

    public static UnsyncStatus of(String text) {
        if (text == null) {
            text = "";
        }

        boolean recoveryFailed;
        boolean conflictResolved;

        recoveryFailed = text.contains(RECOVERY_FAILED_TEXT) || text.startsWith(RECOVERY_FAILED_TEXT.trim());
        conflictResolved = text.contains(CONFLICT_RESOLVED_TEXT);

        return new UnsyncStatus(text, recoveryFailed, conflictResolved);
    }

    private final String text;
    private final boolean recoveryFailed;
    private final boolean conflictResolved;

    public UnsyncStatus(String text, boolean recoveryFailed, boolean conflictResolved) {
        // Trimming drops the leading newline of RECOVERY_FAILED_TEXT when it starts the text; of()
        // therefore also accepts the trimmed marker at the start of the text.
        this.text = text.trim();
        this.recoveryFailed = recoveryFailed;
        this.conflictResolved = conflictResolved;
    }

    public String getText() {
        return text;
    }

    public boolean isRecoveryFailed() {
        return recoveryFailed;
    }

    public boolean isConflictResolved() {
        return conflictResolved;
    }

    public UnsyncStatus append(String textToAppend) {
        // On an empty status the separator newline is trimmed away, e.g. appending "x" to EMPTY
        // gives text "x".
        return UnsyncStatus.of(this.text + "\n" + textToAppend);
    }

    public boolean isEmpty() {
        return "".equals(text);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnsyncStatus status = (UnsyncStatus) o;

        // Flags are not compared, so UnsyncedCommit's equality test on states reduces to comparing
        // message text.
        if (!text.equals(status.text)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
