/*
 * A named entry that also holds a label string, fixed at construction.
 */
package com.miratra.svngitkit.core.commit;

public class TextualItem extends NamedEntry {

  private final String label;

  public TextualItem(String item, String label) {
    super(item);
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
