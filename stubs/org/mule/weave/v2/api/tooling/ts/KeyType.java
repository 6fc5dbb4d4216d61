// Stand-in for the DataWeave engine's object key type: a name and where it was written.
package org.mule.weave.v2.api.tooling.ts;

import org.mule.weave.v2.api.tooling.location.Location;

public class KeyType extends DWType {

  private final String name;

  public KeyType(String name, Location location) {
    super(location);
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
