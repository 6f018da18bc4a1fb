/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.miratra.svngitkit.core.internal;

class ConfigHolder
{
}
