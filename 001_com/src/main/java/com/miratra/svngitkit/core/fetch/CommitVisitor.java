/*
 * Receives a pattern change found in a commit: the pattern kind, the old and new sections (either
 * may be null) and the old and new line lists. NOOP discards every change, while FAILING refuses
 * them.
 */
package com.miratra.svngitkit.core.fetch;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.svngitkit.core.error.CancelledException;
import com.miratra.svngitkit.core.internal.ignore.Line;
import com.miratra.svngitkit.core.internal.ignore.PatternKind;
import com.miratra.svngitkit.core.internal.ignore.Section;

import lombok.SneakyThrows;

public interface CommitVisitor {

    CommitVisitor NOOP = new CommitVisitor() {
        @Override
        public void onPatternChange(@NotNull CommitId commitId, @NotNull PatternKind patternKind, @Nullable Section old, @Nullable Section section, @NotNull List<Line> oldLines, @NotNull List<Line> newLines) {
        }
    };

    CommitVisitor FAILING = new CommitVisitor() {
        @Override
        @SneakyThrows
        public void onPatternChange(@NotNull CommitId commitId, @NotNull PatternKind patternKind, @Nullable Section old, @Nullable Section section, @NotNull List<Line> oldLines, @NotNull List<Line> newLines) {
            // @SneakyThrows lets this CancelledException leave without a throws clause, so any
            // caller handing pattern changes to FAILING aborts on the first one.
            throw new CancelledException("Recursive pattern changes are not allowed");
        }
    };

    void onPatternChange(@NotNull CommitId commitId, @NotNull PatternKind patternKind, @Nullable Section old, @Nullable Section section, @NotNull List<Line> oldLines, @NotNull List<Line> newLines);

}
