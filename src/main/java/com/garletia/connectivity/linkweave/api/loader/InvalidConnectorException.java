package com.garletia.connectivity.linkweave.api.loader;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.mule.weave.v2.api.tooling.location.Location;

/**
 * Thrown when a connector's values don't have the shape that its types and the library expect.
 */
public class InvalidConnectorException extends RuntimeException {

  private final @Nullable Location location;

  public InvalidConnectorException(String message, @Nullable Location location) {
    super(message);
    this.location = location;
  }

  /**
   * @return where in the connector the fault was found, if known.
   */
  public @Nullable Location getLocation() {
    return location;
  }

  /**
   * @return the location that ends last, or empty when there is none.
   */
  public static Optional<Location> lastLocation(List<Location> locations) {
    return locations.stream().max(Comparator.comparingInt(Location::getEndOffset));
  }
}
