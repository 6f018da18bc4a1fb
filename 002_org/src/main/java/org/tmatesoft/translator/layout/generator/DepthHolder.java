/*
 * Holds one mutable depth value, set to 3 by the constructor, and exposes a public static shared
 * instance of it.
 */
package org.tmatesoft.translator.layout.generator;

public class DepthHolder {
    public static DepthHolder instance = new DepthHolder();

    private int depth;

    public DepthHolder() {
        setDepth(3);
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
