package com.garletia.connectivity.linkweave.api.model.connection;

import com.garletia.connectivity.linkweave.api.model.Model;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A connection provider of a connector: its value connects with the connection info.
 */
public class BaseConnectionProviderModel implements Model {

  private final @Nullable String modelReference;
  private final @Nullable HttpAuthenticationType authenticationType;
  private final @Nullable TestConnectionModel testConnection;

  public BaseConnectionProviderModel(@Nullable String modelReference, @Nullable HttpAuthenticationType authenticationType,
                                     @Nullable TestConnectionModel testConnection) {
    this.modelReference = modelReference;
    this.authenticationType = authenticationType;
    this.testConnection = testConnection;
  }

  @Override
  public Optional<String> getModelReference() {
    return Optional.ofNullable(modelReference);
  }

  public @Nullable HttpAuthenticationType getAuthenticationType() {
    return authenticationType;
  }

  /**
   * @return the provider's own test connection, if it has one.
   */
  public @Nullable TestConnectionModel getTestConnection() {
    return testConnection;
  }
}
