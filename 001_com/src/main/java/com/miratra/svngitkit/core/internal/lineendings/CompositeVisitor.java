package com.miratra.svngitkit.core.internal.lineendings;

/**
 * Hands each visit to all its visitors, in the order given.
 */
class CompositeVisitor implements BlobVisitor {
    private final BlobVisitor[] visitors;

    /**
     * The varargs array is kept as passed; with no visitors, visit does nothing.
     */
    CompositeVisitor(BlobVisitor... visitors) {
        this.visitors = visitors;
    }

    @Override
    public void visit(String path, byte[] data) {
        for (BlobVisitor visitor : visitors) {
            visitor.visit(path, data);
        }
    }
}
