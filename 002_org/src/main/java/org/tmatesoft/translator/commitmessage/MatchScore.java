/*
 * Scores one branch shared by two RouteCandidates reached from different walks. classify maps the
 * source's route kind to a level, provided the target is not moderate. weight divides the source's
 * weight for the branch by the target's weight, maps that ratio into a narrow band around one, and
 * multiplies the result by the source's factor.
 */
package org.tmatesoft.translator.commitmessage;

import org.tmatesoft.translator.graph.RefKey;

class MatchScore {
  private final RefKey link;
  private final RouteCandidate source;
  private final RouteCandidate target;
  final LinkResolver owner;

  MatchScore(LinkResolver owner, RefKey link, RouteCandidate source, RouteCandidate target) {
    this.owner = owner;
    this.link = link;
    this.source = source;
    this.target = target;
  }

  public ShelfLevel classify() {
    // Branches are tested in order and the first matching source kind wins; a moderate target
    // always yields LEVEL_NONE.
    if (source.isSimple() && !target.isModerate()) {
      return ShelfLevel.LEVEL_FULL;
    } else if (source.isModerate() && !target.isModerate()) {
      return ShelfLevel.LEVEL_HIGH;
    } else if (source.isComplex() && !target.isModerate()) {
      return ShelfLevel.LEVEL_LOW;
    } else {
      return ShelfLevel.LEVEL_NONE;
    }
  }

  public float weight() {
    double denominator = (double) target.computeWeight(link);
    double numerator = (double) source.computeWeight(link);
    double ratio = numerator / denominator;
    double base = normalize(ratio);
    double factor = (double) source.computeFactor(link);
    return (float) (base * factor);
  }

  private double normalize(double input) {
    double EPSILON = 1.0E-5D;
    // Ratios within 0.00001 of one are treated as exactly one.
    if (Math.abs(input - 1.0D) <= EPSILON) {
      return 1.0D;
    }
    if (input < 1.0D) {
      return interpolate(input, 0.5D, 1.0D, 0.0009765625D, 1.0D, true);
    }
    return interpolate(input, 1.0D, 1.00150001049041748D, 1.0D, 1024.0D, false);
  }

  private double interpolate(double num, double from, double to, double scale, double max, boolean descendingInterval) {
    double minScale = Math.min(from, to);
    double maxScale = Math.max(minScale, to);
    double minMax = Math.min(scale, max);
    double maxMax = Math.max(minMax, max);
    double span = Math.abs(maxScale - minScale);
    // The factor is the distance from the upper end of the second range, divided by that range's
    // width and capped at one. For a ratio of 0.5 the factor is 0.5 divided by 0.99902, about
    // 0.5005, and the result is about 0.7498. For a ratio of 2 the factor is 1022/1023, and the
    // result is about 1.0015.
    double factor = Math.min(Math.abs(num - maxMax) / Math.abs(maxMax - minMax), 1.0D);
    if (descendingInterval) {
      return maxScale - span * factor;
    }
    return minScale + Math.abs(maxScale - minScale) * factor;
  }
}
