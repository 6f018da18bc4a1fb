/*
 * Holds an immutable integer score with predefined constants for the usual levels. subtract, add
 * and scale return this instance, the shared RATING_0, or a new Rating. Equality and hash code go
 * by value alone, so constants built from the same number are equal.
 */
package org.tmatesoft.translator.push2;

public class Rating {
    public static final Rating RATING_8192 = new Rating(8 * 1024);
    public static final Rating RATING_7168 = new Rating(7 * 1024);
    public static final Rating RATING_6144 = new Rating(6 * 1024);
    public static final Rating RATING_3072 = new Rating(3 * 1024);
    public static final Rating RATING_1024 = new Rating(1024);
    public static final Rating RATING_3072_B = new Rating(3 * 1024);
    public static final Rating RATING_1024_B = new Rating(1024);
    public static final Rating RATING_1024_C = new Rating(1024);
    public static final Rating RATING_768 = new Rating(768);
    public static final Rating RATING_512 = new Rating(512);
    public static final Rating RATING_256 = new Rating(256);
    public static final Rating RATING_128 = new Rating(128);
    public static final Rating RATING_54 = new Rating(54);
    public static final Rating RATING_32 = new Rating(32);
    public static final Rating RATING_28 = new Rating(28);
    public static final Rating RATING_12 = new Rating(12);
    public static final Rating RATING_8 = new Rating(8);
    public static final Rating RATING_0 = new Rating(0);
    /**
     * Names BranchFinder uses: the "tmp" shelf fallback and a pushed parent's ref.
     */
    public static final Rating TMP_SHELF = RATING_0;
    public static final Rating PUSHED_PARENT = RATING_28;

    private final int value;

    /**
     * Package-private, so code outside this package gets ratings only from the constants or by
     * arithmetic on them.
     */
    Rating(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public Rating subtract(int value) {
        if (this.getValue() == 0) {
            return this;
        }
        if (value == 0) {
            return this;
        }
        // The result is clamped at zero, and zero maps to the shared constant: 28 minus 40 gives
        // RATING_0, and 512 minus 12 gives a new rating of 500.
        final int newValue = Math.max(this.getValue() - value, 0);
        if (newValue == 0) {
            return RATING_0;
        }
        return new Rating(newValue);
    }

    public Rating add(int anotherValue) {
        if (anotherValue == 0) {
            return this;
        }

        // Written as a subtraction so the check itself cannot overflow; when the sum would pass
        // Integer.MAX_VALUE, the rating comes back unchanged instead of wrapping.
        if (Integer.MAX_VALUE - this.getValue() < anotherValue) {
            return this;
        }
        return new Rating(this.getValue() + anotherValue);
    }

    public Rating scale(float factor) {
        if (this.getValue() == 0) {
            return this;
        }
        if (factor == 1.0) {
            return this;
        }
        // The product is truncated, then lowered by one: 1024 scaled by 0.5 gives 511, and 8
        // scaled by 0.1 gives 0 - 1, which maps to RATING_0.
        final int newValue = (int) (factor * this.getValue()) - 1;
        if (newValue <= 0) {
            return RATING_0;
        }
        return new Rating(newValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Rating rating = (Rating) o;

        if (value != rating.value) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "rating<" + value + ">";
    }
}
