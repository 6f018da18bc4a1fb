/*
 * RefMapper that returns the given layout ref unchanged, ignoring the name.
 */
package com.miratra.svngitkit.core.commit;

final class IdentityRefMapper implements RefMapper {

  @Override
  public LayoutRef mapLayout(String name, LayoutRef spec) {
    return spec;
  }
}
