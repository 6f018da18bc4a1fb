/*
 * Averages ShelfLevel percents with integer division, so percents 100 and 75 give 87; with nothing
 * added it returns LEVEL_NONE.
 */
package org.tmatesoft.translator.commitmessage;

public class AverageAccumulator {
  private int total = 0;
  private int count = 0;

  public AverageAccumulator() {
  }

  public void add(ShelfLevel shelfLevel) {
    total = total + shelfLevel.getPercent();
    count = count + 1;
  }

  public ShelfLevel average() {
    ShelfLevel shelfLevel;
    if (count == 0) {
      shelfLevel = ShelfLevel.LEVEL_NONE;
    } else {
      shelfLevel = new ShelfLevel(total / count);
    }
    return shelfLevel;
  }
}
