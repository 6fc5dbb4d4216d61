// Stand-in for a DataWeave value that carries metadata (mimeType, raw, transportAttributes, ...),
// as a connector returns it.
package org.mule.weave.v2.runtime;

import java.util.Map;

public class ValueWithMetadata {

  private final Object value;
  private final Map<?, ?> metadata;

  public ValueWithMetadata(Object value, Map<?, ?> metadata) {
    this.value = value;
    this.metadata = metadata;
  }

  public Object getValue() {
    return value;
  }

  public Map<?, ?> getMetadata() {
    return metadata;
  }
}
