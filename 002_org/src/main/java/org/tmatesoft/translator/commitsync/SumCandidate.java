/*
 * Adds up the sizes of all ratings passed to add.
 */
package org.tmatesoft.translator.commitsync;

/**
 * {@code <p>Calculation of the total path count.</p>}
 */
public class SumCandidate implements RatingAccumulator {

  private int total = 0;

  @Override
  public void add(Rating rating) {
    total = total + rating.getSize();
  }

  @Override
  public Rating average() {
    // A zero total, including when nothing was added, gives Rating.NONE.
    if (total == 0) {
      return Rating.NONE;
    }
    return new Rating(total);
  }
}
