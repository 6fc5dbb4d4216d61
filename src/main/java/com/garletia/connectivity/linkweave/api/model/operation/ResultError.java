package com.garletia.connectivity.linkweave.api.model.operation;

import com.garletia.connectivity.linkweave.api.interpreter.Content;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The error of a failed result: {@code {description?, value, kind, categories, cause?, ...}}.
 */
public interface ResultError extends Serializable {

  Optional<String> getDescription();

  Object getValue();

  /**
   * @return the value as a content, when it can still be read as one.
   */
  Optional<Content> asContent();

  String getKind();

  Set<String> getCategories();

  /**
   * @return a field of the error, by name; an eager error holds those besides the four above.
   */
  Optional<Object> get(String property);

  /**
   * @return the error that caused this one; it takes this error's value when it has none.
   */
  Optional<ResultError> getCause();

  /**
   * @return an error read at once, serializable as it is; additionalProperties holds every other
   *         field, the cause among them.
   */
  static ResultError error(@Nullable String description, Object value, String kind, Set<String> categories,
                           Map<String, Object> additionalProperties) {
    return new EagerResultError(description, value, kind, categories, additionalProperties);
  }
}
