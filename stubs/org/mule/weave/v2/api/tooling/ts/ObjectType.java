// Stand-in for the DataWeave engine's object type: its properties in order.
package org.mule.weave.v2.api.tooling.ts;

import java.util.List;

import org.mule.weave.v2.api.tooling.location.Location;

public class ObjectType extends DWType {

  private final List<KeyValuePairType> properties;

  public ObjectType(List<KeyValuePairType> properties, Location location) {
    super(location);
    this.properties = properties;
  }

  public List<KeyValuePairType> getProperties() {
    return properties;
  }
}
