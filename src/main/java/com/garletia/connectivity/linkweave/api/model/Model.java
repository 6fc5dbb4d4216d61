package com.garletia.connectivity.linkweave.api.model;

import java.util.Optional;

/**
 * A part of a connector, whose value the engine resolves from its model reference.
 */
public interface Model {

  /**
   * @return the selector that the engine resolves to this model's value, such as
   *         {@code a::b::Connector::operation}.
   */
  Optional<String> getModelReference();
}
