package com.garletia.connectivity.linkweave.api.model.provider;

import com.garletia.connectivity.linkweave.api.model.Model;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A value provider: it gives the values that a parameter may take, as {@code {value, displayName}}.
 */
public class ValueProviderModel implements Model {

  private final @Nullable String modelReference;
  private final boolean paginated;

  public ValueProviderModel(@Nullable String modelReference, boolean paginated) {
    this.modelReference = modelReference;
    this.paginated = paginated;
  }

  @Override
  public Optional<String> getModelReference() {
    return Optional.ofNullable(modelReference);
  }

  /**
   * @return whether it gives its values in pages, {@code {items, nextPage}}.
   */
  public boolean isPaginated() {
    return paginated;
  }
}
