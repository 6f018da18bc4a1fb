/*
 * Collects the text, eol, svneol, diff and merge attributes from AttrSetting entries fed through
 * Handler. Each key keeps only the first value it receives, so entries must arrive in priority
 * order. isFinished never signals completion, and keys outside these five are dropped.
 */
package com.miratra.svngitkit.core.internal.ignore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextAttributes implements Handler {

    private AttrValue text;
    private AttrValue eol;
    private AttrValue svneol;
    private AttrValue diff;
    private AttrValue merge;

    /**
     * These flags mark a key as taken even when its first value is null, which a null field alone
     * could not record.
     */
    private boolean textSet = false;
    private boolean eolSet = false;
    private boolean svneolSet = false;
    private boolean diffSet = false;
    private boolean mergeSet = false;

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public void accept(AttrSetting entry) {
        // For example, text=A followed by text=B leaves text as A, because the flag skips the
        // second entry.
        if (!this.textSet && "text".equals(entry.getKey())) {
            this.text = entry.getValue();
            this.textSet = true;
        } else if (!this.eolSet && "eol".equals(entry.getKey())) {
            this.eol = entry.getValue();
            this.eolSet = true;
        } else if (!this.svneolSet && "svneol".equals(entry.getKey())) {
            this.svneol = entry.getValue();
            this.svneolSet = true;
        } else if (!this.diffSet && "diff".equals(entry.getKey())) {
            this.diff = entry.getValue();
            this.diffSet = true;
        } else if (!this.mergeSet && "merge".equals(entry.getKey())) {
            this.merge = entry.getValue();
            this.mergeSet = true;
        }
    }

    @Nullable
    public AttrValue getEol() {
        return eol;
    }

    @Nullable
    public AttrValue getText() {
        return text;
    }

    @Nullable
    public AttrValue getSvnEol() {
        return svneol;
    }

    public AttrValue getDiff() {
        return diff;
    }

    public AttrValue getMerge() {
        return merge;
    }

    /**
     * Returns AttrValue.UNSET when no eol entry was seen or it carried null. diff and merge have
     * no such defaulting getter.
     */
    @NotNull
    public AttrValue getEolOrDefault() {
        return eol == null ? AttrValue.UNSET : eol;
    }

    @NotNull
    public AttrValue getTextOrDefault() {
        return text == null ? AttrValue.UNSET : text;
    }

    @NotNull
    public AttrValue getSvnEolOrDefault() {
        return svneol == null ? AttrValue.UNSET : svneol;
    }
}
