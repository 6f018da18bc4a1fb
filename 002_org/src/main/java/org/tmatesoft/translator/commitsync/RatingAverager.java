package org.tmatesoft.translator.commitsync;

/**
 * Calculates <u>not weighted</u> average of the {@link Rating rating} values.
 */
public class RatingAverager implements RatingAccumulator {

  private int total = 0;
  private int count = 0;

  @Override
  public void add(Rating rating) {
    // Sums sizes in an int, so very large totals can overflow.
    total += rating.getSize();
    count++;
  }

  @Override
  public Rating average() {
    if (count == 0) {
      return Rating.NONE;
    }
    // Integer division truncates, for example 1024 and 1535 average to 1279.
    return new Rating(total / count);
  }
}
