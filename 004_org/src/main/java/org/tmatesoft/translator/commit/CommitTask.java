/*
 * Describes one commit to be made: its details, its change context, the reference commands to
 * apply and an optional id of a skipped commit. Message, author and date are all formatted or read
 * from CommitDetails. Equality and hash cover the details, the commands and the skipped id, but
 * not the context. The string forms differ only in whether each command prints its merge info
 * update.
 */
package org.tmatesoft.translator.commit;

import com.miratra.svngitkit.core.internal.authors.IdentityResolver;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.push.ChangeContext;

public class CommitTask {
    @NotNull
    private final CommitDetails info;
    @NotNull
    private final ChangeContext context;
    @NotNull
    private final List<ReferenceCommand> commands;
    @Nullable
    private final CommitId skipped;

    public CommitTask(CommitDetails info,
                      ChangeContext commandContext,
                      List<ReferenceCommand> commands,
                      CommitId skipped) {
        this.info = info;
        this.context = commandContext;
        this.commands = commands;
        this.skipped = skipped;
    }

    /**
     * The message text depends on the repository layout passed in.
     */
    public String describeCommit(@NotNull RepositoryLayout layout) {
        return info.formatMessage(layout);
    }

    public String describeEntry(IdentityResolver entryFmt) {
        return info.formatAuthor(entryFmt);
    }

    public Date date() {
        return info.getDate();
    }

    @NotNull
    public ChangeContext getContext() {
        return context;
    }

    @NotNull
    public List<ReferenceCommand> getCommands() {
        return commands;
    }

    @Nullable
    public CommitId getSkipped() {
        return skipped;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommitTask that = (CommitTask) o;

        // The context is not compared, so two tasks that differ only in context are equal.
        if (!commands.equals(that.commands)) return false;
        if (!info.equals(that.info)) return false;
        //noinspection SimplifiableIfStatement,RedundantIfStatement
        if (skipped != null ? !skipped.equals(that.skipped) : that.skipped != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal tasks hash alike.
        int result = info.hashCode();
        result = 31 * result + commands.hashCode();
        result = 31 * result + (skipped != null ? skipped.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return buildString(true);
    }

    public String toShortString() {
        return buildString(false);
    }

    @NotNull
    private String buildString(boolean longVersion) {
        StringBuilder result = new StringBuilder();
        result.append("CommitTask[");
        result.append("info=").append(info);
        // A skipped id replaces the command list entirely in the output.
        if (skipped != null) {
            result.append(", skip ").append(skipped);
        } else {
            result.append(", commands=").append(describeCommands(longVersion));
        }
        result.append(']');
        return result.toString();
    }

    @NotNull
    private String describeCommands(boolean longVersion) {
        StringBuilder result = new StringBuilder();
        for (ReferenceCommand command : commands) {
            // Every command is followed by ", ", including the last one, giving for example "A, B,
            // ".
            result.append(command.describe(longVersion)).append(", ");
        }
        return result.toString();
    }
}
