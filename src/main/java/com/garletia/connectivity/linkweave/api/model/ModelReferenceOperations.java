package com.garletia.connectivity.linkweave.api.model;

/**
 * Builds model references.
 */
public final class ModelReferenceOperations {

  private ModelReferenceOperations() {}

  /**
   * @return the selector of the field {@code name} of the value that {@code path} selects.
   */
  public static String innerFieldReference(String path, String name) {
    return path + ".\"" + name + "\"";
  }
}
