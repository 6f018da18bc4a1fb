/*
 * Fills {key} placeholders in a template from a map of String values. Braces that contain
 * placeholders form optional groups, which are dropped when any placeholder directly inside them
 * is missing. For example, "a{x{k}y}b" gives "ax1yb" when k maps to 1, and "ab" when k is absent.
 */
package com.miratra.svngitkit.core.internal;

import java.util.HashMap;
import java.util.Map;

public class TemplateExpander {

    public static String expand(final String aTemplate, Map aParameters) {
        if (aParameters == null) {
            aParameters = new HashMap();
        }
        // Each nesting depth has an open-brace position, a missing flag, a condition flag and its
        // own output buffer. Depth cannot exceed the template length, which is why the arrays take
        // that size.
        final int[] tags = new int[aTemplate.length()];
        final boolean[] missing = new boolean[tags.length];
        final boolean[] condition = new boolean[tags.length];
        int maxDepth = 0;
        final StringBuilder[] result = new StringBuilder[tags.length + 1];
        result[0] = new StringBuilder();
        for (int i = 0; i < aTemplate.length(); i++) {
            final char c = aTemplate.charAt(i);
            switch (c) {
                case '{':
                    tags[maxDepth] = i;
                    missing[maxDepth] = false;
                    condition[maxDepth] = false;
                    result[maxDepth + 1] = new StringBuilder();
                    if (maxDepth - 1 >= 0) {
                        // An inner brace turns the enclosing level into a group instead of a
                        // placeholder.
                        condition[maxDepth - 1] = true;
                    }
                    maxDepth++;
                    break;
                case '}':
                    if (maxDepth != 0) {
                        maxDepth--;
                        final boolean wasInCondition = condition[maxDepth];
                        final boolean wasMissed = missing[maxDepth];
                        if (wasInCondition) {
                            if (!wasMissed) {
                                result[maxDepth].append(result[maxDepth + 1]);
                            }
                        } else {
                            // The key is the raw template text between the braces; a value that is
                            // not a String fails the cast.
                            final String key = aTemplate.substring(tags[maxDepth] + 1, i);
                            final String value = (String) aParameters.get(key);
                            if (value == null) {
                                if (maxDepth - 1 >= 0) {
                                    // A missing key writes nothing; inside a group it marks that
                                    // group to be dropped.
                                    missing[maxDepth - 1] = true;
                                }
                            } else {
                                result[maxDepth].append(value);
                            }
                        }
                    } else {
                        // A closing brace with no open brace before it is copied literally.
                        result[maxDepth].append(c);
                    }
                    break;
                default:
                    result[maxDepth].append(c);
            }
        }
        // Text after an unclosed brace stays in an inner buffer and never reaches the result.
        return result[0].toString();
    }
}
