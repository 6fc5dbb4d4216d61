// Stand-in for the DataWeave engine's Boolean type.
package org.mule.weave.v2.api.tooling.ts;

import org.mule.weave.v2.api.tooling.location.Location;

public class BooleanType extends DWType {

  public BooleanType(Location location) {
    super(location);
  }
}
