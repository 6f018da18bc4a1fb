/*
 * Maps regex-escaped ${...} placeholder patterns to the script name, readable name and host read
 * from Version.
 */
package org.tmatesoft.translator.util;

import java.util.HashMap;

final class PlaceholderMap extends HashMap<String, String> {
  PlaceholderMap() {
    put("\\$\\{programName\\}", Version.getInstance().getScriptName());
    put("\\$\\{programFullName\\}", Version.getInstance().getReadableName());
    put("\\$\\{programHost\\}", Version.getInstance().getHost());
  }
}
