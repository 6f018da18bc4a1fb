/*
 * Replaces the last dot-separated part of a version made only of digits and dots with x.
 */
package org.tmatesoft.translator.graph;

import com.miratra.svngitkit.core.internal.Log;

final class MinorVersionMapper implements NameTransformer {

  @Override
  public String transform(String str) {
    Log.assertTrue(str.length() > 0);

    boolean hasOnlyDigits = true;
    int lastDotPos = -1;

    for (int i = 0; i < str.length(); i++) {
      final char c = str.charAt(i);
      if (!Character.isDigit(c) && c != '.') {
        hasOnlyDigits = false;
        break;
      }
      if (c == '.') {
        lastDotPos = i;
      }
    }

    // A dot is needed past the first character: 1.2.3 becomes 1.2.x and 1.2. becomes 1.2.x, while
    // .5, 123 and v1.2 are returned unchanged.
    if (hasOnlyDigits && lastDotPos > 0) {
      return str.substring(0, lastDotPos + 1) + 'x';
    }

    return str;
  }

}
