/*
 * Package-private ref behind ExternalRef.NONE, standing for the absence of a ref.
 */
package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.Nullable;

/* package */
final class NoRef implements ExternalRef {

    @Nullable
    @Override
    public String getRefName() {

        return null;
    }

    @Override
    public int getRefIndex() {

        // -1 is the index that goes with the null name.
        return -1;
    }
}
