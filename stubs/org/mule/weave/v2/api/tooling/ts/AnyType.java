// Stand-in for the DataWeave engine's Any type.
package org.mule.weave.v2.api.tooling.ts;

import org.mule.weave.v2.api.tooling.location.Location;

public class AnyType extends DWType {

  public AnyType(Location location) {
    super(location);
  }
}
