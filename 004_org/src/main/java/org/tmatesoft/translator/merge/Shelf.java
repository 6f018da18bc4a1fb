/*
 * Represents a confidence level as an integer percent, with fixed constants from FULL down to
 * EMPTY. Equality and hash depend only on the percent, so a Shelf built by ShelfAccumulator equals
 * a constant with the same value.
 */
package org.tmatesoft.translator.merge;

public class Shelf {
    public static final Shelf FULL = new Shelf(100);
    public static final Shelf THREE_QUARTERS = new Shelf(75);
    public static final Shelf HALF = new Shelf(50);
    public static final Shelf TENTH = new Shelf(10);
    public static final Shelf EMPTY = new Shelf(0);
    private static final float FULL_WEIGHT = 0.125f;
    private static final float HALF_WEIGHT = 0.5f;
    private final int percent;

    Shelf(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return this.percent;
    }

    public float getWeight() {
        float ret;
        // Higher levels get smaller weights: 100 and above give 0.125, 50 to 99 (such as
        // THREE_QUARTERS) give 0.5, and anything below 50, including TENTH and EMPTY, gives 1.0.
        if (getPercent() >= FULL.getPercent()) {
            ret = FULL_WEIGHT;
        } else if (getPercent() >= HALF.getPercent()) {
            ret = HALF_WEIGHT;
        } else {
            ret = 1.0f;
        }
        return ret;
    }

    @Override // java.lang.Object
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Shelf shelf = (Shelf) o;
        if (this.percent != shelf.percent) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        return this.percent;
    }

    @Override // java.lang.Object
    public String toString() {
        return "<Shelf " + this.percent + "%>";
    }
}
