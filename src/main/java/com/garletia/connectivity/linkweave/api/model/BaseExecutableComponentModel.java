package com.garletia.connectivity.linkweave.api.model;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * An operation or a trigger of a connector.
 *
 * @param <T> the type of the component's parameters
 */
public class BaseExecutableComponentModel<T> implements Model {

  private final String name;
  private final @Nullable String modelReference;
  private final boolean paginated;

  public BaseExecutableComponentModel(String name, @Nullable String modelReference, boolean paginated) {
    this.name = name;
    this.modelReference = modelReference;
    this.paginated = paginated;
  }

  public String getName() {
    return name;
  }

  @Override
  public Optional<String> getModelReference() {
    return Optional.ofNullable(modelReference);
  }

  /**
   * @return whether its result is a page, {@code {items, nextPage}}.
   */
  public boolean isPaginated() {
    return paginated;
  }
}
