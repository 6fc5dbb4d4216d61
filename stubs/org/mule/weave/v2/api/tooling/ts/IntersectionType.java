// Stand-in for the DataWeave engine's intersection type (A & B).
package org.mule.weave.v2.api.tooling.ts;

import java.util.List;

import org.mule.weave.v2.api.tooling.location.Location;

public class IntersectionType extends DWType {

  private final List<DWType> of;

  public IntersectionType(List<DWType> of, Location location) {
    super(location);
    this.of = of;
  }

  public List<DWType> getOf() {
    return of;
  }
}
