// Stand-in for the DataWeave engine's Null type.
package org.mule.weave.v2.api.tooling.ts;

import org.mule.weave.v2.api.tooling.location.Location;

public class NullType extends DWType {

  public NullType(Location location) {
    super(location);
  }
}
