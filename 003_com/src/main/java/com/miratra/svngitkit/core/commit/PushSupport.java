/*
 * Declares an empty package-private class with no members.
 */
package com.miratra.svngitkit.core.commit;

class PushSupport {

}
