/*
 * Three letter-case styles; the enum carries no fields or methods.
 */
package org.tmatesoft.translator.repository;

enum CaseStyle {
    LOWER_CASE,
    UPPER_CASE,
    FIRST_LETTER_UPPER_CASE
}
