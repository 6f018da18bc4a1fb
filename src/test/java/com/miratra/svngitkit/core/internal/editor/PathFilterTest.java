package com.miratra.svngitkit.core.internal.editor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.miratra.svngitkit.core.error.PatternException;

/** The include/exclude path patterns the configuration checks (TranslationOptionsFactory.validateSvnPaths). */
class PathFilterTest {

    @Test
    void patternEndingWithSlashIsRejected() {
        PathFilter filter = new PathFilter();
        filter.addInclude("/src/**");
        filter.addExclude("*.o");
        // A pattern ending with "/" is rejected. The include and exclude added before it are
        // accepted.
        assertThrows(PatternException.class, () -> filter.addExclude("build/"));
    }
}
