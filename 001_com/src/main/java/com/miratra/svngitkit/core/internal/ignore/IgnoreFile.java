/*
 * A Section of ignore-file lines; it adds no behaviour beyond the two Section constructors.
 */
package com.miratra.svngitkit.core.internal.ignore;

import org.jetbrains.annotations.NotNull;

public class IgnoreFile extends Section {

    public IgnoreFile() {
        super();
    }

    public IgnoreFile(@NotNull String path) {
        super(path);
    }

}
