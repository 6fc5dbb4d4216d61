package com.garletia.connectivity.linkweave.api.model.connection;

import com.garletia.connectivity.linkweave.api.model.Model;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A test connection: its value's {@code validate(connection)} gives {@code {isValid, message?, error?}}.
 */
public class TestConnectionModel implements Model {

  private final @Nullable String modelReference;

  public TestConnectionModel(@Nullable String modelReference) {
    this.modelReference = modelReference;
  }

  @Override
  public Optional<String> getModelReference() {
    return Optional.ofNullable(modelReference);
  }
}
