package com.garletia.connectivity.linkweave.api.model.provider;

import com.garletia.connectivity.linkweave.api.model.Model;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A metadata provider: it gives a type, as a map of type expressions.
 */
public class MetadataProviderModel implements Model {

  private final @Nullable String modelReference;

  public MetadataProviderModel(@Nullable String modelReference) {
    this.modelReference = modelReference;
  }

  @Override
  public Optional<String> getModelReference() {
    return Optional.ofNullable(modelReference);
  }
}
