// Stand-in for the DataWeave engine's type of a type, as inferTypeOf gives it.
package org.mule.weave.v2.ts;

import org.mule.weave.v2.api.tooling.ts.DWType;

public class TypeType {

  private final DWType type;

  public TypeType(DWType type) {
    this.type = type;
  }

  public DWType getType() {
    return type;
  }
}
