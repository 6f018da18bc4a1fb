/*
 * Keeps the attribute-file sections now in scope as a list, adding on visit and dropping on leave,
 * and forwards the remaining operations to the inherited walker methods.
 */
package com.miratra.svngitkit.core.internal.ignore;

import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.util.ArrayList;
import java.util.List;

public class AttributeFileSet extends TreeWalker {

    private final List<AttributeFile> files = new ArrayList<AttributeFile>();

    @Override
    public List<? extends Section> getSections() {
        // Returns the live list, so callers see later visits and leaves.
        return this.files;
    }

    @Override
    public void visit(Section entry) {
        // Log.check is given whether PathUtils.isAncestorPath holds for the new section's path and
        // the last one's path; the first section skips that test.
        Log.check(files.size() == 0 || PathUtils.isAncestorPath(entry.getPath(), files.get(files.size() - 1).getPath(), true));
        AttributeFile due = castFile(entry);
        files.add(due);
    }

    @Override
    public void leave(Section entry) {
        AttributeFile due = castFile(entry);
        // Leaving removes the section, so it is no longer in scope.
        files.remove(due);
    }

    private AttributeFile castFile(Section entry) {
        if (!(entry instanceof AttributeFile)) {
            throw new IllegalArgumentException("Bad argument type");
        }
        return (AttributeFile) entry;
    }

    // The walker's steps under the names PropertiesManager uses.

    public void addFile(AttributeFile file) {
        visit(file);
    }

    public void removeSection(String path) {
        removeIfLast(path);
    }

    public void addUpdater(Matcher updater) {
        walk(updater);
    }
}
