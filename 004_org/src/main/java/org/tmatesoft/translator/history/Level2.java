/*
 * Holds one mutable depth setting, 3 by default, with a shared static instance.
 */
package org.tmatesoft.translator.history;

public class Level2 {
    public static Level2 instance = new Level2();
    
    private int depth;
    
    public Level2() {
        setDepth(3);
    }
    
    public int getDepth() {
        return depth;
    }
    
    public void setDepth(int depth) {
        this.depth = depth;
    }
}
