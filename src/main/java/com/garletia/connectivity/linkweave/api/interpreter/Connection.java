/*
 * Pairs a connection provider model with the info used to connect it. When DataWeaveCall binds a
 * Connection, it runs provider.connect(info) on these two values, and toString gives a short
 * label.
 */
package com.garletia.connectivity.linkweave.api.interpreter;

import com.garletia.connectivity.linkweave.api.model.connection.BaseConnectionProviderModel;
import com.garletia.connectivity.linkweave.api.model.connection.ConnectionProviderModel;
import com.garletia.connectivity.linkweave.api.model.connection.HttpAuthenticationType;

import java.util.Map;
import java.util.Objects;

/**
 * A connection provider together with the connection info used to connect it.
 *
 * @param <C> the type of the connection provider model
 */
public class Connection<C extends BaseConnectionProviderModel> {

  private final C provider;
  private final Object info;

  public Connection(C provider, Object info) {
    // Both fields are required; a null provider or info throws NullPointerException naming that
    // argument.
    this.provider = Objects.requireNonNull(provider, "provider");
    this.info = Objects.requireNonNull(info, "info");
  }

  public static <C extends BaseConnectionProviderModel> Connection<C> of(C provider, Object info) {
    return new Connection<>(provider, info);
  }

  public C getProvider() {
    return provider;
  }

  public Object getInfo() {
    return info;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // Builds a label shaped like "Name - type: user". The name appears only for a
    // ConnectionProviderModel, "unknown auth" replaces a missing authentication type, and the
    // username appears only when info is a map whose username entry is a String.
    if (provider instanceof ConnectionProviderModel connectionModel) {
      sb.append(connectionModel.getName()).append(" - ");
    }
    HttpAuthenticationType authenticationType = provider.getAuthenticationType();
    sb.append(authenticationType == null ? "unknown auth" : authenticationType.getType());
    if (info instanceof Map<?, ?> map) {
      if (map.get("username") instanceof String username) {
        sb.append(": ").append(username);
      }
    }
    return sb.toString();
  }
}
