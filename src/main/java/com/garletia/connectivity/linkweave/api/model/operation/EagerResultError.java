/*
 * Keeps an error's fields as given: description, value, kind and categories in their own fields,
 * and everything else, the cause among them, in additionalProperties, which get reads. asContent
 * is always empty. getCause rebuilds the stored cause map into another EagerResultError through
 * ResultError.error, so causes nest to any depth.
 */
package com.garletia.connectivity.linkweave.api.model.operation;

import com.garletia.connectivity.linkweave.api.interpreter.Content;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * An error whose fields are all read; see {@link ResultError#error}.
 */
class EagerResultError implements ResultError {

  private static final long serialVersionUID = 1L;
  private final @Nullable String description;
  private final Object value;
  private final String kind;
  private final Set<String> categories;
  private final Map<String, Object> additionalProperties;

  EagerResultError(@Nullable String description, Object value, String kind, Set<String> categories,
                   Map<String, Object> additionalProperties) {
    this.description = description;
    this.value = value;
    this.kind = kind;
    this.categories = categories;
    this.additionalProperties = additionalProperties;
  }

  @Override
  public Optional<String> getDescription() {
    return Optional.ofNullable(description);
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public Optional<Content> asContent() {
    return Optional.empty();
  }

  @Override
  public String getKind() {
    return kind;
  }

  @Override
  public Set<String> getCategories() {
    return categories;
  }

  @Override
  public Optional<Object> get(String property) {
    return Optional.ofNullable(additionalProperties.get(property));
  }

  @Override
  public Optional<ResultError> getCause() {
    return get("cause").map(found -> {
      // The copy lets the removals below leave the stored cause as it was, so getCause can be
      // called again; a cause with no value takes this error's.
      Map<String, Object> cause = new HashMap<>((Map<String, Object>) found);
      cause.putIfAbsent("value", value);
      // The named fields are removed so the rest become the cause's additional properties; a cause
      // without categories makes the HashSet copy throw.
      return ResultError.error((String) cause.remove("description"), cause.remove("value"), (String) cause.remove("kind"),
                               new HashSet<>((Collection<String>) cause.remove("categories")), cause);
    });
  }
}
