// Stand-in for the DataWeave engine's Number type.
package org.mule.weave.v2.api.tooling.ts;

import org.mule.weave.v2.api.tooling.location.Location;

public class NumberType extends DWType {

  public NumberType(Location location) {
    super(location);
  }
}
