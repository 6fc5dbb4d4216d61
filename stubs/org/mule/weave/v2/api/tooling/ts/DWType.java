// Stand-in for the DataWeave engine's type model: the base of every type, with where it was written.
package org.mule.weave.v2.api.tooling.ts;

import org.mule.weave.v2.api.tooling.location.Location;

public abstract class DWType {

  private final Location location;

  protected DWType(Location location) {
    this.location = location;
  }

  public Location getLocation() {
    return location;
  }
}
