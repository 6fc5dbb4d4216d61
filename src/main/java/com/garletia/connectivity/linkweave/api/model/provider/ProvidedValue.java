package com.garletia.connectivity.linkweave.api.model.provider;

import java.io.Serializable;
import java.util.Map;

/**
 * A value that a value provider gives, with the name to display for it.
 */
public class ProvidedValue implements Serializable {

  private static final long serialVersionUID = 1L;
  private final String value;
  private final String displayName;

  public ProvidedValue(String value, String displayName) {
    this.value = value;
    this.displayName = displayName;
  }

  /**
   * @param data an item {@code {value, displayName}}
   */
  public static ProvidedValue fromData(Object data) {
    Map<?, ?> item = (Map<?, ?>) data;
    return new ProvidedValue((String) item.get("value"), (String) item.get("displayName"));
  }

  public String getValue() {
    return value;
  }

  public String getDisplayName() {
    return displayName;
  }
}
