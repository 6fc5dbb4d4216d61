/*
 * Built only through success() and failure(), as the constructor is private: success carries no
 * message or error, while failure keeps whatever two strings it is given, and either of them may
 * be null.
 */
package com.garletia.connectivity.linkweave.api.model.connection;

import org.jspecify.annotations.Nullable;

/**
 * Whether a connection is valid, and why not.
 */
public class ConnectionValidationResult {

  private final boolean valid;
  private final @Nullable String message;
  private final @Nullable String error;

  private ConnectionValidationResult(boolean valid, @Nullable String message, @Nullable String error) {
    this.valid = valid;
    this.message = message;
    this.error = error;
  }

  public static ConnectionValidationResult success() {
    return new ConnectionValidationResult(true, null, null);
  }

  public static ConnectionValidationResult failure(@Nullable String message, @Nullable String error) {
    return new ConnectionValidationResult(false, message, error);
  }

  public boolean isValid() {
    return valid;
  }

  public @Nullable String getMessage() {
    return message;
  }

  public @Nullable String getError() {
    return error;
  }
}
