package org.tmatesoft.translator.repository;

/**
 * One project root of a Subversion repository: its path (empty for the repository top) and the
 * names of its trunk, branches, shelves and tags directories as found (null when absent).
 */
public class TranslationRoot {

    /**
     * Only the name is fixed. The directory names are filled in after construction, so each may
     * still be null when read.
     */
    private final String name;
    private String trunk;
    private String branches;
    private String shelves;
    private String tags;

    public TranslationRoot(String name) {
        this.name = name;
    }

    /**
     * Returns this so a root can be created and given its trunk in one expression. The trunk has
     * no other setter.
     */
    public TranslationRoot withTrunk(String trunk) {
        this.trunk = trunk;
        return this;
    }

    /**
     * The path of the root, relative to the repository top.
     */
    public String getName() {
        return name;
    }

    public String getTrunk() {
        return trunk;
    }

    public String getBranches() {
        return branches;
    }

    public void setBranches(String branches) {
        this.branches = branches;
    }

    public String getShelves() {
        return shelves;
    }

    public void setShelves(String shelves) {
        this.shelves = shelves;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        // An absent directory prints as the word null.
        return name + " (trunk: " + trunk + ", branches: " + branches + ", shelves: " + shelves + ", tags: " + tags + ")";
    }
}
