/*
 * Compares two candidates' depth states at one shared commit for one ref. getStrength grades the
 * pair by the first depth condition that matches. getScore multiplies a normalized cost ratio by
 * the source state's factor for the ref.
 */
package org.tmatesoft.translator.merge;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.Ref2;

class Evidence {
  private final Ref2 revision;
  private final RefDepthCalculator sourceState;
  private final RefDepthCalculator targetState;
  final BlameMerger owner;

  Evidence(
      BlameMerger owner,
      Ref2 revision,
      RefDepthCalculator sourceState,
      RefDepthCalculator targetState) {
    this.owner = owner;
    this.revision = revision;
    this.sourceState = sourceState;
    this.targetState = targetState;
  }

  @NotNull
  public Shelf getStrength() {
    // Every grade other than EMPTY needs a target that is not moderate; the first source condition
    // that holds wins.
    if (sourceState.isShallow() && !targetState.isModerate()) {
      return Shelf.FULL;
    }
    if (sourceState.isModerate() && !targetState.isModerate()) {
      return Shelf.THREE_QUARTERS;
    }
    if (sourceState.isCompact() && !targetState.isModerate()) {
      return Shelf.TENTH;
    }
    return Shelf.EMPTY;
  }

  public float getScore() {
    double ratio =
        (double) sourceState.computeCost(this.revision)
            / (double) targetState.computeCost(this.revision);
    double adjusted = normalize(ratio);
    return (float) (adjusted * sourceState.getFactor(this.revision));
  }

  /** Maps a cost ratio onto a weight between 0.5 and about 1.0015; a ratio of one gives 1. */
  private double normalize(double value) {
    double epsilon = 1.0E-5D;
    if (Math.abs(value - 1.0D) <= 1.0E-5D) {
      return 1.0D;
    }
    if (value < 1.0D) {
      // Below one the weight falls toward 0.5: a ratio of 0.5 gives about 0.75, and a ratio near
      // zero gives 0.5.
      return interpolate(value, 0.5D, 1.0D, 9.765625E-4D, 1.0D, true);
    }
    // Above one the weight starts near 1.0015 and falls back to 1 at 1024; a ratio of 2 gives
    // about 1.0015.
    return interpolate(value, 1.0D, 1.0015000104904175D, 1.0D, 1024.0D, false);
  }

  private double interpolate(
      double value,
      double rangeStart,
      double rangeEnd,
      double minValue,
      double maxValue,
      boolean ascending) {
    double x1 = Math.min(rangeStart, rangeEnd);
    double x2 = Math.max(x1, rangeEnd);
    double y1 = Math.min(minValue, maxValue);
    double y2 = Math.max(y1, maxValue);
    // The value's distance from the upper bound y2, as a share of the y span, capped at 1.
    double boundedValue = Math.min(Math.abs(value - y2) / Math.abs(y2 - y1), 1.0D);
    double result;
    if (ascending) {
      result = x2 - (x2 - x1) * boundedValue;
    } else {
      result = x1 + (Math.abs(x2 - x1) * boundedValue);
    }
    return result;
  }
}
