// Stand-in for the DataWeave engine's Location: the start and end offsets of a piece of text.
package org.mule.weave.v2.api.tooling.location;

public class Location {

  private final int startOffset;
  private final int endOffset;

  public Location(int startOffset, int endOffset) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }

  @Override
  public String toString() {
    return startOffset + "-" + endOffset;
  }
}
