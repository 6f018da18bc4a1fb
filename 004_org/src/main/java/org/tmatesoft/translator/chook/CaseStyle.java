/*
 * Spelling style for layout directory names: lowercase, uppercase or capitalized.
 */
package org.tmatesoft.translator.chook;

enum CaseStyle {
    LOWER_CASE,
    UPPER_CASE,
    FIRST_LETTER_UPPER_CASE
}
