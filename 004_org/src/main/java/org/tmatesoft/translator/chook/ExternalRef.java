/*
 * A reference name paired with an index; NONE gives a null name and -1.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.Nullable;

public interface ExternalRef {

    ExternalRef NONE = new NoRef();

    @Nullable
    String getRefName();

    int getRefIndex();
}
