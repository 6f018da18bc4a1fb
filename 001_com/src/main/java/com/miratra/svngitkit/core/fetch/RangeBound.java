/*
 * Tells whether a RevisionRange endpoint itself belongs to the range.
 */
package com.miratra.svngitkit.core.fetch;

public enum RangeBound {

    INCLUDING,
    EXCLUDING;

}
