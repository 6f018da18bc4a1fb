/*
 * Describes one translation root: its path plus the names of its trunk, branches, shelves and tags
 * directories, set through chained setters. Each getter returns the explicit name when one was
 * set, otherwise the standard word spelled in the case style detected from the first name set, in
 * the order trunk, branches, shelves, tags. For example a root with trunk set to Trunk reports
 * Branches, Shelves and Tags for the unset names.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TranslationRoot {
    @NotNull
    private final String path;

    @Nullable
    private String trunk;
    @Nullable
    private String branches;
    @Nullable
    private String shelves;
    @Nullable
    private String tags;
    /**
     * Detected on the first getCaseStyle call and cached; setters called later do not change it.
     */
    private CaseStyle caseStyle;

    public TranslationRoot(@NotNull String path) {
        this.path = path;
    }

    @NotNull
    public TranslationRoot setTrunk(@Nullable String trunk) {
        this.trunk = trunk;
        return this;
    }

    @NotNull
    public TranslationRoot setBranches(@Nullable String branches) {
        this.branches = branches;
        return this;
    }

    @NotNull
    public TranslationRoot setShelves(@Nullable String shelves) {
        this.shelves = shelves;
        return this;
    }

    @NotNull
    public TranslationRoot setTags(@Nullable String tags) {
        this.tags = tags;
        return this;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    @NotNull
    public String getTrunk() {
        return trunk != null
                ? trunk
                : applyCaseStyle("trunk", getCaseStyle());
    }

    @NotNull
    public String getBranches() {
        return branches != null
                ? branches
                : applyCaseStyle("branches", getCaseStyle());
    }

    public String getShelves() {
        return shelves != null
                ? shelves
                : applyCaseStyle("shelves", getCaseStyle());
    }

    @NotNull
    public String getTags() {
        return tags != null
                ? tags
                : applyCaseStyle("tags", getCaseStyle());
    }

    @NotNull
    public CaseStyle getCaseStyle() {
        if (caseStyle == null) {
            caseStyle = detectCaseStyle();
        }
        return caseStyle;
    }

    @NotNull
    private CaseStyle detectCaseStyle() {
        CaseStyle result = null;
        // Only the first non-null name is examined; a later name in a different style has no
        // effect.
        if (trunk != null) {
            result = matchCaseStyle(trunk, "trunk");
        }
        else if (branches != null) {
            result = matchCaseStyle(branches, "branches");
        }
        else if (shelves != null) {
            result = matchCaseStyle(shelves, "shelves");
        }
        else if (tags != null) {
            result = matchCaseStyle(tags, "tags");
        }
        // A name matching no style, such as tRUNK or a custom name, or no names at all, yields
        // LOWER_CASE.
        return (result != null
                ? result
                : CaseStyle.LOWER_CASE);
    }

    @Nullable
    private CaseStyle matchCaseStyle(@NotNull String name, @NotNull String baseName) {
        // Only exact spellings of the base word match, in declaration order of the styles.
        for (CaseStyle style : CaseStyle.values()) {
            if (applyCaseStyle(baseName, style).equals(name)) {
                return style;
            }
        }
        return null;
    }

    @NotNull
    private String applyCaseStyle(@NotNull String baseName, @NotNull CaseStyle style) {
        switch (style) {
            case LOWER_CASE:
                return baseName.toLowerCase();
            case UPPER_CASE:
                return baseName.toUpperCase();
            case FIRST_LETTER_UPPER_CASE:
                // Example: trunk becomes Trunk; an empty base name stays empty.
                return baseName.length() == 0 ? "" :
                        String.valueOf(baseName.charAt(0)).toUpperCase() + baseName.substring(1).toLowerCase();
            default:
                throw new IllegalArgumentException();
        }
    }
}
