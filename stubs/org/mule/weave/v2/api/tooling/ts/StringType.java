// Stand-in for the DataWeave engine's String type.
package org.mule.weave.v2.api.tooling.ts;

import org.mule.weave.v2.api.tooling.location.Location;

public class StringType extends DWType {

  public StringType(Location location) {
    super(location);
  }
}
