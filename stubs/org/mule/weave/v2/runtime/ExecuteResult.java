// Stand-in for the DataWeave engine's ExecuteResult: the value a script gave, until it is closed.
package org.mule.weave.v2.runtime;

public class ExecuteResult {

  private final Object value;
  private boolean closed;

  ExecuteResult(Object value) {
    this.value = value;
  }

  /**
   * The value as the engine holds it, metadata kept, to bind into another script.
   */
  public Object getResultMaterialized() {
    if (closed) {
      throw new IllegalStateException("The result is closed");
    }
    return value;
  }

  public void close() {
    closed = true;
  }
}
