/*
 * Folds a sequence of ratings into one: accumulate calls, then result.
 */
package org.tmatesoft.translator.push2;

public interface RatingAccumulator {
    void accumulate(Rating r);

    Rating result();
}
