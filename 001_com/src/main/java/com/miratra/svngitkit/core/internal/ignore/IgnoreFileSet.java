/*
 * Keeps the ignore-file sections now in scope in nesting order, adding on visit and removing on
 * leave. Other operations are passed to the inherited walker methods.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class IgnoreFileSet extends TreeWalker {

    private final List<IgnoreFile> rules = new ArrayList<IgnoreFile>();

    @Override
    public List<? extends Section> getSections() {
        return this.rules;
    }

    @Override
    public void visit(Section entry) {
        // Log.check receives whether PathUtils.isAncestorPath holds for the new path and the last
        // path; an empty list skips that test.
        Log.check(rules.size() == 0 || PathUtils.isAncestorPath(entry.getPath(), rules.get(rules.size() - 1).getPath(), true));
        IgnoreFile rule = this.castRule(entry);
        rules.add(rule);
    }

    @Override
    public void leave(Section entry) {
        IgnoreFile rule = this.castRule(entry);
        // Leaving removes the section, so it is no longer in scope.
        rules.remove(rule);
    }

    private IgnoreFile castRule(Section entry) {
        // Any Section of another type is rejected with IllegalArgumentException, so the list only
        // ever holds IgnoreFile objects.
        if (!(entry instanceof IgnoreFile)) {
            throw new IllegalArgumentException("Bad argument type");
        }
        return (IgnoreFile) entry;
    }

    // The walker's steps under the names IgnoreProperty uses.

    public void addIgnoreFile(IgnoreFile file) {
        visit(file);
    }

    public void removeSection(String path) {
        removeIfLast(path);
    }

    /**
     * Nullable because it passes on findSection's result unchanged.
     */
    @Nullable
    public Section getSection(String path) {
        return findSection(path);
    }

    /**
     * This method and the three after it all call the same walk(Matcher); they differ only in
     * name.
     */
    public void collectNames(Matcher collector) {
        walk(collector);
    }

    public void collectEntries(Matcher collector) {
        walk(collector);
    }

    public void applyPattern(Matcher finder) {
        walk(finder);
    }

    public void applyFilter(Matcher filter) {
        walk(filter);
    }

}
