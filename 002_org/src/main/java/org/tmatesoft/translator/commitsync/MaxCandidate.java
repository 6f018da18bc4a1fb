package org.tmatesoft.translator.commitsync;

/**
 * {@code <p>Calculation of the best candidate by path count.</p>}
 */
public class MaxCandidate implements RatingAccumulator {

  /**
   * Keeps only the largest size. Ties keep the earlier rating, and with no input the result is
   * NONE.
   */
  private Rating best = Rating.NONE;

  @Override
  public void add(Rating rating) {
    if (rating.getSize() > best.getSize()) {
      best = rating;
    }
  }

  @Override
  public Rating average() {
    return best;
  }
}
