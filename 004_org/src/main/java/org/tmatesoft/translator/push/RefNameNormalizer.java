/*
 * Maps a ref name to a normalized form. The default leaves a name unchanged unless it has only
 * digits and dots.
 */
package org.tmatesoft.translator.push;

import com.miratra.svngitkit.core.internal.Log;

public interface RefNameNormalizer {

  String normalize(String name);

  public static final RefNameNormalizer DEFAULT = new RefNameNormalizer() {
    @Override
    public String normalize(String name) {
      Log.assertTrue(name.length() > 0);

      boolean allDigits = true;
      int lastDot = -1;
      for (int i=0; i<name.length(); i++) {
        final char c = name.charAt(i);
        if (!Character.isDigit(c)) {
          if (c == '.') {
            lastDot = i;
          } else {
            allDigits = false;
            break;
          }
        }
      }

      // Example: "1.2.3" has lastDot 3 and becomes "1.2x". "12" has no dot and ".5" has lastDot 0,
      // so both stay unchanged.
      if (allDigits && lastDot > 0) {
        return name.substring(0, lastDot) + "x";
      }

      return name;
    }
  };
}
