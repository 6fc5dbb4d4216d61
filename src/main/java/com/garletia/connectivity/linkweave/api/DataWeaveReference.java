package com.garletia.connectivity.linkweave.api;

import org.mule.weave.v2.api.tooling.ts.DWType;

/**
 * A value of a connector, with its DataWeave type and the path that selects it.
 *
 * @param <T> the type of the value
 */
public class DataWeaveReference<T> {

  private final String path;
  private final DWType type;
  private final T value;

  public DataWeaveReference(String path, DWType type, T value) {
    this.path = path;
    this.type = type;
    this.value = value;
  }

  public String getPath() {
    return path;
  }

  public DWType getType() {
    return type;
  }

  public T getValue() {
    return value;
  }
}
