// Stand-in for the DataWeave engine's result of a written script.
package org.mule.weave.v2.runtime;

public class DataWeaveResult {

  private final Object content;

  DataWeaveResult(Object content) {
    this.content = content;
  }

  /**
   * The value written in the format asked for.
   */
  public Object getContent() {
    return content;
  }
}
