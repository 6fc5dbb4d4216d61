// Stand-in for the DataWeave engine's reference to a named type.
package org.mule.weave.v2.api.tooling.ts;

import org.mule.weave.v2.api.tooling.location.Location;

public class SimpleReferenceType extends DWType {

  private final String name;
  private final DWType referencedType;

  public SimpleReferenceType(String name, DWType referencedType, Location location) {
    super(location);
    this.name = name;
    this.referencedType = referencedType;
  }

  public String getName() {
    return name;
  }

  public DWType getReferencedType() {
    return referencedType;
  }
}
