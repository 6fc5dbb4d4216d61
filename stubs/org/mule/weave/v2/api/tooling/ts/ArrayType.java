// Stand-in for the DataWeave engine's Array type.
package org.mule.weave.v2.api.tooling.ts;

import org.mule.weave.v2.api.tooling.location.Location;

public class ArrayType extends DWType {

  private final DWType of;

  public ArrayType(DWType of, Location location) {
    super(location);
    this.of = of;
  }

  public DWType getOf() {
    return of;
  }
}
