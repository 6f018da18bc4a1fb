package org.tmatesoft.translator.commitsync;

/**
 * Calculates average of the series of {@link Rating ratings}.
 */
public interface RatingAccumulator {
  /**
   * Adds one rating to the series being averaged.
   */
  void add(Rating rating);

  /**
   * Returns the average of all added ratings; RatingAverager gives NONE when nothing was added.
   */
  Rating average();
}
