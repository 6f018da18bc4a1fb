/*
 * Holds an immutable integer score and the fixed score constants that rules hand out for branch
 * candidates. Instances never change: reduce, grow and scale each return either the same instance
 * or a new one, so the shared constants can be passed around freely. Equality and hash code depend
 * only on size and exact class, so constants with equal sizes, such as the two 3072 ones, compare
 * equal.
 */
package org.tmatesoft.translator.commitsync;

/**
 * Rating of a branch candidate. A greater size means a better match,
 * {@link Rating#NONE zero size} means no match.
 */
public class Rating {

  public static final Rating CAP_8192 = new Rating(8192);

  public static final Rating CAP_7168 = new Rating(7168);

  public static final Rating CAP_6144 = new Rating(6144);

  public static final Rating CAP_3072 = new Rating(3072);

  public static final Rating CAP_1024 = new Rating(1024);

  public static final Rating CAP_3072_B = new Rating(3072);

  public static final Rating CAP_1024_B = new Rating(1024);

  public static final Rating CAP_1024_C = new Rating(1024);

  public static final Rating CAP_768 = new Rating(768);

  public static final Rating CAP_512 = new Rating(512);

  public static final Rating CAP_256 = new Rating(256);

  public static final Rating CAP_128 = new Rating(128);

  public static final Rating CAP_54 = new Rating(54);

  public static final Rating CAP_32 = new Rating(32);

  public static final Rating CAP_28 = new Rating(28);

  public static final Rating CAP_12 = new Rating(12);

  public static final Rating CAP_8 = new Rating(8);

  public static final Rating NONE = new Rating(0);

  private final int size;

  /**
   * Package-private, so only classes in this package can create ratings of arbitrary size.
   */
  Rating(int size) {
    this.size = size;
  }

  public int getSize() {
    return size;
  }

  /**
   * Subtracts delta and clamps at zero to the shared NONE, while a zero rating or zero delta
   * returns this unchanged; e.g. 3072 reduced by 128 gives 2944, and 100 reduced by 128 gives
   * NONE.
   */
  public Rating reduce(int delta) {
    if (getSize() == 0) {
      return this;
    }
    if (delta == 0) {
      return this;
    }
    int size = Math.max(getSize() - delta, 0);
    if (size == 0) {
      return NONE;
    }
    return new Rating(size);
  }

  public Rating grow(int delta) {
    if (delta == 0) {
      return this;
    }
    // Returns this unchanged when the sum would pass Integer.MAX_VALUE, instead of wrapping to a
    // negative size.
    if (Integer.MAX_VALUE - getSize() < delta) {
      return this;
    }
    return new Rating(getSize() + delta);
  }

  public Rating scale(float targetFactor) {
    if (getSize() == 0) {
      return this;
    }
    if (targetFactor == 1.0) {
      return this;
    }
    // Truncates the product and subtracts one, so 3072 at factor 0.5 gives 1535; a factor of
    // exactly 1.0 skips this and keeps 3072, and results at or below zero collapse to NONE.
    int size = ((int) (getSize() * targetFactor)) - 1;
    if (size <= 0) {
      return NONE;
    }
    return new Rating(size);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Rating series = (Rating) o;
    if (size != series.size) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return size;
  }

  @Override
  public String toString() {
    return "rating<" + size + '>';
  }
}
