package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.error.PatternException;
import com.miratra.svngitkit.core.fetch.BranchName;
import com.miratra.svngitkit.core.fetch.Ref2;

import org.jetbrains.annotations.NotNull;

/**
 * The ref name codecs a translation location chooses from: names kept as they are, or names
 * whose whitespace is written with a replacement (see {@link RefNameEscaper}).
 */
public final class RefNameBindings {

    /**
     * Ref names are the stored names.
     */
    public static final RefNameCodec IDENTITY = new RefNameCodec() {
        @NotNull
        @Override
        public BranchName toPath(@NotNull Ref2 ref) {
            // Both directions copy the name unchanged, so toPath and fromPath undo each other.
            return BranchName.of(ref.getName());
        }

        @NotNull
        @Override
        public Ref2 fromPath(@NotNull BranchName branchName) {
            return Ref2.fromName(branchName.getName());
        }

        // Every name is accepted, so this codec never throws PatternException.
        @Override
        public void validatePath(@NotNull BranchName branchName) throws PatternException {
        }
    };

    /**
     * The codec writing whitespace in ref names as the given replacement ("+", "%20", "." or
     * "_"); any other replacement is refused with a GitKitException2.
     */
    @NotNull
    public static RefNameCodec withPrefix(@NotNull String replacement) throws GitKitException2 {
        // Escaping and the refusal of unknown replacements both happen in
        // RefNameEscaper.fromEscape.
        return RefNameEscaper.fromEscape(replacement);
    }

    private RefNameBindings() {
    }
}
