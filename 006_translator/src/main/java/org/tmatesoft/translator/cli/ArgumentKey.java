/*
 * Names positional argument kinds and derives for each a camel-case property name from the
 * constant name, so GIT_REPOSITORY_PATH becomes gitRepositoryPath and SVN_URL becomes svnUrl.
 */
package org.tmatesoft.translator.cli;

public enum ArgumentKey {

    GIT_REPOSITORY_PATH,

    SVN_PATH,
    GIT_REF,
    GIT_PATH,
    SVN_LOCATION_URL,
    SVN_URL;

    private final String propertyName;

    private ArgumentKey() {
        this.propertyName = toCamelCase(name());
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Splits on underscores, lower-cases the first letter of the first word, upper-cases the first
     * letter of each later word, and lower-cases the rest of every word.
     */
    private static String toCamelCase(String str) {
        boolean firstWord = true;
        StringBuilder builder = new StringBuilder();

        final String[] words = str.split("_");
        for (String word : words) {
            if (firstWord) {
                firstWord = false;
                builder.append(Character.toLowerCase(word.charAt(0)));
            } else {
                builder.append(Character.toUpperCase(word.charAt(0)));
            }
            if (word.length() > 1) {
                builder.append(word.substring(1, word.length()).toLowerCase());
            }
        }

        return builder.toString();
    }
}
