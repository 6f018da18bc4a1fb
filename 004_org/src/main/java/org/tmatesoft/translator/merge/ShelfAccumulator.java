/*
 * Averages the percents of added Shelf values with integer division, so 100, 75 and 0 give 58;
 * with no additions the average is EMPTY.
 */
package org.tmatesoft.translator.merge;

public class ShelfAccumulator {
    private int sum = 0;
    private int count = 0;

    public void add(Shelf shelf) {
        this.sum += shelf.getPercent();
        this.count++;
    }

    public Shelf average() {
        return this.count == 0 ? Shelf.EMPTY : new Shelf(this.sum / this.count);
    }
}
