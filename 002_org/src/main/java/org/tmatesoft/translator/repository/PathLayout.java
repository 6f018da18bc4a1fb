/*
 * Holds a named layout of trunk, branches, shelves and tags directory names. Any name left unset
 * falls back to the plain word in the layout's case style. The style is detected on the first
 * getCaseStyle call from the first explicit name, checked in the order trunk, branches, shelves,
 * tags, and is then cached.
 */
package org.tmatesoft.translator.repository;

public class PathLayout {

    private final String name;
    private String trunk;
    private String branches;
    private String shelves;
    private String tags;

    private CaseStyle caseStyle;

    public PathLayout(String name) {
        this.name = name;
    }

    public PathLayout setTrunk(String trunk) {
        this.trunk = trunk;
        return this;
    }

    public PathLayout setBranches(String branches) {
        this.branches = branches;
        return this;
    }

    public PathLayout setShelves(String shelves) {
        this.shelves = shelves;
        return this;
    }

    public PathLayout setTags(String tags) {
        this.tags = tags;
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: after setTrunk('Trunk'), getBranches() yields 'Branches', because 'Trunk' matches
     * the FIRST_LETTER_UPPER_CASE form of 'trunk'.
     */
    public String getTrunk() {
        return trunk != null ? trunk : convertCase("trunk", getCaseStyle());
    }

    public String getBranches() {
        return branches != null ? branches : convertCase("branches", getCaseStyle());
    }

    public String getShelves() {
        return shelves != null ? shelves : convertCase("shelves", getCaseStyle());
    }

    public String getTags() {
        return tags != null ? tags : convertCase("tags", getCaseStyle());
    }

    /**
     * The style is cached after the first call, so setters called afterwards do not change it.
     */
    public CaseStyle getCaseStyle() {
        if (caseStyle == null) {
            caseStyle = detectCaseStyle();
        }
        return caseStyle;
    }

    /**
     * Only the first non-null name is examined. With trunk 'src' and branches 'BRANCHES', trunk
     * matches no form, so the result is LOWER_CASE and branches is never looked at.
     */
    private CaseStyle detectCaseStyle() {
        if (trunk != null) {
            final CaseStyle style = findCaseStyle(trunk, "trunk");
            if (style != null) {
                return style;
            }
        } else if (branches != null) {
            final CaseStyle style = findCaseStyle(branches, "branches");
            if (style != null) {
                return style;
            }
        } else if (shelves != null) {
            final CaseStyle style = findCaseStyle(shelves, "shelves");
            if (style != null) {
                return style;
            }
        } else if (tags != null) {
            final CaseStyle style = findCaseStyle(tags, "tags");
            if (style != null) {
                return style;
            }
        }

        return CaseStyle.LOWER_CASE;
    }

    private CaseStyle findCaseStyle(String value, String expected) {
        for (CaseStyle style : CaseStyle.values()) {
            if (convertCase(expected, style).equals(value)) {
                return style;
                
            }
        }
        return null;
    }

    /**
     * Any style outside these three cases raises IllegalArgumentException. An empty value stays
     * empty.
     */
    private String convertCase(String value, CaseStyle style) {
        switch (style) {
            case LOWER_CASE:
                return value.toLowerCase();
            case UPPER_CASE:
                return value.toUpperCase();
            case FIRST_LETTER_UPPER_CASE:
                return value.length() == 0
                        ? ""
                        : String.valueOf(value.charAt(0)).toUpperCase() + value.substring(1).toLowerCase();
        }
        throw new IllegalArgumentException();
    }
}
