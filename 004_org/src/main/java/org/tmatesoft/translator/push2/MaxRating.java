/*
 * Keeps the highest-valued rating seen, starting from RATING_0; on equal values the first one seen
 * is kept.
 */
package org.tmatesoft.translator.push2;

public class MaxRating implements RatingAccumulator {
    private Rating best = Rating.RATING_0;

    @Override
    public void accumulate(Rating r) {
        if (r.getValue() > best.getValue()) {
            best = r;
        }
    }

    @Override
    public Rating result() {
        return best;
    }
}
