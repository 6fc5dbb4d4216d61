/*
 * Gives a connection provider a name, passing its reference, authentication type and test
 * connection on to BaseConnectionProviderModel unchanged; RecordsConnector names its provider
 * "records".
 */
package com.garletia.connectivity.linkweave.api.model.connection;

import org.jspecify.annotations.Nullable;

/**
 * A connection provider with a name.
 */
public class ConnectionProviderModel extends BaseConnectionProviderModel {

  private final String name;

  public ConnectionProviderModel(String name, @Nullable String modelReference,
                                 @Nullable HttpAuthenticationType authenticationType,
                                 @Nullable TestConnectionModel testConnection) {
    super(modelReference, authenticationType, testConnection);
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
