package org.tmatesoft.translator.daemon;

/**
 * Receives the raw output lines that the daemon sends besides its sync messages.
 */
public interface OutputHandler {

    /**
     * Prints each line to the standard output.
     */
    OutputHandler DEFAULT = new OutputHandler() {
        @Override
        public void print(String line) {
            // Null lines are skipped rather than printed as "null".
            if (line != null) {
                System.out.println(line);
            }
        }
    };

    /**
     * Drops every line.
     */
    OutputHandler NO_OP = new OutputHandler() {
        @Override
        public void print(String line) {
        }
    };

    /**
     * Implementations may be handed null; DEFAULT ignores it and NO_OP ignores everything.
     */
    void print(String line);
}
