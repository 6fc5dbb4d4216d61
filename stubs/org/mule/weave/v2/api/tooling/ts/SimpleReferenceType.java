// Stand-in for the DataWeave engine's reference to a named type: the type that the name stands for.
package org.mule.weave.v2.api.tooling.ts;

import org.mule.weave.v2.api.tooling.location.Location;

public class SimpleReferenceType extends DWType {

  private final DWType referencedType;

  public SimpleReferenceType(DWType referencedType, Location location) {
    super(location);
    this.referencedType = referencedType;
  }

  public DWType getReferencedType() {
    return referencedType;
  }
}
