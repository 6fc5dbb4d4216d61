// Stand-in for the DataWeave engine's object property type: a key, its value type, and whether it is optional.
package org.mule.weave.v2.api.tooling.ts;

public class KeyValuePairType {

  private final KeyType key;
  private final DWType value;
  private final boolean optional;

  public KeyValuePairType(KeyType key, DWType value, boolean optional) {
    this.key = key;
    this.value = value;
    this.optional = optional;
  }

  public KeyType getKey() {
    return key;
  }

  public DWType getValue() {
    return value;
  }

  public boolean isOptional() {
    return optional;
  }
}
