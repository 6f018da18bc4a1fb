/*
 * Averages accumulated rating values with integer division, giving RATING_0 before any rating is
 * accumulated.
 */
package org.tmatesoft.translator.push2;

public class AverageRating implements RatingAccumulator {
    private int total = 0;
    private int count = 0;

    @Override
    public void accumulate(Rating r) {
        total += r.getValue();
        count++;
    }

    @Override
    public Rating result() {
        if (count == 0) {
            return Rating.RATING_0;
        }
        // Truncates, e.g. ratings 5 and 6 give 11 / 2 = 5.
        return new Rating(total / count);
    }
}
