package com.miratra.svngitkit.core.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.miratra.svngitkit.core.internal.editor.EditorBase;

/** Replaying a changed path through an editor. */
class FileChangeTest {

    @Test
    void addedFileWithDroppedCopyIsAddedWithoutCopySource() {
        final List<String> calls = new ArrayList<String>();
        FileChange change = new FileChange("trunk/a.txt", 5, "branches/b/a.txt", 3, 'A', true);
        change.setCopyDropped(true);
        change.replay(new EditorBase() {
            @Override
            public void addFile(String path, String copyFromPath, long copyFromRevision) {
                calls.add(path + " " + copyFromPath + " " + copyFromRevision);
            }
        }, 4);
        assertEquals(List.of("trunk/a.txt null -1"), calls);
    }
}
