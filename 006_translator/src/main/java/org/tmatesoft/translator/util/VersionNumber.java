package org.tmatesoft.translator.util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dotted numeric version such as "3.3.9"; versions compare number by number, a missing number
 * counting as zero ("3.3" equals "3.3.0").
 */
public class VersionNumber implements Comparable<VersionNumber> {

    /**
     * Null when the text is not a dotted list of non-negative numbers.
     */
    @Nullable
    public static VersionNumber parse(@Nullable String text) {
        // Null and blank text give null. Surrounding whitespace is trimmed.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        List<Integer> numbers = new ArrayList<Integer>();
        // A limit of -1 keeps trailing empty parts, so "3.3." and "3..3" are rejected rather than
        // cut short.
        for (String part : text.trim().split("\\.", -1)) {
            if (part.length() == 0) {
                return null;
            }
            try {
                // A value above Integer.MAX_VALUE throws NumberFormatException and the whole text
                // yields null.
                int number = Integer.parseInt(part);
                if (number < 0) {
                    return null;
                }
                numbers.add(number);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return new VersionNumber(numbers);
    }

    private final List<Integer> numbers;

    private VersionNumber(@NotNull List<Integer> numbers) {
        this.numbers = numbers;
    }

    @Override
    public int compareTo(@NotNull VersionNumber other) {
        // Example: "3.3" against "3.3.1" compares 0 with 1 at the third place and returns -1.
        int length = Math.max(numbers.size(), other.numbers.size());
        for (int i = 0; i < length; i++) {
            int one = i < numbers.size() ? numbers.get(i) : 0;
            int two = i < other.numbers.size() ? other.numbers.get(i) : 0;
            if (one != two) {
                return one < two ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VersionNumber && compareTo((VersionNumber) o) == 0;
    }

    @Override
    public int hashCode() {
        int length = numbers.size();
        // Trailing zeros are dropped so that "3.3" and "3.3.0", which are equal, hash alike.
        while (length > 0 && numbers.get(length - 1) == 0) {
            length--;
        }
        return numbers.subList(0, length).hashCode();
    }

    @Override
    public String toString() {
        // Prints the numbers as stored. "3.3.0" keeps its trailing zero, and "03" prints as "3".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < numbers.size(); i++) {
            if (i > 0) {
                text.append('.');
            }
            text.append(numbers.get(i));
        }
        return text.toString();
    }
}
