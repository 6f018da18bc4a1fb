/*
 * Maps a named layout ref to another; DEFAULT returns the input unchanged.
 */
package com.miratra.svngitkit.core.commit;

public interface RefMapper {

  RefMapper DEFAULT = new IdentityRefMapper();

  LayoutRef mapLayout(String name, LayoutRef spec);
}
