/*
 * Adds up the values of all accumulated ratings and returns the shared RATING_0 when the total is
 * zero.
 */
package org.tmatesoft.translator.push2;

public class SumRating implements RatingAccumulator {
    private int sum = 0;

    @Override
    public void accumulate(Rating r) {
        sum += r.getValue();
    }

    @Override
    public Rating result() {
        if (sum == 0) {
            return Rating.RATING_0;
        }
        return new Rating(sum);
    }
}
