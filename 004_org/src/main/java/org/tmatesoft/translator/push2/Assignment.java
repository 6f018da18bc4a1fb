/*
 * Pairs a ref with a Rating score and can build such a pair from a free-text branch name. parse
 * cleans the name and rejects it when it is longer than MAX_NAME_LENGTH or holds characters
 * outside BRANCH_NAME_REGEX. It then accepts the name only if the repository layout knows it as a
 * shelf ref. Instances are immutable, and scaling returns a new Assignment. Ordering looks only at
 * the score value, while equals and hashCode use both the ref and the score.
 */
package org.tmatesoft.translator.push2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.translator.chook.RepositoryLayout;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.graph.RefType;

public class Assignment implements Comparable {

    /**
     * Word characters plus + - . ? @ % # *, one or more of them; createMatcher splices this same
     * text into templates.
     */
    public static final String BRANCH_NAME_REGEX = "[\\w\\+\\-\\.\\?\\@\\%\\#\\*]+";
    public static final Pattern BRANCH_NAME_PATTERN = Pattern.compile(BRANCH_NAME_REGEX);

    public static final int MAX_NAME_LENGTH = 20;

    private static final String BRANCH_PLACEHOLDER = "\\{branch\\}";

    public static BranchMatcher createMatcher(String template, int group) {
        // Each literal {branch} in the template becomes the name regex. Its backslashes are
        // doubled first because replaceAll reads backslashes in the replacement as escapes, so the
        // pattern keeps sequences such as \w. Matching ignores case.
        Pattern pattern = Pattern.compile(
            template.replaceAll(BRANCH_PLACEHOLDER, BRANCH_NAME_REGEX.replaceAll("\\\\","\\\\\\\\")),
            Pattern.CASE_INSENSITIVE
        );
        return new BranchMatcher(pattern, group);
    }

    @Nullable
    public static Assignment parse(@NotNull String branch, @NotNull Rating score, @NotNull RepositoryLayout layout) {
        branch = normalizeName(branch);
        if (null == branch) {
            return null;
        }

        Ref2 candidate = layout.findRefByKind(branch, RefType.SHELF);
        if (null == candidate) {
            return null;
        }

        return new Assignment(candidate, score);
    }

    @NotNull
    public static Assignment of(@NotNull Ref2 branch, @NotNull Rating score) {
        return new Assignment(branch, score);
    }

    @Nullable
    private static String normalizeName(@Nullable String branch) {
        if (null == branch) {
            return null;
        }
        branch = branch.trim();
        if (null == branch) {
            return null;
        }
        // Control characters are removed before whitespace is replaced, and the length limit then
        // applies to the cleaned text. For example, 21 characters that include one control
        // character shrink to 20 and pass.
        branch = sanitize(branch);
        branch = normalizeWhitespace(branch);

        if (branch.length() > MAX_NAME_LENGTH) {
            return null;
        }

        // matches() needs the whole name to fit, so an empty name (such as one that was only
        // spaces) or one containing '/' is rejected.
        Matcher matcher = BRANCH_NAME_PATTERN.matcher(branch);
        if (!matcher.matches()) {
            return null;
        }
        return branch;
    }

    @NotNull
    private static String normalizeWhitespace(@NotNull String branch) {
        if (hasWhitespace(branch)) {
            branch = collapseWhitespace(branch);
        }
        return branch;
    }

    /**
     * Each whitespace character becomes '_' unless it is at index 0 or the input character before
     * it is '_'. For example, "my_ fix" becomes "my_fix" and "new fix" becomes "new_fix".
     */
    private static String collapseWhitespace(String branch) {
        StringBuilder result = new StringBuilder();
        for (int i=0; i<branch.length(); i++) {
            char ch = branch.charAt(i);
            if (!Character.isWhitespace(ch)) {
                result.append(ch);
                continue;
            }
            int previousIndex = i - 1;
            if (previousIndex < 0) {
                continue;
            }
            char previous = branch.charAt(previousIndex);
            if (previous != '_') {
                result.append('_');
            }
        }
        return result.toString();
    }

    private static boolean hasWhitespace(String branch) {
        for (int i=0; i<branch.length(); i++) {
            char ch = branch.charAt(i);
            if (Character.isWhitespace(ch)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private static String sanitize(@NotNull String branch) {
        if (!hasControlChars(branch)) {
            return branch;
        }
        return removeControlChars(branch);
    }

    private static boolean hasControlChars(@NotNull String branch) {
        for (int i=0; i<branch.length(); i++) {
            char ch = branch.charAt(i);
            if (SVNEncodingUtil.isASCIIControlChar(ch)) {
                return true;
            }
        }
        return false;
    }

    private static String removeControlChars(String branch) {
        StringBuilder builder = new StringBuilder(branch.length());
        for (int i=0; i<branch.length(); i++) {
            char ch = branch.charAt(i);
            if (SVNEncodingUtil.isASCIIControlChar(ch)) {
                continue;
            }
            builder.append(ch);
        }
        return builder.toString();
    }

    @NotNull
    private final Ref2 branch;
    @NotNull
    private final Rating score;

    private Assignment(@NotNull Ref2 branch, @NotNull Rating score) {
        this.branch = branch;
        this.score = score;
    }

    @NotNull
    public Ref2 getBranch() {
        return branch;
    }

    @NotNull
    public Rating getScore() {
        return score;
    }

    @NotNull
    public Assignment withScoreFactor(float factor) {
        // The score is scaled through Rating.scale and paired with the same ref in a new instance;
        // scale below is another name for this method.
        return new Assignment(branch, score.scale(factor));
    }

    @NotNull
    public Assignment scale(float factor) {
        return withScoreFactor(factor);
    }

    /**
     * A null argument ranks below this one, and equal score values give 0 even when the refs
     * differ.
     */
    public int compareScore(Assignment branchCandidate) {
        if (null == branchCandidate) {
            return 1;
        }
        if (getScore().getValue() > branchCandidate.getScore().getValue()) {
            return 1;
        }
        if (getScore().getValue() < branchCandidate.getScore().getValue()) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Assignment that = (Assignment) obj;

        if (!branch.equals(that.branch)) return false;
        if (!score.equals(that.score)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = score.hashCode();
        result = 31 * result + branch.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BranchCandidate[");
        builder.append(branch);
        builder.append(' ');
        builder.append(score);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException for an argument that is not an Assignment.
        return compareScore((Assignment) o);
    }
}
