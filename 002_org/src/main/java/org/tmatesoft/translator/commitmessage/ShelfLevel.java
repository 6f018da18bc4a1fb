/*
 * Immutable percentage level with five shared constants from 0 to 100. getFactor maps a level to a
 * multiplier in three bands, and equality and hashing rest on the percent alone.
 */
package org.tmatesoft.translator.commitmessage;

/**
 * {@code <p>Level of collected <em>shelf candidates</em>.</p>}
 */
public class ShelfLevel {
  public static final ShelfLevel LEVEL_FULL = new ShelfLevel(100);
  public static final ShelfLevel LEVEL_HIGH = new ShelfLevel(75);
  public static final ShelfLevel LEVEL_MEDIUM = new ShelfLevel(50);
  public static final ShelfLevel LEVEL_LOW = new ShelfLevel(10);
  public static final ShelfLevel LEVEL_NONE = new ShelfLevel(0);

  private static final float FULL_FACTOR = 1 / 8f;
  private static final float MEDIUM_FACTOR = 1 / 2f;
  private final int percent;

  /**
   * Any int is stored without range checks; outside the package only the constants are reachable.
   */
  ShelfLevel(int percent) {
    this.percent = percent;
  }

  public int getPercent() {
    return percent;
  }

  /**
   * Bands by percent: 100 or more gives 1/8, 50 to 99 gives 1/2, anything lower gives 1. For
   * example, LEVEL_HIGH (75) yields 0.5, and a percent above 100 still yields 1/8.
   */
  public float getFactor() {
    float factor;
    if (getPercent() >= LEVEL_FULL.getPercent()) {
      factor = FULL_FACTOR;
    } else if (getPercent() >= LEVEL_MEDIUM.getPercent()) {
      factor = MEDIUM_FACTOR;
    } else {
      factor = 1;
    }
    return factor;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    ShelfLevel shelfLevel = (ShelfLevel) other;

    // Two instances with the same percent are equal, so a new ShelfLevel(50) equals LEVEL_MEDIUM.
    return percent == shelfLevel.percent;
  }

  @Override
  public int hashCode() {
    return percent;
  }

  @Override
  public String toString() {
    return "<Shelf " + percent + "%>";
  }
}
