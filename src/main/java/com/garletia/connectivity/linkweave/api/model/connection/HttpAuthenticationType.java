package com.garletia.connectivity.linkweave.api.model.connection;

/**
 * How a connection provider authenticates over HTTP.
 */
public class HttpAuthenticationType {

  private final String type;

  public HttpAuthenticationType(String type) {
    this.type = type;
  }

  /**
   * @return the kind of authentication, such as basic or bearer.
   */
  public String getType() {
    return type;
  }
}
